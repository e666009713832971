/*
 * Encrypts and decrypts arbitrary strings with a keystore key created without user authentication,
 * for the plugin's encryptData and decryptData actions. encrypt returns
 * "base64IV:base64Ciphertext"; decrypt splits its input on the first ":" and, when there is none,
 * takes the IV from an "IV" entry in its own encrypted preferences. initialize must run before
 * either method, since it sets the context, the cipher helper and those preferences.
 */
package it.priteza.lotto.credentials.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import org.apache.cordova.CallbackContext;

public class CryptoHelper {

    /**
     * Base64 output never contains ":", so the first occurrence in encrypted text always ends the
     * IV.
     */
    private static final String IV_SEPARATOR = ":";

    private Context context;
    private CallbackContext callbackContext = null;
    private CipherHelper cipherHelper;
    private SharedPreferences sharedPreferences = null;

    private void initSharedPreferences() {

        try {
            String mainKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            sharedPreferences = EncryptedSharedPreferences.create("CredentialsStoragePluginCryptoHelperSharedPreferences", mainKeyAlias, context, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: for "ivPart:dataPart" the IV is "ivPart" and the ciphertext "dataPart", both
     * base64-decoded before the cipher is built with that IV.
     */
    public String decrypt(String encodedData) throws StorageException {

        String encodedIv;
        int separator = encodedData.indexOf(IV_SEPARATOR);
        if (separator >= 0) {
            encodedIv = encodedData.substring(0, separator);
            encodedData = encodedData.substring(separator + IV_SEPARATOR.length());
        } else {
            // Without a separator the IV is read from the stored "IV" entry; when none is stored,
            // null is returned rather than an exception.
            encodedIv = sharedPreferences.getString("IV", "");
            if (encodedIv.equals("")) {
                return null;
            }
        }

        byte[] dataToDecrypt = Base64.decode(encodedData, Base64.DEFAULT);
        byte[] iv = Base64.decode(encodedIv, Base64.DEFAULT);
        Cipher cipher = cipherHelper.createDecryptCipher("__credentials_storage_crypto_helper_secret_key", iv, false, false, context);
        return cipherHelper.decryptPassword(dataToDecrypt, cipher);
    }

    public String encrypt(String plainText) throws StorageException {

        // A new IV is generated for every encryption and kept with the ciphertext
        Cipher cipher = cipherHelper.createEncryptCipherWithIv("__credentials_storage_crypto_helper_secret_key", null, false, false, context);
        EncryptedData encryptedData = cipherHelper.encryptPassword(plainText, cipher);

        byte[] ciphertext = encryptedData.getCiphertext();
        byte[] encryptionIv = encryptedData.getInitializationVector();

        String encodedData = null;
        if (ciphertext != null) {

            // NO_WRAP keeps the IV free of line breaks before the separator; the ciphertext after
            // it may wrap, which Base64.decode tolerates.
            String encodedIv = Base64.encodeToString(encryptionIv, Base64.NO_WRAP);
            encodedData = encodedIv + IV_SEPARATOR + Base64.encodeToString(ciphertext, Base64.DEFAULT);
        }

        return encodedData;
    }

    public void initialize(Context context) {

        this.context = context;
        this.cipherHelper = new AndroidKeyStoreCipher();
        this.initSharedPreferences();
    }
}
