/*
 * Runs ML Kit Latin text recognition on a cropped frame and reports block texts matching a fixed
 * pattern. process turns the bitmap into an InputImage with the frame's rotation and starts
 * recognition. Success and failure listeners run through a CancellableExecutor over the main
 * thread and go to processText or reportFailure, which call the given CodeListener or
 * ErrorListener. A completion listener then closes the ImageProxy. After close, process only
 * closes each frame it is given.
 */
package it.priteza.lotto.litscanner.textdetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import it.priteza.lotto.litscanner.utils.CancellableExecutor;

public class TextRecognitionProcessor {
    private static final String TAG = "TextRecognitionProcessor";

    private final CancellableExecutor executor;
    /**
     * Set by close; once true, process skips recognition.
     */
    private boolean closed;
    private boolean pending = false;
    private Context context;
    private final TextRecognizer textRecognizer;

    public TextRecognitionProcessor(Context context, TextRecognizerOptionsInterface textRecognizerOptions) {
        this.context = context;
        this.executor = new CancellableExecutor(TaskExecutors.MAIN_THREAD);
        this.textRecognizer = TextRecognition.getClient(textRecognizerOptions);
    }

    private void handleSuccess(CodeListener codeListener, Text results) {
        processText(results, codeListener);
    }

    private void handleFailure(ErrorListener errorListener, Exception e) {
        reportFailure(e, errorListener);
    }

    private Task<Text> recognize(final InputImage inputImage, CodeListener codeListener, ErrorListener errorListener) {
        Task<Text> text = this.textRecognizer.process(inputImage);
        
        // Both result listeners run through executor, on the main thread.
        text.addOnSuccessListener(this.executor, (results) -> this.handleSuccess(codeListener, results));
        text.addOnFailureListener(this.executor, (e) -> this.handleFailure(errorListener, e));

        return text;
    }

    protected void reportFailure(Exception e, ErrorListener errorListener) {
        String errorString;

        Log.w(TAG, "Text detection failed." + e);
        errorString = "Failed to process. Error: " + e.getLocalizedMessage();
        Log.d(TAG, errorString);
        e.printStackTrace();
        errorListener.onError(errorString);
    }

    protected void processText(Text text, CodeListener codeListener) {
        Log.d(TAG, "On-device Text detection successful");

        for (Text.TextBlock block : text.getTextBlocks()) {
            Log.d(TAG, "Found code: " + block.getText());
            
            String code = block.getText();
            String litCodePattern = "[A-Z]{1,2}\\ [0-9]{6}";

            // matches needs the whole block to fit: one or two capital letters, one space, six
            // digits, so "AB 123456" is reported but "AB 1234567" or a multi-line block is not.
            if (code.matches(litCodePattern))
                codeListener.onCodeFound(code);
        }
    }

    public void process(ImageProxy image, Bitmap croppedImage, CodeListener codeListener, ErrorListener errorListener) {
        // A closed processor still closes the frame so the analyzer can deliver the next one.
        if (closed) {
            image.close();
            return;
        }

        // The completion listener fires after success or failure, so the frame is closed in both
        // cases.
        this.recognize(
            InputImage.fromBitmap(croppedImage, image.getImageInfo().getRotationDegrees()), 
            codeListener, 
            errorListener
        ).addOnCompleteListener(task -> image.close());
    }

    public void close() {
        executor.shutdown();
        textRecognizer.close();
        closed = true;
    }
}
