/*
 * Shows a camera preview and, for each analysis frame, cuts out the part of the image under the
 * on-screen scan area, doubles its colour channels and hands it to TextRecognitionProcessor.
 * Matched codes come back through codeListener, which counts sightings per code and ends the
 * activity with the code once one code has been seen five times. Errors come back through
 * errorListener as a toast. The camera is bound in onCreate only when camera permission is already
 * held; otherwise onResume shows a dialog that ends the activity. Back gives RESULT_CANCELED, the
 * two buttons give 1 and 2, and both a finished scan and the dialog give 4.
 */
package it.priteza.lotto.litscanner.textdetector;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.annotation.KeepName;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.HashMap;

import it.priteza.lotto.R;
import it.priteza.lotto.litscanner.ScannerGuiModel;
import it.priteza.lotto.litscanner.utils.ImageConverter;

@KeepName
public final class TextRecognitionActivity extends AppCompatActivity implements View.OnClickListener, CodeListener, ErrorListener {

    // Constants
    private static final String TAG = "TextRecognitionActivity";
    /**
     * hasCameraPermission requires every entry here to be granted; it holds only CAMERA.
     */
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    // UI
    private PreviewView previewView;
    /**
     * Its on-screen bounds decide which part of each frame is sent to recognition.
     */
    private View scanAreaView;

    // Camera components
    private ProcessCameraProvider cameraProvider;
    private Preview preview;
    private ImageAnalysis imageAnalysis;
    private CameraSelector lensSelector;
    /**
     * Taken from previewView in bindCamera and shared by both use cases.
     */
    private ViewPort viewPort;
    // lens facing required by the camera selector
    private int lensFacing = CameraSelector.LENS_FACING_BACK;

    // Processing
    private TextRecognitionProcessor processor;
    /**
     * Sightings per matched code string, kept across frames; entries are only added or
     * incremented.
     */
    private HashMap<String, Integer> codeCounts = new HashMap<>();
    /**
     * Frames are given these two fields, set in onCreate, not the activity's own onCodeFound and
     * onError.
     */
    public ErrorListener errorListener;
    public CodeListener codeListener;
    private boolean scanDone = false;

