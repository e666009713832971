/*
 * Callback that receives a text code found by recognition.
 */
package it.priteza.lotto.litscanner.textdetector;

interface CodeListener {
    void onCodeFound(String code);
}
