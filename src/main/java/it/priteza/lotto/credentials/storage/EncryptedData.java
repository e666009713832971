/*
 * Holds the ciphertext from one encryption with the IV needed to decrypt it; both arrays are
 * stored and returned by reference, not copied.
 */
package it.priteza.lotto.credentials.storage;

class EncryptedData {

    private byte[] ciphertext;
    private byte[] initializationVector;

    EncryptedData(byte[] encryptedData, byte[] iv) {
        this.ciphertext = encryptedData;
        this.initializationVector = iv;
    }

    public byte[] getCiphertext() {
        return ciphertext;
    }

    public byte[] getInitializationVector() {
        return initializationVector;
    }

}
