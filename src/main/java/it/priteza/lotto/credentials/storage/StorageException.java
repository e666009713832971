/*
 * Checked exception carrying a BiometricError; the message-only constructor defaults it to
 * BIOMETRIC_UNKNOWN_ERROR, and BiometricActivity reports that error's code as its failure code.
 */
package it.priteza.lotto.credentials.storage;

class StorageException extends Exception {

    private BiometricError error;

    StorageException(String message, Exception wrapped) {
        this(BiometricError.BIOMETRIC_UNKNOWN_ERROR, message, wrapped);
    }

    public BiometricError getError() {
        return error;
    }

    StorageException(BiometricError error) {
        this(error, error.getMessage(), null);
    }

    private StorageException(BiometricError error, String message, Exception wrapped) {
        super(message, wrapped);
        this.error = error;
    }
}
