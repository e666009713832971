/*
 * Builds AES-GCM ciphers backed by a key held in the Android keystore under a caller-given alias,
 * and uses them to turn a UTF-8 string into ciphertext plus IV and back. Each cipher factory first
 * obtains the key through getSecretKey, which takes the KeyGenParameterSpec path on API 23 and up
 * and a KeyPairGeneratorSpec path below it. Calls must be paired: an encrypt cipher feeds
 * encryptPassword, and the IV it returns must later reach createDecryptCipher before
 * decryptPassword. On API 23 and up, a permanently invalidated key is deleted; decryption then
 * fails with KeyInvalidatedException while encryption retries with a fresh key.
 */
package it.priteza.lotto.credentials.storage;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.x500.X500Principal;

class AndroidKeyStoreCipher implements CipherHelper {

    private Cipher createCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        // The transformation must match the GCM block mode and no-padding setting fixed in the key
        // spec, or cipher init rejects the key.
        return Cipher.getInstance("AES/GCM/NoPadding");
    }

    /**
     * The API 23+ branch reuses an existing entry for keyName, while the older branch generates a
     * key on every call; both wrap failures in StorageException.
     */
    private SecretKey getSecretKey(String keyName, boolean isAuthRequired, boolean invalidatedByBiometricEnrollment, Context context) throws StorageException {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getKeyStoreKey(keyName, isAuthRequired, invalidatedByBiometricEnrollment);
        } else {
            return generateLegacyKey(keyName, context);
        }

    }

    private SecretKey getKeyStoreKey(String keyName, boolean isAuthRequired, boolean invalidatedByBiometricEnrollment) throws StorageException {

        try {


            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Loading with null parameters is required before any lookup; the Android keystore
            // needs no stream or password.
            keyStore.load(null);

            // Null means no entry exists for keyName, which leads to generating one; an existing
            // key is returned as is, so the flags passed on later calls never change it.
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);

            if (key != null) {
                return key;
            }


            // A 256-bit AES key limited to GCM without padding; the one isAuthRequired flag drives
            // both user authentication and randomized encryption.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec
                    .Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(
                            256)
                    .setRandomizedEncryptionRequired(isAuthRequired)
                    .setUserAuthenticationRequired(isAuthRequired);

                // setInvalidatedByBiometricEnrollment exists only from API 24, so on API 23 the
                // platform default applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
                }

            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            // generateKey both creates the key and stores it under keyName, so the next
            // getKeyStoreKey call finds it.
            keyGenerator.init(builder.build());

            return keyGenerator.generateKey();

        } catch (Exception e) {
            throw new StorageException(e.getMessage(), e);
        }
    }

    /**
     * Below API 23 the key is described with a certificate subject, serial number 1 and a validity
     * window from now until one year later.
     */
    private SecretKey generateLegacyKey(String keyName, Context context) throws StorageException {

        /*start date*/
        Calendar start = Calendar.getInstance();
        /*end date*/
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);

        try {
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)

                    .setAlias(keyName)
                    .setSubject(new X500Principal("CN=" +
                            "CREDENTIALS_STORAGE" +
                            " , O=" +
                            "CREDENTIALS_STORAGE" +
                            " C=World"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime()).build();

            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");

            keyGenerator.init(spec);

            return keyGenerator.generateKey();

        } catch (Exception e) {
            throw new StorageException(e.getMessage(), e);
        }
    }

    /**
     * <p>If the key is invalidated we won't be able to decrypt anymore.</p>
     * <p>The most appropriate solution is to drop the key
     * and throw a {@link KeyInvalidatedException}</p>
     */
    private void handleInvalidatedKey(Exception e, String keyName) throws StorageException {

        // Only KeyPermanentlyInvalidatedException leads to deletion; any other exception returns
        // normally so the caller wraps it. The type check is gated on API 23 because that
        // exception class does not exist earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (e instanceof KeyPermanentlyInvalidatedException)) {

            // Deleting first means the next getSecretKey call generates a new key under the same
            // alias.
            deleteKey(keyName);
            throw new KeyInvalidatedException();
        }
    }

    private void deleteKey(String keyName) throws StorageException {

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(keyName);
        } catch (Exception e) {
            throw new StorageException(e.getMessage(), e);
        }
    }

    @Override
    public EncryptedData encryptPassword(String plainText, Cipher cipher) throws StorageException {

        try {
            // The cipher must already be initialized in encrypt mode; GCM appends its
            // authentication tag to the returned bytes.
            byte[] encryptedData = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // getIV returns the IV set at init, generated by the provider when none was supplied;
            // it must be stored with the ciphertext for decryption.
            return new EncryptedData(encryptedData, cipher.getIV());
        } catch (Exception e) {
            throw new StorageException(e.getMessage(), e);
        }
    }

    @Override
    public Cipher createEncryptCipher(String keyName, boolean invalidatedByBiometricEnrollment, Context context) throws StorageException {
        // Passes a null IV so the provider chooses one, and true for isAuthRequired, which applies
        // when the key does not yet exist.
        return createEncryptCipherWithIv(keyName, null, true, invalidatedByBiometricEnrollment, context);
    }

    @Override
    public Cipher createDecryptCipher(final String keyName, final byte[] iv,
                                      boolean isAuthRequired, boolean invalidatedByBiometricEnrollment, Context context)
            throws StorageException {

        try {
            Cipher cipher = createCipher();
            // The IV must be the one returned with the ciphertext, and the 128-bit tag length must
            // match the one used to encrypt.
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(keyName, isAuthRequired, invalidatedByBiometricEnrollment, context),
                    new GCMParameterSpec(128, iv));
            return cipher;
        } catch (Exception e) {
            // For an invalidated key this deletes the alias and throws KeyInvalidatedException;
            // otherwise the generic StorageException below is thrown.
            handleInvalidatedKey(e, keyName);
            throw new StorageException(e.getMessage(), e);
        }
    }

    @Override
    public Cipher createBiometricDecryptCipher(final String keyName, final byte[] iv, Context context) throws StorageException {
        // Both flags are fixed to true, so a missing key is created requiring authentication and
        // invalidated by new biometric enrollment.
        return createDecryptCipher(keyName, iv, true, true, context);
    }

    @Override
    public Cipher createEncryptCipherWithIv(String keyName, byte[] iv, boolean isAuthRequired, boolean invalidatedByBiometricEnrollment, Context context)
            throws StorageException {

        try {
            Cipher cipher = createCipher();
            SecretKey key = getSecretKey(keyName, isAuthRequired, invalidatedByBiometricEnrollment, context);

            // A caller-supplied IV is used with a 128-bit tag; with null the provider generates a
            // random IV.
            if (iv != null) {
                cipher.init(Cipher.ENCRYPT_MODE, key,
                        new GCMParameterSpec(128, iv));
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }

            return cipher;

        } catch (Exception e) {
            try {
                handleInvalidatedKey(e, keyName);
            } catch (KeyInvalidatedException keyInvalidatedException) {
                // The invalidated key was just deleted, so the recursive call generates a new key
                // and returns a cipher for it instead of failing.
                return createEncryptCipherWithIv(keyName, iv, isAuthRequired, invalidatedByBiometricEnrollment, context);
            }
            // Reached only when the exception was not a permanently invalidated key.
            throw new StorageException(e.getMessage(), e);
        }
    }

    @Override
    public String decryptPassword(byte[] encodedCipherData, Cipher cipher) throws StorageException {

        try {
            // doFinal verifies the GCM tag, so altered ciphertext or a wrong IV throws, which
            // surfaces as StorageException.
            byte[] decrypted = cipher.doFinal(encodedCipherData);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new StorageException(e.getMessage(), e);
        }
    }

}
