package it.priteza.lotto.credentials.storage;

/**
 * Errors the plug-in reports with a code and a message. The codes are negative, so they never
 * collide with the BiometricPrompt error codes that BiometricActivity passes through unchanged.
 */
public enum BiometricError {
    BIOMETRIC_UNKNOWN_ERROR(-100, "unknown error"),
    BIOMETRIC_HARDWARE_NOT_SUPPORTED(-101, "biometric hardware is not supported"),
    BIOMETRIC_NOT_SECURE(-102, "biometric is not secure enough"),
    BIOMETRIC_NOT_ENROLLED(-103, "no biometric is enrolled"),
    BIOMETRIC_DISMISSED(-104, "biometric prompt has been dismissed"),
    BIOMETRIC_AUTHENTICATION_FAILED(-105, "biometric authentication failed"),
    BIOMETRIC_LOCKED_OUT(-106, "biometric is locked out"),
    BIOMETRIC_LOCKED_OUT_PERMANENT(-107, "biometric is permanently locked out"),
    BIOMETRIC_NO_SECRET_FOUND(-108, "no secret was found");

    private final int code;
    private final String message;

    BiometricError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
