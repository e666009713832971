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

import it.priteza.lotto.R;
import it.priteza.lotto.barcode.utils.ImageDownloadTask;

/**
 * Screen without a scanner, with the same result codes as the scan screen: RESULT_CANCELED for
 * back, 1 for the left button, 2 for the right, 3 for the banner. It never returns 4.
 */
public class FallbackActivity extends AppCompatActivity implements View.OnClickListener {

    String packageName = "it.priteza.lotto.barcode";

    /**
     * It configures the layout with data received from the intent.
     * @param guiModel The model with the layout data
     */
    protected void configureGui(BarcodeGuiModel guiModel) {
        Log.d("FallbackActivity", "configureGUI");
        // Get reference
        TextView headerTitle = findViewById(R.id.header_title);
        TextView headerDescr = findViewById(R.id.header_descr);
        TextView headerInfo = findViewById(R.id.header_info);
        TextView fallbackTitle = findViewById(R.id.fallback_title);
        TextView fallbackDescr = findViewById(R.id.fallback_descr);
        View backArea = findViewById(R.id.back_area);
        TextView buttonLeft = findViewById(R.id.button_left);
        Button buttonRight = findViewById(R.id.button_right);
        ImageView footerBanner = findViewById(R.id.footer_banner);
        // Disabled like the scan screen's banner, so its click listener has no effect until the
        // view is enabled.
        footerBanner.setEnabled(false);
        // Set view content
        if(guiModel.getHeaderTitle() != null)
            headerTitle.setText(guiModel.getHeaderTitle());
        if(guiModel.getHeaderDescr() != null)
            headerDescr.setText(guiModel.getHeaderDescr());
        if(guiModel.getHeaderInfo() != null)
            headerInfo.setText(guiModel.getHeaderInfo());
        if(guiModel.getFallbackTitle() != null)
            fallbackTitle.setText(guiModel.getFallbackTitle());
        if(guiModel.getFallbackDescr() != null)
            fallbackDescr.setText(guiModel.getFallbackDescr());
        if(guiModel.getButtonLeftTitle() != null) {
            SpannableString buttonLeftTitle = new SpannableString(guiModel.getButtonLeftTitle());
            buttonLeftTitle.setSpan(new UnderlineSpan(), 0, buttonLeftTitle.length(), 0);
            buttonLeft.setText(buttonLeftTitle);
        }
        // The hidden flags for the buttons are not applied here, so both keep the visibility set
        // in the layout.
        if(guiModel.getButtonRightTitle() != null)
            buttonRight.setText(guiModel.getButtonRightTitle());
        // Load image banner from internet
        final String url = guiModel.footerBannerLinkImage;
        // The image is fetched only for a non-null, valid URL; an invalid one leaves the layout's
        // image.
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
     * Called when the phisical android back button is pressed.
     */
    @Override
    public void onBackPressed() {
        Log.d("FallbackActivity", "onBackPressed");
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
        Log.d("FallbackActivity", "onClick");
        // Any other clicked view leaves the activity open and sets no result.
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
     * It retrieves the intent, includes the layout
     * and reads the model from the intent.
     * @param savedInstanceState The bundle with data
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("FallbackActivity", "onCreate");
        super.onCreate(savedInstanceState);
        // Get intent and valorize da layout
        Intent intent = this.getIntent();
        // The layout must be in place before configureGui, which looks up every view in it.
        this.setContentView(R.layout.activity_fallback);
        // Configura la gui
        BarcodeGuiModel guiModel = (BarcodeGuiModel) intent.getSerializableExtra("model");
        this.configureGui(guiModel);
    }
}
