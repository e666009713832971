/*
 * Callback that receives an error message from text recognition.
 */
package it.priteza.lotto.litscanner.textdetector;

interface ErrorListener {
    void onError(String error);
}
