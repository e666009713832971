/*
 * Cordova plugin that keeps user credentials as JSON strings in encrypted shared preferences,
 * keyed by "operatorId-userName", and answers JavaScript through execute. When a save or load
 * meets a non-empty password it launches BiometricActivity; its result comes back through
 * onActivityResult and is either stored (ENCRYPTED_PASSWORD) or sent to JavaScript
 * (DECRYPTED_PASSWORD). The encryptData and decryptData actions use CryptoHelper instead, with no
 * prompt. Every reply goes to the single callbackContext field, which each execute call
 * overwrites, so a call made while the prompt is open takes over the reply meant for the earlier
 * one. initialize must create the preferences and CryptoHelper before any action runs.
 */
package it.priteza.lotto.credentials.storage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.biometric.BiometricManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CredentialsStoragePlugin extends CordovaPlugin {

    /**
     * Name of the preferences file holding the credentials; changing it points the plugin at a
     * different, empty file.
     */
    private final String sharedPrefsName = "CredentialsStoragePluginSharedPreferences";
    /**
     * onActivityResult only handles results carrying this code.
     */
    private final int REQUEST_CODE = 1; // The request code

    /**
     * Callback of the most recent execute call; the results of biometric activities started
     * earlier are also sent here.
     */
    private CallbackContext callbackContext = null;
    private SharedPreferences sharedPreferences = null;
    private CryptoHelper cryptoHelper = null;

    /**
     * Sends a plain OK string with no keep-callback flag, which ends that JavaScript call.
     */
    private void sendMessage(String message) {

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        this.callbackContext.sendPluginResult(result);
    }

    /**
     * ENCRYPTED_PASSWORD stores the returned JSON, which now holds the ciphertext and IV, under a
     * key rebuilt from its own fields; DECRYPTED_PASSWORD strips the IV and sends the user with
     * the plaintext password as the OK result.
     */
    private void handleBiometricResult(Intent intent) {

        CipherOperation op = (CipherOperation) intent.getSerializableExtra("ACTION");

        String opIdWithUsername;
        JSONObject dictUserToPass;

        switch (op) {

            case ENCRYPTED_PASSWORD:

                try {
                    dictUserToPass = new JSONObject(intent.getStringExtra("dictUser"));
                    // Key format example: operatorId "7" and userName "user" give "7-user", the
                    // same key that saveCredentials, readCredentials and deleteCredentials build.
                    opIdWithUsername = dictUserToPass.getString("operatorId") + "-" + dictUserToPass.getString("userName");
                } catch (JSONException e) {
                    e.printStackTrace();
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getLocalizedMessage());
                    this.callbackContext.sendPluginResult(result);
                    return;
                }

                storeCredentials(opIdWithUsername, dictUserToPass);
                break;

            case DECRYPTED_PASSWORD:

                try {
                    dictUserToPass = new JSONObject(intent.getStringExtra("dictUser"));
                    // Removing the IV leaves only the user fields and the decrypted password in
                    // the reply.
                    dictUserToPass.remove("IV");
                } catch (JSONException e) {
                    e.printStackTrace();
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getLocalizedMessage());
                    this.callbackContext.sendPluginResult(result);
                    return;
                }

                PluginResult result = new PluginResult(PluginResult.Status.OK, dictUserToPass.toString());
                this.callbackContext.sendPluginResult(result);
                break;

            default:
                break;
        }
    }

    /**
     * A BiometricError from getBiometricError takes priority; otherwise the reply depends on the
     * SDK level. The three version branches cover every SDK value, so result is set. Example: an
     * API 26 device with a strong biometric enrolled gets OK "finger", an API 28 one OK
     * "biometric".
     */
    private void sendBiometricSupport() {

        PluginResult result = null;
        BiometricError biometricError = getBiometricError();

        if (biometricError != null) {

            result = new PluginResult(PluginResult.Status.ERROR, biometricError.getMessage());
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            result = new PluginResult(PluginResult.Status.ERROR, "biometric feature is not supported");
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) {

            result = new PluginResult(PluginResult.Status.OK, "finger");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            result = new PluginResult(PluginResult.Status.OK, "biometric");
        }

        this.callbackContext.sendPluginResult(result);
    }

    /**
     * Asks whether a strong biometric can authenticate. Success, and any status not listed in the
     * switch, return null, which the caller treats as supported.
     */
    private BiometricError getBiometricError() {

        int error = BiometricManager.from(cordova.getContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        switch (error) {
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                return BiometricError.BIOMETRIC_HARDWARE_NOT_SUPPORTED;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:

                // Only a weak biometric is enrolled
                if (BiometricManager.from(cordova.getContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                    return BiometricError.BIOMETRIC_NOT_SECURE;
                }

                return BiometricError.BIOMETRIC_NOT_ENROLLED;
            default:
                break;
        }

        return null;
    }

    /**
     * CryptoHelper failures become a fixed message; the exception detail goes only to the stack
     * trace.
     */
    private void decryptData(String encryptedData) {

        PluginResult result;
        try {
            String decryptedData = cryptoHelper.decrypt(encryptedData);
            result = new PluginResult(PluginResult.Status.OK, decryptedData);
        } catch (StorageException e) {
            e.printStackTrace();
            result = new PluginResult(PluginResult.Status.ERROR, "unable to decrypt data");
        }
        this.callbackContext.sendPluginResult(result);
    }

    /**
     * Missing fields become "" through optString, so {"operatorId":"7"} looks up "7-". An unknown
     * key is reported as "user not found" rather than removed.
     */
    private void deleteCredentials(JSONObject user) {

        String operatorId = "", userName = "";
        if (user != null) {
            operatorId = user.optString("operatorId");
            userName = user.optString("userName");
        }

        String opIdWithUsername = operatorId + "-" + userName;

        PluginResult result;
        Map<String, ?> dictionary = sharedPreferences.getAll();
        if (dictionary.containsKey(opIdWithUsername)) {
            // apply updates the in-memory map at once and writes to disk in the background, so the
            // OK reply can be sent before the write finishes.
            sharedPreferences.edit().remove(opIdWithUsername).apply();
            result = new PluginResult(PluginResult.Status.OK, "user deleted");
        } else {
            result = new PluginResult(PluginResult.Status.ERROR, "user not found");
        }

        this.callbackContext.sendPluginResult(result);
    }

    private void encryptData(String decryptedData) {

        PluginResult result;
        try {
            String encryptedData = cryptoHelper.encrypt(decryptedData);
            result = new PluginResult(PluginResult.Status.OK, encryptedData);
        } catch (StorageException e) {
            e.printStackTrace();
            result = new PluginResult(PluginResult.Status.ERROR, "unable to encrypt data");
        }

        this.callbackContext.sendPluginResult(result);
    }

    /**
     * The helper uses its own preferences file and key alias, separate from the credential store.
     */
    private void initCryptoHelper() {

        CryptoHelper helper = new CryptoHelper();
        helper.initialize(cordova.getContext());
        this.cryptoHelper = helper;
    }

    /**
     * If creation fails, sharedPreferences stays null. storeCredentials then answers with an error,
     * and loadCredentialsJson returns null.
     */
    private void initSharedPreferences() {

        try {
            String mainKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            this.sharedPreferences = EncryptedSharedPreferences.create(sharedPrefsName, mainKeyAlias, cordova.getContext(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * CordovaInterface.startActivityForResult routes the result back to this plugin's
     * onActivityResult with REQUEST_CODE. The user JSON travels as a string extra, which
     * BiometricActivity parses on both paths.
     */
    private void startBiometricActivity(CipherOperation op, JSONObject dictUser) {

        Intent intent = new Intent(cordova.getActivity().getApplicationContext(), BiometricActivity.class);
        intent.putExtra("cipherOperation", op);
        intent.putExtra("dictUser", dictUser.toString());
        this.cordova.startActivityForResult(this, intent, REQUEST_CODE);
    }

    /**
     * The keep-callback flag is set by the caller on the result; this method and sendResult send
     * the result as given.
     */
    private void sendKeepCallbackResult(PluginResult result) {
        this.callbackContext.sendPluginResult(result);
    }

    private void sendResult(PluginResult result) {
        this.callbackContext.sendPluginResult(result);
    }

    /**
     * Lists every stored user with "password" and "IV" removed. Each user is added as a JSON
     * string, so the ArrayList's toString gives a reply like "[{...}, {...}]". An empty store
     * answers with the error "no users were found", and one unparsable entry aborts the whole
     * listing with its parse error.
     */
    private void readAllUsers() {

        ArrayList users = new ArrayList();
        Map<String, ?> dictionary = sharedPreferences.getAll();
        Iterator<String> iter = new JSONObject(dictionary).keys();

        while (iter.hasNext()) {

            String key = iter.next();
            // "{}" is the fallback if a key disappears between getAll and getString.
            String defaultUser = new JSONObject().toString();
            String storedUser = sharedPreferences.getString(key, defaultUser);
            JSONObject dictUser;

            try {
                dictUser = new JSONObject(storedUser);
            } catch (JSONException e) {
                e.printStackTrace();
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getLocalizedMessage());
                this.callbackContext.sendPluginResult(result);
                return;
            }

            dictUser.remove("password");
            dictUser.remove("IV");
            users.add(dictUser.toString());
        }

        PluginResult result;
        if (users.size() > 0) {
            result = new PluginResult(PluginResult.Status.OK, users.toString());
        } else {
            result = new PluginResult(PluginResult.Status.ERROR, "no users were found");
        }
        this.callbackContext.sendPluginResult(result);
    }

    /**
     * An empty stored password means no encryption took place, so the entry is returned as is.
     * Otherwise the stored JSON, holding base64 ciphertext and IV, is handed to BiometricActivity
     * with LOAD_USER, and the reply arrives later through onActivityResult.
     */
    private void readCredentials(JSONObject credentials) {

        if (credentials == null) {
            return;
        }

        String operatorId = credentials.optString("operatorId");
        String userName = credentials.optString("userName");
        String opIdWithUsername = operatorId + "-" + userName;
        Map<String, ?> dictionary = sharedPreferences.getAll();
        if (dictionary.containsKey(opIdWithUsername)) {

            PluginResult result;
            JSONObject dictUser = loadCredentialsJson(opIdWithUsername);
            String password = "";
            try {
                password = dictUser.getString("password");
            } catch (JSONException e) {
                e.printStackTrace();

                result = new PluginResult(PluginResult.Status.ERROR, e.getLocalizedMessage());
                this.callbackContext.sendPluginResult(result);
                return;
            }

            if (password.length() == 0) {

                result = new PluginResult(PluginResult.Status.OK, dictUser.toString());
                this.callbackContext.sendPluginResult(result);
            } else {

                startBiometricActivityAsync(dictUser, CipherOperation.LOAD_USER);
            }

        } else {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "user not found");
            this.callbackContext.sendPluginResult(result);
        }
    }

    /**
     * A key that is not present yields an empty JSONObject from the "{}" default; a missing store
     * or any parse failure yields null.
     */
    private JSONObject loadCredentialsJson(String opIdWithUsername) {

        if (this.sharedPreferences == null) {
            return null;
        }

        try {
            String defaultUser = new JSONObject().toString();
            String storedUser = this.sharedPreferences.getString(opIdWithUsername, defaultUser);
            return new JSONObject(storedUser);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * runOnUiThread posts the launch to the UI thread before the activity is started.
     */
    private void startBiometricActivityAsync(JSONObject dictUser, CipherOperation op) {

        cordova.getActivity().runOnUiThread(() -> {

            this.startBiometricActivity(op, dictUser);
        });
    }

    /**
     * operatorId, userName, loginType and password must all be present, or getString throws and
     * the parse error is sent; the first three must also be non-empty. An empty password is stored
     * directly, while a non-empty one goes through UPDATE_USER, and the encrypted user is stored
     * later in handleBiometricResult.
     */
    private void saveCredentials(JSONObject credentials) {

        String operatorId, userName, loginType;
        try {
            operatorId = credentials.getString("operatorId");
            userName = credentials.getString("userName");
            loginType = credentials.getString("loginType");

            if (operatorId.length() == 0 || userName.length() == 0 || loginType.length() == 0) {

                PluginResult result = new PluginResult(PluginResult.Status.ERROR, "no valid credentials in input");
                this.callbackContext.sendPluginResult(result);
                return;
            }

            String passwordValue = credentials.getString("password");
            if (passwordValue.length() == 0) {
                String user = operatorId + "-" + userName;
                storeCredentials(user, credentials);
            } else {

                startBiometricActivityAsync(credentials, CipherOperation.UPDATE_USER);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getLocalizedMessage());
            this.callbackContext.sendPluginResult(result);
        }
    }

    /**
     * Replaces any entry under key with the JSON text and confirms with an OK message that ends
     * the call.
     */
    private void storeCredentials(String key, JSONObject inputMap) {

        SharedPreferences sharedPreferences = this.sharedPreferences;
        if (sharedPreferences == null || key == null) {
            sendResult(new PluginResult(PluginResult.Status.ERROR, "unable to save credentials"));
            return;
        }

        String jsonString = inputMap.toString();
        SharedPreferences.Editor dict = sharedPreferences.edit();
        // The old entry is removed, then the new value is written through the same editor, so the
        // key finally holds jsonString.
        dict.remove(key).apply();
        dict.putString(key, jsonString);
        dict.apply();
        sendMessage("credentials have been saved");
    }

    /**
     * Errors from BiometricActivity go back as {"code", "message"}, keep the callback open and are
     * posted on the UI thread.
     */
    private void sendErrorResultWithCode(int errorCode, String message) {

        JSONObject dictError = new JSONObject();
        try {

            dictError.put("code", errorCode);
            dictError.put("message", message);
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, dictError);
            result.setKeepCallback(true);
            cordova.getActivity().runOnUiThread(() -> sendKeepCallbackResult(result));

        } catch (JSONException e) {
            // If building the JSON fails, the plain error is sent without the keep-callback flag.
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getLocalizedMessage());
            cordova.getActivity().runOnUiThread(() -> sendResult(result));
        }
    }

    /**
     * A null intent arises when the activity ends without setting data, for example through a back
     * press, which Android reports as RESULT_CANCELED; that case is sent as BIOMETRIC_DISMISSED.
     */
    private void handleBiometricFailure(Intent intent) {

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            sendErrorResultWithCode(bundle.getInt("code"), bundle.getString("message"));
        } else {
            sendBiometricError(BiometricError.BIOMETRIC_DISMISSED);
        }
    }

    private void sendBiometricError(BiometricError bioError) {

        sendErrorResultWithCode(bioError.getCode(), bioError.getMessage());
    }

    /**
     * Every known action returns true, even when its reply is an error sent through the callback;
     * an unknown action returns false, which Cordova reports to JavaScript as an invalid action.
     */
    @Override
    public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) {

        // Replaces the callback used by every later reply, including a pending biometric result.
        this.callbackContext = callbackContext;
        switch (action) {

            case "readCredentials":
                try {
                    JSONObject credentials = args.getJSONObject(0);
                    this.readCredentials(credentials);
                } catch (JSONException e) {
                    e.printStackTrace();
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getLocalizedMessage());
                    this.callbackContext.sendPluginResult(result);
                }
                return true;

            case "readAllCredentials":
                readAllUsers();
                return true;

            case "saveCredentials":
                try {
                    JSONObject credentials = args.getJSONObject(0);
                    this.saveCredentials(credentials);
                } catch (JSONException e) {
                    e.printStackTrace();
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getLocalizedMessage());
                    this.callbackContext.sendPluginResult(result);
                }
                return true;

            case "deleteCredentials":
                try {
                    JSONObject credentials = args.getJSONObject(0);
                    this.deleteCredentials(credentials);
                } catch (JSONException e) {
                    e.printStackTrace();
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getLocalizedMessage());
                    this.callbackContext.sendPluginResult(result);
                }
                return true;

            case "encryptData":
                try {
                    String decryptedData = args.getString(0);
                    this.encryptData(decryptedData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getLocalizedMessage());
                    this.callbackContext.sendPluginResult(result);
                }
                return true;

            case "decryptData":
                try {
                    String encryptedData = args.getString(0);
                    this.decryptData(encryptedData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getLocalizedMessage());
                    this.callbackContext.sendPluginResult(result);
                }
                return true;

            case "supportedBiometricFeatures":
                this.sendBiometricSupport();
                return true;

            default:
                return false;
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        super.initialize(cordova, webView);

        // Both stores are created here so that they exist before execute is first called.
        this.initSharedPreferences();
        this.initCryptoHelper();
    }

    /**
     * RESULT_OK goes to handleBiometricResult; any other result code, including the
     * RESULT_CANCELED that BiometricActivity sets on every failure, goes to
     * handleBiometricFailure.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {

            case REQUEST_CODE:
                if (resultCode != Activity.RESULT_OK) {
                    handleBiometricFailure(intent);
                } else {
                    handleBiometricResult(intent);
                }
                break;
        }
    }
}