    /**
     * Check if camera permission is granted
     * @return true if camera permission is granted, false otherwise
     */
    private boolean hasCameraPermission() {
        // Returns false at the first permission not granted; all must pass for true.
        for (String permission : CAMERA_PERMISSIONS) {
            // Permission is not granted
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        // Permissions is granted
        return true;
    }

    /**
     * Draws the source once through the matrix filter into a new bitmap of the same size and
     * config, so the source bitmap is left unchanged.
     */
    static Bitmap applyColorMatrix(ColorMatrix cm, Bitmap sourceBitmap) {
        Bitmap bmpResult = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
        Canvas canvasResult = new Canvas(bmpResult);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvasResult.drawBitmap(sourceBitmap, 0, 0, paint);
        return bmpResult;
    }

    /**
     * Process a live preview camera image feed the the TextRecognizer
     * @param imageProxy
     */
    private void processImage(ImageProxy imageProxy){
        try {
            Bitmap originalBitmap = ImageConverter.imageProxyToBitmap(imageProxy);
            // Below, the crop rect's top and left are passed as x and y, and its height and width
            // as width and height, so the cut is taken with the axes swapped: a crop rect 480 wide
            // and 640 high gives a bitmap 640 wide and 480 high.
            Rect imageProxyCropRect = imageProxy.getCropRect();

            // rotate and crop image
            Bitmap correctBitmap = Bitmap.createBitmap(originalBitmap, imageProxyCropRect.top, imageProxyCropRect.left, imageProxyCropRect.height(), imageProxyCropRect.width());

            // calculate scale factor from PreviewView to the image    
            float scaleX = (float) correctBitmap.getWidth() / previewView.getWidth();
            // These factors turn preview pixels into bitmap pixels; a 720-pixel-wide bitmap under
            // a 1080-pixel-wide preview gives scaleX = 720 / 1080 ≈ 0.667.
            float scaleY = (float) correctBitmap.getHeight() / previewView.getHeight();
        
            int[] previewViewCoords = new int[2];
            // Both views are measured in screen coordinates so their rects share one frame,
            // whatever their parents in the layout.
            previewView.getLocationOnScreen(previewViewCoords);
            Rect previewViewBoundingRect = new Rect(previewViewCoords[0], previewViewCoords[1], previewViewCoords[0] + previewView.getWidth(), previewViewCoords[1] + previewView.getHeight());

            int[] scanAreaCoords = new int[2];
            scanAreaView.getLocationOnScreen(scanAreaCoords);
            Rect scanAreaBoundingRect = new Rect(scanAreaCoords[0], scanAreaCoords[1], scanAreaCoords[0] + scanAreaView.getWidth(), scanAreaCoords[1] + scanAreaView.getHeight());

            // Subtracting the preview's screen position places the scan area in the preview's own
            // coordinates, and adding the view sizes back keeps its width and height.
            Rect relativeScanAreaBoundingRect = new Rect(
                scanAreaBoundingRect.left - previewViewBoundingRect.left, 
                scanAreaBoundingRect.top - previewViewBoundingRect.top, 
                (scanAreaBoundingRect.left - previewViewBoundingRect.left) + scanAreaView.getWidth(), 
                (scanAreaBoundingRect.top - previewViewBoundingRect.top) + scanAreaView.getHeight()
            );

            // calculate image relative boundaries
            int left = (int)(relativeScanAreaBoundingRect.left * scaleX);
            // With a scan area 300 px from the preview's left edge and scaleX 0.667, left is (int)
            // 200.1 = 200; each int cast truncates toward zero.
            int top = (int)(relativeScanAreaBoundingRect.top * scaleY);
            int right = (int)(relativeScanAreaBoundingRect.right * scaleX);
            int bottom = (int)(relativeScanAreaBoundingRect.bottom * scaleY);
            Rect relativeImageCropRect = new Rect(
                left,
                top,
                right,
                bottom
            );
                
            // increase contrast
            int contrast = 1;
            // contrast is an exponent: 1 gives a factor of 2, while 0 would give 1 and leave the
            // colours as they are.
            float scale = (float) Math.pow(2, contrast);

            // R, G and B are each multiplied by scale with no offset and alpha is kept; with scale
            // 2 a channel of 100 becomes 200 and one of 150 becomes 300, which the color filter
            // clamps to 255.
            ColorMatrix contrastMatrix = new ColorMatrix(new float[] {
                    scale, 0, 0, 0, 0,
                    0, scale, 0, 0, 0,
                    0, 0, scale, 0, 0,
                    0, 0, 0, 1, 0
            });

            // crop bitmap and apply color matrix
            Bitmap croppedBitmap = Bitmap.createBitmap(correctBitmap, left, top, right-left, bottom-top);
            // If the crop rectangle falls outside the bitmap, createBitmap throws, and the catch
            // below logs it, releases the frame and shows a toast.
            croppedBitmap = applyColorMatrix(contrastMatrix, croppedBitmap);
        
            // From here the processor owns imageProxy and closes it itself.
            processor.process(imageProxy, croppedBitmap, codeListener, errorListener);
        } catch (Exception e) {
            // Any exception thrown in the steps above lands here; its message is both logged and
            // shown to the user.
            Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());     
            // The processor never got the frame, so it is released here for the next one.
            imageProxy.close();
            Toast
                .makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT)
                .show();   
        }
    }

    /**
     * Init use cases (Preview, ImageAnalysis)
     * @param cameraProviderFuture
     */
    private void bindCamera(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            // This runs from the future's listener, so get returns the finished provider at once,
            // or throws if obtaining it failed, which the catch logs.
            cameraProvider = cameraProviderFuture.get();

            // preview
            preview = new Preview.Builder().build();
            if (preview != null) {
                // Frames for display are drawn into previewView's surface.
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                preview.setTargetRotation(Surface.ROTATION_0);
            }

            // image analyzer
            imageAnalysis = new ImageAnalysis.Builder().build();
            // Both use cases get ROTATION_0 as target rotation, whatever the display's rotation.
            imageAnalysis.setTargetRotation(Surface.ROTATION_0);
            if (imageAnalysis != null) {
                processor = new TextRecognitionProcessor(this, new TextRecognizerOptions.Builder().build());
                // The analyzer runs on the main thread, so processImage can read view sizes and
                // screen positions directly; with ImageAnalysis's default keep-only-latest
                // strategy the next frame arrives only after the current one is closed.
                imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), image -> processImage(image));
            }

            // camera selector
            CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
 
            // Putting the preview's viewport into one UseCaseGroup makes CameraX set each analysis
            // frame's crop rect to the region visible in previewView, which processImage reads
            // back through getCropRect.
            this.viewPort = previewView.getViewPort();

            UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                .addUseCase(this.preview)
                .addUseCase(this.imageAnalysis)
                .setViewPort(this.viewPort)
                .build();

            // Drops any use cases bound earlier, so the group below is bound from a clean state.
            cameraProvider.unbindAll();
            // Bound to the activity, the camera starts and stops with its lifecycle.
            cameraProvider.bindToLifecycle(this, cameraSelector, useCaseGroup);

        } catch (Exception e) {
            Log.e(TAG, "Use case binding failed", e);
        }
    }

    /**
     * Dialog for permission request
     */
    private void showPermissionDialog() {
       // Only a close button is offered; whichever way the dialog is dismissed, onDismiss ends the
       // activity with result 4 and an intent without extras, the same code a scan uses but
       // without SCAN_RESULT.
       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setTitle(getString(R.string.text_recognition_grant_permission));
       builder.setMessage(getString(R.string.text_recognition_permission_camera));
       builder.setNegativeButton(R.string.text_recognition_close, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
           }
       });
       builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
           @Override
           public void onDismiss(DialogInterface dialog) {
               Intent intent = new Intent();
               setResult(4, intent);
               finish();
           }
       });
       builder.show();
    }

    /**
     * Start camera request
     */
    private void startCamera() {
        // getInstance returns a future; binding waits for its listener on the main thread because
        // the use cases touch previewView.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> bindCamera(cameraProviderFuture), ContextCompat.getMainExecutor(this));
    }

    /**
     * GUI configuration
     * @param scannerGuiModel
     */
    protected void configureGui(ScannerGuiModel scannerGuiModel) {
        Log.d(TAG, "configureGUI");

        // The layout set in onCreate must hold all seven views, so this runs after setContentView.
        TextView headerTitle = findViewById(R.id.header_title);
        TextView headerDescr = findViewById(R.id.header_descr);
        TextView headerInfo = findViewById(R.id.header_info);
        View backArea = findViewById(R.id.back_area);
        TextView buttonLeft = findViewById(R.id.button_left);
        Button buttonRight = findViewById(R.id.button_right);
        ImageView footerBanner = findViewById(R.id.footer_banner);
        
        // Each text replaces the layout's default only when the model supplies a non-null value.
        if(scannerGuiModel.getHeaderTitle() != null)
            headerTitle.setText(scannerGuiModel.getHeaderTitle());

        if(scannerGuiModel.getHeaderDescr() != null)
            headerDescr.setText(scannerGuiModel.getHeaderDescr());

        if(scannerGuiModel.getHeaderInfo() != null)
            headerInfo.setText(scannerGuiModel.getHeaderInfo());

        if(scannerGuiModel.getButtonLeftTitle() != null) {
            // The underline span covers the whole title, from index 0 to its length.
            SpannableString spannableStr = new SpannableString(scannerGuiModel.getButtonLeftTitle());
            spannableStr.setSpan(new UnderlineSpan(), 0, spannableStr.length(), 0);
            buttonLeft.setText(spannableStr);
        }

        if(scannerGuiModel.getButtonRightTitle() != null)
            buttonRight.setText(scannerGuiModel.getButtonRightTitle());

        // All three click targets share this activity as listener and are told apart by id in
        // onClick.
        backArea.setOnClickListener(this);
        buttonLeft.setOnClickListener(this);
        buttonRight.setOnClickListener(this);
    }

    /**
     * These two methods only log; recognition reports through the codeListener and errorListener
     * fields instead.
     */
    @Override
    public void onCodeFound(String code) {
        Log.e(TAG, "test");
    }

    @Override
    public void onError(String error) {
        Log.e(TAG, "test");
    }

    /**
     * Back button pressed handler
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        // Set before super.onBackPressed finishes the activity, so the caller receives it; tapping
        // back_area takes this same path.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * GUI click handler
     * @param view
     */
    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick");

        // The left and right buttons end the activity with result codes 1 and 2 and no data; ids
        // other than these three are ignored.
        switch (view.getId()) {                
            case R.id.back_area:
                this.onBackPressed();
                break;

            case R.id.button_left:
                setResult(1);
                finish();
                break;

            case R.id.button_right:
                setResult(2);
                finish();
                break;
        }
    }

    /**
     * Create scanner
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Both listeners are assigned before the camera is started, so they are set when the first
        // frame reaches processImage.
        this.errorListener = new ErrorListener() {
            @Override
            public void onError(String code) {
                Log.d(TAG, "onCreate");
                
               Toast
                    .makeText(getApplicationContext(), "Error occurred while scanning " + code, Toast.LENGTH_SHORT)
                    .show();        
            }
        };

        // Counts how often each code is reported and returns it as SCAN_RESULT with result 4 once
        // it passes four sightings.
        this.codeListener = new CodeListener() {
            @Override
            public void onCodeFound(String code) {
                Log.d(TAG, "onCreate");

                Integer currCount;
                Integer newCount;
            
                currCount = codeCounts.get(code);
                // A first sighting has no entry yet, so it starts at 1.
                newCount = (currCount != null ? currCount + 1 : 1);
            
                // Example: one code reported in five frames stores counts 1, 2, 3 and 4, then 5 >
                // 4 finishes with that code; frames with other codes in between don't reset it,
                // and the fifth count is not stored.
                if (newCount > 4) {
                    Intent intent = new Intent();
                    intent.putExtra("SCAN_RESULT", code);
                    setResult(4, intent);
                    finish();
                } else {
                    codeCounts.put(code, newCount);
                }
            }
        };
        
        // The launching intent must carry a ScannerGuiModel under "model", since configureGui
        // reads its getters without a null check.
        Intent intent = getIntent();
                
        // The content view must be set before the findViewById calls below and in configureGui.
        setContentView(R.layout.activity_lit_text_recognition);
        
        // Text image PreviewView
        this.previewView = findViewById(R.id.preview);

        // Draw aim for code detection
        this.scanAreaView = findViewById(R.id.scanAreaView);

        // Building the camera selector
        this.lensSelector = new CameraSelector.Builder().requireLensFacing(this.lensFacing).build();

        // Without permission the camera isn't started here, and onResume then shows the dialog
        // that ends the activity.
        if (this.hasCameraPermission()) {
            // Camera permission is granted
            this.startCamera();
        } else {
            Log.e(TAG, "Error: Camera permission not granted!");
        }

        // Scanner GUI configuration
        this.configureGui((ScannerGuiModel)intent.getSerializableExtra("model"));
    }

    /**
     * Destroy scanner
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        super.onDestroy();

        // Use cases are cleared after super.onDestroy; unbindAll stops frames and close releases
        // the recognizer.
        viewPort = null;
        preview = null;
        imageAnalysis = null;

        // cameraProvider stays null when binding never ran or obtaining it failed.
        if(cameraProvider != null)
            cameraProvider.unbindAll();

        if (processor != null)
            processor.close();
    }

    /**
     * Pause scanner
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        super.onPause();
    
        // The processor is also closed when the screen is paused; onResume makes a new one.
        if (processor != null)
            processor.close();
    }

    /**
     * Resume scanner
     */
    @Override
    public void onResume() {
        super.onResume();

        // The processor closed by onPause is replaced, so recognition goes on after a pause.
        if (processor != null)
            processor = new TextRecognitionProcessor(this, new TextRecognizerOptions.Builder().build());
        
        // The check runs on every resume, not only the first.
        if (this.hasCameraPermission()) {
            // Camera permission is granted
            Log.d(TAG, "Camera permission granted");
        } else {
            Log.e(TAG, "Error: Camera permission not granted!");
            showPermissionDialog();
        }
    }
}
