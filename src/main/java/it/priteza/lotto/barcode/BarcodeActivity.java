package it.priteza.lotto.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.barcode.Barcode;

import it.priteza.lotto.R;
import it.priteza.lotto.barcode.utils.ImageDownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Scanner screen. Results go back to the caller: RESULT_CANCELED for back, 1 for the left button,
 * 2 for the right, 3 for the banner, and 4 for a scan with SCAN_RESULT and SCAN_RESULT_FORMAT
 * extras.
 */
public class BarcodeActivity extends AppCompatActivity implements BarcodeReader.BarcodeReaderListener, View.OnClickListener {

    private BarcodeReader barcodeReader;

    String packageName = "it.priteza.lotto.barcode";

    /**
     * It configures the layout with data received from the intent.
     *  
     * @param guiModel The model with the layout data
     */
    protected void configureGui(BarcodeGuiModel guiModel){
        Log.d("BarcodeActivity", "configureGUI");
        // Get reference
        TextView headerTitle = findViewById(R.id.header_title);
        TextView headerDescr = findViewById(R.id.header_descr);
        TextView headerInfo = findViewById(R.id.header_info);
        View backArea = findViewById(R.id.back_area);
        TextView buttonLeft = findViewById(R.id.button_left);
        Button buttonRight = findViewById(R.id.button_right);
        ImageView footerBanner = findViewById(R.id.footer_banner);
        // The banner stays disabled, so the click listener set below does nothing until something
        // enables the view.
        footerBanner.setEnabled(false);
        // Set view content
        if(guiModel.getHeaderTitle() != null)
            headerTitle.setText(guiModel.getHeaderTitle());
        if(guiModel.getHeaderDescr() != null)
            headerDescr.setText(guiModel.getHeaderDescr());
        if(guiModel.getHeaderInfo() != null)
            headerInfo.setText(guiModel.getHeaderInfo());
        if(guiModel.getButtonLeftTitle() != null) {
            SpannableString buttonLeftTitle = new SpannableString(guiModel.getButtonLeftTitle());
            buttonLeftTitle.setSpan(new UnderlineSpan(), 0, buttonLeftTitle.length(), 0);
            buttonLeft.setText(buttonLeftTitle);
        }
        // INVISIBLE keeps the button's space in the layout, so the other views do not shift when
        // it is hidden.
        if(guiModel.getButtonLeftHidden())
            buttonLeft.setVisibility(View.INVISIBLE);
        else
            buttonLeft.setVisibility(View.VISIBLE);
        if(guiModel.getButtonRightTitle() != null)
            buttonRight.setText(guiModel.getButtonRightTitle());
        if(guiModel.getButtonRightHidden())
            buttonRight.setVisibility(View.INVISIBLE);
        else
            buttonRight.setVisibility(View.VISIBLE);
        // Load image banner from internet
        final String url = guiModel.footerBannerLinkImage;
        // The banner is downloaded only for a non-null, valid URL; otherwise the image from the
        // layout stays.
        if(url != null && URLUtil.isValidUrl(url)){
            new ImageDownloadTask(footerBanner).execute(url);
        }
        // Set click listeners
        backArea.setOnClickListener(this);
        buttonLeft.setOnClickListener(this);
        buttonRight.setOnClickListener(this);
        footerBanner.setOnClickListener(this);
    }

    /**
     * Called when camera permission is denied by user.
     */
    @Override
    public void onCameraPermissionDenied()
    {
        Log.d("BarcodeActivity", "onCameraPermissionDenied");
    }

    /**
     * Only logs the call; multiple scans are not handled.
     */
    @Override
    public void onScannedMultiple(List<Barcode> barcodes)
    {
        Log.d("BarcodeActivity", "onScannedMultiple");
    }

    /**
     * Called when a barcode is scanned.
     * @param barcode the scanned barcode
     */
    @Override
    public void onScanned(Barcode barcode) {
        Log.d("BarcodeActivity", "onScanned");
        // Scanning stops before the result is built, so the reader is halted while the activity
        // finishes.
        barcodeReader.stopScanning();
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", barcode.rawValue);
        // An unlisted format gives an empty string here, not null.
        intent.putExtra("SCAN_RESULT_FORMAT", this.getBarcodeTypeName(barcode.format));
        // Code 4 tells a scan apart from the button codes 1 to 3 and from RESULT_CANCELED (0).
        this.setResult(4, intent);
        this.finish();
    }

    /**
     * Called when the phisical android back button is pressed.
     */
    @Override
    public void onBackPressed() {
        Log.d("BarcodeActivity", "onBackPressed");
        this.setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Called when a view is clicked.
     * Used for disambiguation between back button, left button, right button
     * and footer banner image.
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        Log.d("BarcodeActivity", "onClick");
        // Clicks on any other view are ignored and leave the activity open.
        switch (view.getId()){
            case R.id.back_area:
                this.setResult(Activity.RESULT_CANCELED);
                this.finish();
                break;
            case R.id.button_left:
                this.setResult(1);
                this.finish();
                break;
            case R.id.button_right:
                this.setResult(2);
                this.finish();
                break;
            case R.id.footer_banner:
                this.setResult(3);
                this.finish();
                break;
        }
    }

    /**
     * Called when the activity is created.
     * It retrieves the intent and a bundle with data, includes the layout
     * and reads parameters from intent and bundle.
     * @param savedInstanceState The bundle with data
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("BarcodeActivity", "onCreate");
        super.onCreate(savedInstanceState);
        // Get intent and valorize da layout
        Intent intent = this.getIntent();
        // The layout must be set before configureGui and the fragment lookup, because both find
        // their views in it.
        this.setContentView(R.layout.activity_barcode);
        // Configura la gui
        BarcodeGuiModel guiModel = (BarcodeGuiModel) intent.getSerializableExtra("model");
        configureGui(guiModel);
        // Legge l'intent e costruisce il bundle
        ArrayList<String> barcodeTypes = intent.getStringArrayListExtra("barcodeType");
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("barcodeTypes", barcodeTypes);
        // Passa i tipi di barcode al reader
        this.barcodeReader = (BarcodeReader) this.getSupportFragmentManager().findFragmentById(R.id.barcode_scanner);
        this.barcodeReader.setArguments(bundle);
    }

    /**
     * Convert the code (an int) to the text description.
     * Codes not listed here give an empty string.
     * @param type the int code
     * @return the text description of the code
     */
    private String getBarcodeTypeName(int type){
        switch (type){
            case Barcode.CODE_128:
                return "CODE128";
            case Barcode.CODE_39:
                return "CODE39";
            case Barcode.CODE_93:
                return "CODE93";
            case Barcode.CODABAR:
                return "CODABAR";
            case Barcode.DATA_MATRIX:
                return "DATAMATRIX";
            case Barcode.EAN_13:
                return "EAN13";
            case Barcode.EAN_8:
                return "EAN8";
            case Barcode.ITF:
                return "ITF";
            case Barcode.QR_CODE:
                return "QRCODE";
            case Barcode.UPC_A:
                return "UPCA";
            case Barcode.UPC_E:
                return "UPCE";
            case Barcode.PDF417:
                return "PDF417";
            case Barcode.AZTEC:
                return "AZTEC";
            default:
                return "";
        }
    }

}
