/*
 * Tests the credentials plug-in through the real MainActivity. Actions that need biometrics go
 * through throughPrompt: the action runs, the BiometricActivity is built from the intent the
 * plug-in started, a prompt action succeeds, fails or cancels, the finished screen's result goes
 * back to MainActivity, and the callback is awaited. Other actions go through call. The
 * CryptoBiometricPrompt shadow keeps the prompt's cipher so that a success hands it back unlocked.
 * Each test starts a fresh app whose sensor reports strong biometrics that can authenticate.
 */
package it.priteza.lotto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import it.priteza.lotto.credentials.storage.BiometricActivity;
import it.priteza.lotto.credentials.storage.BiometricError;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;

/**
 * Credentials storage from the app's start: the plug-in from Cordova, the biometric screen started
 * from the plug-in's intent, its result handed back to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CryptoBiometricPrompt.class)
public class CredentialsStorageTest {

    private static final String FEATURE = "CredentialsStoragePlugin";
    /**
     * Ordinals, because PluginResult.getStatus returns the status as an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private MainActivity main;
    private ShadowBiometricManager biometrics;
    /** The biometric screen that the running action shows. */
    private ActivityController<BiometricActivity> screen;

    @Before
    public void start() {
        main = App.start().get();
        // Robolectric's shadow of the system BiometricManager lets each test set what the sensor
        // reports.
        biometrics = Shadow.extract(main.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    /** The biometric screen that the plug-in started, with the prompt shown. */
    private ActivityController<BiometricActivity> prompt(Intent started) {
        assertEquals(BiometricActivity.class.getName(), started.getComponent().getClassName());
        // setup creates, starts and resumes the screen. Idling runs what it posted, so the prompt
        // has called authenticate, and the shadow holds its callback, before the test acts.
        ActivityController<BiometricActivity> screen = Robolectric.buildActivity(BiometricActivity.class, started).setup();
        App.idle();
        return screen;
    }

    /** Runs an action that shows the prompt, lets the prompt act, and returns the plug-in's answer. */
    private PluginResult throughPrompt(Runnable promptAction, String action, Object arg) throws Exception {
        App.Callback callback = App.exec(main, FEATURE, action, arg);
        App.idle();
        // Nothing is answered yet: the plug-in waits for the biometric screen's result.
        assertTrue(callback.results.isEmpty());
        // Taking the intent consumes it, so a later check sees the next started screen or null.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        screen = prompt(started);
        promptAction.run();
        App.idle();
        // The screen must finish itself after the prompt's outcome; otherwise it has no result to
        // hand back.
        assertTrue(screen.get().isFinishing());
        // The callback can only receive an answer after MainActivity gets this result and passes
        // it to the plug-in.
        App.returnResult(main, started, screen.get());
        return callback.await();
    }

    private PluginResult call(String action, Object... args) throws Exception {
        App.Callback callback = App.exec(main, FEATURE, action, args);
        // False would mean the plug-in did not recognise the action, and await would time out.
        assertTrue(callback.handled);
        return callback.await();
    }

    private static JSONObject user(String operatorId, String userName, String password) throws Exception {
        return new JSONObject().put("operatorId", operatorId).put("userName", userName).put("loginType", "pwd").put("password", password);
    }

    private static void assertError(BiometricError expected, PluginResult result) throws Exception {
        // Error results carry a JSON message whose code and message must match the enum entry.
        JSONObject error = new JSONObject(result.getMessage());
        assertEquals(expected.getCode(), error.getInt("code"));
        assertEquals(expected.getMessage(), error.getString("message"));
    }

    @Test
    public void savedPasswordsAreEncryptedAndReadBackThroughThePrompt() throws Exception {
        // Saving a non-empty password needs the prompt: the shadow returns the unlocked cipher
        // through the success callback.
        PluginResult saved = throughPrompt(CryptoBiometricPrompt::authenticateWithCrypto, "saveCredentials", user("7", "abc", "s3cret"));
        assertEquals(OK, saved.getStatus());
        assertEquals("credentials have been saved", saved.getStrMessage());

        PluginResult read = throughPrompt(CryptoBiometricPrompt::authenticateWithCrypto, "readCredentials",
                new JSONObject().put("operatorId", "7").put("userName", "abc"));
        assertEquals(OK, read.getStatus());
        JSONObject user = new JSONObject(read.getStrMessage());
        assertEquals("s3cret", user.getString("password"));
        // The answer holds the decrypted password but no "IV" field.
        assertFalse(user.has("IV"));

        // The prompt still answers when its screen is recreated while it shows, as on a rotation.
        read = throughPrompt(() -> {
            // The screen is destroyed and rebuilt while the prompt is open. authenticateWithCrypto
            // then answers through the callback and cipher that the shadow stored from the last
            // authenticate call.
            screen.recreate();
            CryptoBiometricPrompt.authenticateWithCrypto();
        }, "readCredentials", new JSONObject().put("operatorId", "7").put("userName", "abc"));
        assertEquals("s3cret", new JSONObject(read.getStrMessage()).getString("password"));
    }

    @Test
    public void emptyPasswordsSkipThePromptAndUsersCanBeListedAndDeleted() throws Exception {
        assertEquals(OK, throughPrompt(CryptoBiometricPrompt::authenticateWithCrypto, "saveCredentials", user("7", "abc", "s3cret")).getStatus());
        // An empty password is saved at once, and the next check confirms that no biometric screen
        // was started.
        assertEquals("credentials have been saved", call("saveCredentials", user("7", "plain", "")).getStrMessage());
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());

        PluginResult read = call("readCredentials", new JSONObject().put("operatorId", "7").put("userName", "plain"));
        assertEquals(OK, read.getStatus());
        // The empty password also reads back as "" without a prompt.
        assertEquals("", new JSONObject(read.getStrMessage()).getString("password"));

        JSONArray all = new JSONArray(call("readAllCredentials").getStrMessage());
        // Both users saved for operator "7", "abc" and "plain", are listed, with no password and
        // no IV.
        assertEquals(2, all.length());
        for (int i = 0; i < all.length(); i++) {
            assertFalse(all.getJSONObject(i).has("password"));
            assertFalse(all.getJSONObject(i).has("IV"));
        }

        JSONObject key = new JSONObject().put("operatorId", "7").put("userName", "plain");
        PluginResult deleted = call("deleteCredentials", key);
        assertEquals(OK, deleted.getStatus());
        assertEquals("user deleted", deleted.getStrMessage());
        // A second delete of the same key fails with "user not found", and reading that user gives
        // the same message.
        PluginResult again = call("deleteCredentials", key);
        assertEquals(ERROR, again.getStatus());
        assertEquals("user not found", again.getStrMessage());
        assertEquals("user not found", call("readCredentials", key).getStrMessage());
    }

    @Test
    public void invalidCredentialsAreRefused() throws Exception {
        // An empty operatorId is refused before any prompt, and the list afterwards shows that
        // nothing was stored.
        PluginResult result = call("saveCredentials", user("", "abc", "s3cret"));
        assertEquals(ERROR, result.getStatus());
        assertEquals("no valid credentials in input", result.getStrMessage());
        assertEquals("no users were found", call("readAllCredentials").getStrMessage());
    }

    @Test
    public void dataIsEncryptedWithItsIvAndDecryptedBack() throws Exception {
        String encrypted = call("encryptData", "hello").getStrMessage();
        // The encrypted form is Base64 IV, a colon, then Base64 cipher text, which may contain
        // line breaks. Encrypting the same text twice gives different strings, so each call uses a
        // fresh IV.
        assertTrue(encrypted, encrypted.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=\\n]+"));
        assertNotEquals(encrypted, call("encryptData", "hello").getStrMessage());
        assertEquals("hello", call("decryptData", encrypted).getStrMessage());

        // Input shaped like the encrypted form but not produced by encryptData is refused with an
        // error instead of throwing.
        PluginResult garbage = call("decryptData", "AAAAAAAAAAAAAAAA:AAAAAAAAAAAAAAAAAAAAAAAA");
        assertEquals(ERROR, garbage.getStatus());
        assertEquals("unable to decrypt data", garbage.getStrMessage());
    }

    @Test
    public void supportedFeaturesFollowTheSensor() throws Exception {
        // With strong biometrics that can authenticate, the only feature reported is "biometric".
        assertEquals("biometric", call("supportedBiometricFeatures").getStrMessage());

        biometrics.setAuthenticatorType(0);
        // With no authenticator type and no ability to authenticate, the error message is the
        // enum's hardware-not-supported text.
        biometrics.setCanAuthenticate(false);
        PluginResult noHardware = call("supportedBiometricFeatures");
        assertEquals(ERROR, noHardware.getStatus());
        assertEquals(BiometricError.BIOMETRIC_HARDWARE_NOT_SUPPORTED.getMessage(), noHardware.getStrMessage());

        // Robolectric's manager answers a non-zero authenticator type as the status itself.
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        // The manager's none-enrolled status comes back as the BIOMETRIC_NOT_ENROLLED message.
        assertEquals(BiometricError.BIOMETRIC_NOT_ENROLLED.getMessage(), call("supportedBiometricFeatures").getStrMessage());
    }

    @Test
    public void aDismissedPromptAndThreeFailuresComeBackWithTheirCodes() throws Exception {
        // A cancel by the user comes back as the plug-in's own BIOMETRIC_DISMISSED code (-104),
        // not as the prompt's error code.
        PluginResult dismissed = throughPrompt(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled"), "saveCredentials", user("7", "abc", "s3cret"));
        assertEquals(ERROR, dismissed.getStatus());
        assertError(BiometricError.BIOMETRIC_DISMISSED, dismissed);

        PluginResult failed = throughPrompt(() -> {
            // Each failure is idled so its callback runs. After three, the screen has finished
            // with BIOMETRIC_AUTHENTICATION_FAILED.
            for (int i = 0; i < 3; i++) {
                ShadowBiometricPrompt.failCurrentSessionOnce();
                App.idle();
            }
        }, "saveCredentials", user("7", "abc", "s3cret"));
        assertError(BiometricError.BIOMETRIC_AUTHENTICATION_FAILED, failed);
        // Neither refused save stored a user.
        assertEquals("no users were found", call("readAllCredentials").getStrMessage());
    }
}
