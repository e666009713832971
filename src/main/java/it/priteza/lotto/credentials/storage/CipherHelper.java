/*
 * Cipher construction and password transform operations for keystore aliases, implemented by
 * AndroidKeyStoreCipher; create methods return a configured Cipher, and encryptPassword and
 * decryptPassword run it.
 */
package it.priteza.lotto.credentials.storage;

import android.content.Context;

import javax.crypto.Cipher;

interface CipherHelper {

    EncryptedData encryptPassword(String plainTextPassword, Cipher cipher) throws StorageException;

    Cipher createEncryptCipher(String keyAlias, boolean userAuthenticationRequired, Context context) throws StorageException;

    Cipher createDecryptCipher(String keyAlias, byte[] iv, boolean userAuthenticationRequired, boolean invalidateOnEnrollment, Context context) throws StorageException;

    Cipher createBiometricDecryptCipher(String keyAlias, byte[] iv, Context context) throws StorageException;

    /**
     * CryptoHelper passes a null iv and reads the IV actually used back from the EncryptedData
     * that encryptPassword returns.
     */
    Cipher createEncryptCipherWithIv(String keyAlias, byte[] iv, boolean userAuthenticationRequired, boolean invalidateOnEnrollment, Context context) throws StorageException;

    String decryptPassword(byte[] encryptedData, Cipher cipher) throws StorageException;
}
