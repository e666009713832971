package it.priteza.lotto;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Robolectric's fingerprint sensor, which drops the CryptoObject of a prompt. A device hands the
 * unlocked cipher back on success; this one keeps it and does the same.
 */
@Implements(BiometricPrompt.class)
public class CryptoBiometricPrompt extends ShadowBiometricPrompt {

    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    @Override
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        CryptoBiometricPrompt.crypto = crypto;
        CryptoBiometricPrompt.executor = executor;
        CryptoBiometricPrompt.callback = callback;
        super.authenticate(crypto, cancel, executor, callback);
    }

    /** The finger is recognized: the prompt's cipher comes back unlocked. */
    public static void authenticateWithCrypto() {
        BiometricPrompt.CryptoObject unlocked = crypto;
        BiometricPrompt.AuthenticationCallback listener = callback;
        executor.execute(() -> listener.onAuthenticationSucceeded(
                new BiometricPrompt.AuthenticationResult(unlocked, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }
}
