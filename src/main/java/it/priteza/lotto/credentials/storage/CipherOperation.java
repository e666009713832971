/*
 * Operation codes sent to BiometricActivity as requests and returned as its result "ACTION".
 */
package it.priteza.lotto.credentials.storage;

public enum CipherOperation {
    UPDATE_USER(1), LOAD_USER(2), LOAD_ALL_USERS(3), DELETE_USER(4), BIOMETRIC_FEATURES(5), ENCRYPTED_PASSWORD(6), DECRYPTED_PASSWORD(7);

    private int value;

    private CipherOperation(int value) {
        this.value = value;
    }
}
