/*
 * Shows a camera preview with a graphic overlay on top and reports detected barcodes to the host
 * activity, which onAttach casts to BarcodeReaderListener. On each resume the camera permission is
 * checked; when it is granted, a CameraSource is built once, with a detector for the formats in
 * the "barcodeTypes" argument, and it is started when the preview surface is created. Each barcode
 * the detector tracks gets a tracker from BarcodeTrackerFactory, which calls onBarcodeDetected.
 * That call is moved to the UI thread and passed on only while scanning is true. stopScanning
 * clears the flag and stops the camera.
 */
package it.priteza.lotto.barcode;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import it.priteza.lotto.barcode.camera.GraphicOverlay;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview that detects the barcode formats named in the "barcodeTypes" argument and reports
 * the first barcode found to the activity, which must implement BarcodeReaderListener.
 */
public class BarcodeReader extends Fragment implements BarcodeGraphicTracker.BarcodeUpdateListener, SurfaceHolder.Callback {

    /**
     * Within this fragment only onScanned and onCameraPermissionDenied are called.
     */
    public interface BarcodeReaderListener {
        void onScanned(Barcode barcode);

        void onScannedMultiple(List<Barcode> barcodes);

        void onCameraPermissionDenied();
    }

    private BarcodeReaderListener listener;
    private SurfaceView preview;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private CameraSource cameraSource;
    /**
     * Starts true; once stopScanning clears it, startCamera does nothing and detections still
     * queued for the UI thread are dropped.
     */
    private boolean scanning = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that does not implement BarcodeReaderListener makes this cast throw
        // ClassCastException.
        listener = (BarcodeReaderListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The preview is added before the overlay, so the FrameLayout draws the overlay above the
        // camera image. The surface callback is registered before the surface exists, so
        // surfaceCreated will start the camera.
        FrameLayout layout = new FrameLayout(getContext());
        preview = new SurfaceView(getContext());
        preview.getHolder().addCallback(this);
        graphicOverlay = new GraphicOverlay<>(getContext(), null);
        layout.addView(preview);
        layout.addView(graphicOverlay);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so the listener can be told of a denial more than once, and no
        // camera source is built while permission is missing.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            listener.onCameraPermissionDenied();
        } else if (cameraSource == null) {
            cameraSource = createCameraSource();
        }
    }

    /**
     * The formats are read from the arguments here, after the activity has set them.
     */
    private CameraSource createCameraSource() {
        // The format flags are ORed together: ["QR_CODE", "ITF"] gives Barcode.QR_CODE |
        // Barcode.ITF. Unknown names add 0. The arguments must hold a "barcodeTypes" list.
        int formats = 0;
        for (String type : getArguments().getStringArrayList("barcodeTypes")) {
            formats |= getBarcodeFormat(type);
        }
        BarcodeDetector detector = new BarcodeDetector.Builder(getContext()).setBarcodeFormats(formats).build();
        // MultiProcessor asks the factory for one tracker per barcode; each tracker shares this
        // overlay and reports back to this fragment.
        detector.setProcessor(new MultiProcessor.Builder<>(new BarcodeTrackerFactory(graphicOverlay, this)).build());
        // The source is only built here; it starts in surfaceCreated through startCamera.
        return new CameraSource.Builder(getContext(), detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(true)
                .build();
    }

    private static int getBarcodeFormat(String type) {
        switch (type) {
            case "QR_CODE":
                return Barcode.QR_CODE;
            // The name "PDF_417" maps to the library's PDF417 constant.
            case "PDF_417":
                return Barcode.PDF417;
            case "CODE_128":
                return Barcode.CODE_128;
            case "ITF":
                return Barcode.ITF;
            default:
                return 0;
        }
    }

    private void startCamera() {
        if (cameraSource == null || !scanning) {
            return;
        }
        try {
            cameraSource.start(preview.getHolder());
        } catch (IOException | RuntimeException e) {
            Log.e("BarcodeReader", "Unable to start the camera: " + e.getMessage());
        }
    }

    /**
     * Called on the detector's thread; the activity hears of the barcode on the UI thread, once.
     */
    @Override
    public void onBarcodeDetected(final Barcode barcode) {
        // A fragment with no activity drops the detection, since there is no UI thread to post to.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            // The flag is read when the runnable runs, not when it was posted, so a detection
            // queued before stopScanning is not reported.
            if (scanning) {
                listener.onScanned(barcode);
            }
        });
    }

    public void stopScanning() {
        scanning = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stop, not release, keeps the source so a recreated surface can start it again.
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing frees the camera for good; this fragment never builds a second source.
        if (cameraSource != null) {
            cameraSource.release();
        }
    }
}
