/*
 * Runs a biometric prompt bound to a cipher so that the password in the "dictUser" JSON extra is
 * encrypted or decrypted only on a successful authentication, and returns the changed JSON to the
 * caller. onCreate reads the "cipherOperation" extra and, for UPDATE_USER or LOAD_USER, builds a
 * cipher through CipherHelper and starts the prompt with it. On success, handleAuthenticated
 * switches on the same field to pick the encrypt or decrypt path, then finishes with RESULT_OK and
 * an intent carrying "ACTION" and the new "dictUser". The error helpers all end in finishWithCode,
 * which finishes with RESULT_CANCELED and "code" and "message" extras.
 */
package it.priteza.lotto.credentials.storage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class BiometricActivity extends AppCompatActivity {

    /**
     * Set once the failure count passes the limit, so that the cancellation which follows is told
     * apart from a user dismissal in onAuthenticationError.
     */
    private boolean tooManyAttempts = false;
    /**
     * Read from the launching intent in onCreate before the prompt starts; both onCreate and
     * handleAuthenticated switch on it.
     */
    private CipherOperation cipherOperation;
    /**
     * Counts rejected biometric attempts for this instance; onCreate resets it to zero, so a
     * recreated activity starts counting again.
     */
    private int failedAttempts;

    private BiometricPrompt prompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private CipherHelper cipherHelper;

    /**
     * Runs on the main looper through the executor built in onCreate, so these callbacks may touch
     * the activity directly.
     */
    private BiometricPrompt.AuthenticationCallback authCallback = new BiometricPrompt.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            // Example: after the third rejected attempt onAuthenticationFailed cancels the prompt;
            // the ERROR_CANCELED that then arrives finds tooManyAttempts true and becomes
            // BIOMETRIC_AUTHENTICATION_FAILED instead of the dismissal that handleAuthError would
            // give plain ERROR_CANCELED.
            if (errorCode == BiometricPrompt.ERROR_CANCELED && tooManyAttempts) {
                BiometricError error = BiometricError.BIOMETRIC_AUTHENTICATION_FAILED;
                handleAuthError(error.getCode(), error.getMessage());
            } else {
                handleAuthError(errorCode, errString);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            failedAttempts++;
            // Worked count: failedAttempts goes 1, 2, 3 over three rejections, and only at 3 does
            // the test pass, so the user gets three tries before the prompt is cancelled.
            if (failedAttempts > 2) {
                // The cancellation is reported as an authentication failure
                tooManyAttempts = true;
                prompt.cancelAuthentication();
            }
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            try {
                // Only StorageException from the cipher work is turned into a coded failure here;
                // the crypto object handed back is the one passed to authenticate.
                handleAuthenticated(result.getCryptoObject());
            } catch (StorageException e) {
                finishWithException(e);
            }
        }
    };

    /**
     * Reads the base64 "IV" stored beside the encrypted password, decodes it, and builds a decrypt
     * cipher for that IV so the prompt returns it in the success result.
     */
    private void authenticateForDecrypt() throws StorageException {

        JSONObject dictUser;
        String encodedIvDecrypt = null;
        try {
            dictUser = new JSONObject(getIntent().getStringExtra("dictUser"));
            encodedIvDecrypt = dictUser.getString("IV");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        byte[] iv = Base64.decode(encodedIvDecrypt, Base64.DEFAULT);
        // The alias matches the one used in authenticateForEncrypt, since the stored ciphertext
        // can only be read with the key it was made under.
        Cipher cipher = cipherHelper.createBiometricDecryptCipher("__credentials_storage_secret_key", iv, this);
        prompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
    }

    /**
     * The flag is passed to CipherHelper as userAuthenticationRequired; onCreate calls this with
     * false.
     */
    private void authenticateForEncrypt(boolean authenticateBioMetrics) throws StorageException {

        Cipher cipher = cipherHelper.createEncryptCipher("__credentials_storage_secret_key", authenticateBioMetrics, this);
        prompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
    }

    /**
     * The negative button reports ERROR_NEGATIVE_BUTTON, which handleAuthError maps to
     * BIOMETRIC_DISMISSED.
     */
    private BiometricPrompt.PromptInfo buildPromptInfo() {
        return new BiometricPrompt.PromptInfo.Builder().setTitle("Riconoscimento biometrico").setSubtitle("Accedi con l'impronta digitale").setDescription(" ").setConfirmationRequired(false).setNegativeButtonText("Annulla").build();
    }

    /**
     * Takes the plaintext "password" (optString gives "" when absent), encrypts it with the
     * authenticated cipher, and puts back the base64 ciphertext as "password" plus the base64 IV
     * as "IV". Returns null when no ciphertext came out, and handleAuthenticated then finishes
     * with RESULT_OK and no data.
     */
    private Intent encryptUserPassword(BiometricPrompt.CryptoObject cryptoObject) throws StorageException {

        JSONObject dictUser = null;
        String password = "";
        byte[] encryptionIv;
        EncryptedData encryptedData;
        byte[] encryptedPassword = null;

        try {
            dictUser = new JSONObject(getIntent().getStringExtra("dictUser"));
            password = dictUser.optString("password");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        encryptedData = cipherHelper.encryptPassword(password, cryptoObject.getCipher());
        encryptedPassword = encryptedData.getCiphertext();
        encryptionIv = encryptedData.getInitializationVector();

        Intent returnIntent = null;
        if (encryptedPassword != null) {

            returnIntent = new Intent();
            // The plugin's handleBiometricResult switches on this extra to decide whether to store
            // the user or send it to JavaScript.
            returnIntent.putExtra("ACTION", CipherOperation.ENCRYPTED_PASSWORD);

            try {
                // Base64.DEFAULT may insert line breaks; Base64.decode skips them when
                // authenticateForDecrypt and decryptUserPassword read the values back.
                dictUser.put("password", Base64.encodeToString(encryptedPassword, Base64.DEFAULT));
                dictUser.put("IV", Base64.encodeToString(encryptionIv, Base64.DEFAULT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            returnIntent.putExtra("dictUser", dictUser.toString());
        }

        return returnIntent;
    }

    /**
     * Every failure is reported as RESULT_CANCELED; the plugin treats any result other than
     * RESULT_OK as a failure and reads "code" and "message" from the extras.
     */
    private void finishWithCode(int code, String message) {
        Intent intent = new Intent();
        intent.putExtra("code", code);
        intent.putExtra("message", message);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * The code comes from the exception's BiometricError, the text from its message, which the
     * two-argument StorageException constructor supplies.
     */
    private void finishWithException(StorageException exception) {
        finishWithCode(exception.getError().getCode(), exception.getLocalizedMessage());
    }

    private void finishWithBiometricError(BiometricError error) {
        finishWithCode(error.getCode(), error.getMessage());
    }

    private void finishWithErrorMessage(BiometricError error, String message) {
        finishWithCode(error.getCode(), message);
    }

    /**
     * Only UPDATE_USER and LOAD_USER produce data; the other operations fall through and finish
     * with RESULT_OK and no intent.
     */
    private void handleAuthenticated(BiometricPrompt.CryptoObject cryptoObj) throws StorageException {

        Intent returningIntent = null;
        switch (cipherOperation) {
            case UPDATE_USER:
                returningIntent = encryptUserPassword(cryptoObj);
                break;
            case LOAD_USER:
                returningIntent = decryptUserPassword(cryptoObj);
                break;
            case LOAD_ALL_USERS:
            case DELETE_USER:
            case BIOMETRIC_FEATURES:
            default:
                break;
        }

        if (returningIntent == null) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_OK, returningIntent);
        }
        finish();
    }

    /**
     * The stored "password" here is base64 ciphertext; it is decoded, decrypted with the
     * authenticated cipher and replaced by the plaintext. "IV" is left in the JSON for the plugin
     * to strip. Returns null when decryption yields null or the extra could not be parsed.
     */
    private Intent decryptUserPassword(BiometricPrompt.CryptoObject cryptoObject) throws StorageException {

        byte[] encodedDataToDecrypt = null;
        JSONObject dictUser = null;
        try {
            dictUser = new JSONObject(getIntent().getStringExtra("dictUser"));
            String encodedPasswordToDecrypt = dictUser.getString("password");
            encodedDataToDecrypt = Base64.decode(encodedPasswordToDecrypt, Base64.DEFAULT);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String value = cipherHelper.decryptPassword(encodedDataToDecrypt, cryptoObject.getCipher());

        if (value == null || dictUser == null) {
            return null;
        }

        try {
            dictUser.put("password", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("ACTION", CipherOperation.DECRYPTED_PASSWORD);
        returnIntent.putExtra("dictUser", dictUser.toString());

        return returnIntent;
    }

    /**
     * The three dismissal codes collapse into BIOMETRIC_DISMISSED with its own message; the two
     * lockouts keep the prompt's message but take the plugin's codes; any other code passes
     * through unchanged. Example: ERROR_LOCKOUT finishes with BIOMETRIC_LOCKED_OUT's code and the
     * system lockout text.
     */
    private void handleAuthError(int errorCode, CharSequence message) {

        if (errorCode == BiometricPrompt.ERROR_CANCELED) {
            finishWithBiometricError(BiometricError.BIOMETRIC_DISMISSED);
        } else if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            finishWithBiometricError(BiometricError.BIOMETRIC_DISMISSED);
        } else if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
            finishWithBiometricError(BiometricError.BIOMETRIC_DISMISSED);
        } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
            finishWithCode(BiometricError.BIOMETRIC_LOCKED_OUT.getCode(), message.toString());
        } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
            finishWithCode(BiometricError.BIOMETRIC_LOCKED_OUT_PERMANENT.getCode(), message.toString());
        } else {
            finishWithCode(errorCode, message.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(null);

        // The layout is resolved by name in the running package's resources rather than through a
        // compiled resource reference.
        int contentViewID = getResources().getIdentifier("biometric_activity", "layout", getPackageName());
        setContentView(contentViewID);

        failedAttempts = 0;
        cipherHelper = new AndroidKeyStoreCipher();

        promptInfo = buildPromptInfo();
        // Posting to the main looper makes authCallback run on the UI thread.
        Executor executor = new Handler(Looper.getMainLooper())::post;
        prompt = new BiometricPrompt(this, executor, authCallback);

        // A missing extra leaves this null, and the switch below then throws NullPointerException,
        // which the generic catch reports as BIOMETRIC_UNKNOWN_ERROR.
        cipherOperation = (CipherOperation) getIntent().getSerializableExtra("cipherOperation");

        // When the activity is recreated, the prompt still shown reports to the one made above, so
        // authentication is not started again.
        if (savedInstanceState != null) {
            return;
        }

        try {
            switch (cipherOperation) {
                case UPDATE_USER:
                    // False is passed as the user-authentication flag for the encryption key.
                    authenticateForEncrypt(false);
                    break;
                case LOAD_USER:
                    authenticateForDecrypt();
                    break;
                default:
                    break;
            }
        } catch (StorageException e) {
            finishWithException(e);
        } catch (Exception e) {
            finishWithErrorMessage(BiometricError.BIOMETRIC_UNKNOWN_ERROR, e.getMessage());
        }
    }
}
