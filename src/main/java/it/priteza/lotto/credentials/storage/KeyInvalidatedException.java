/*
 * Signals, through BiometricError.BIOMETRIC_NO_SECRET_FOUND, that a stored key became unusable.
 */
package it.priteza.lotto.credentials.storage;

class KeyInvalidatedException extends StorageException {

    KeyInvalidatedException() {
        super(BiometricError.BIOMETRIC_NO_SECRET_FOUND);
    }
}
