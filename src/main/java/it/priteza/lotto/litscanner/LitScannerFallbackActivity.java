/*
 * Shows the screen that LitScannerPlugin opens when camera permission is refused. It reads a
 * ScannerGuiModel from the launching intent, fills texts from the model's non-null fields, and
 * starts a banner download when the model's link is a valid URL. It finishes with a result code
 * that names the control tapped: RESULT_CANCELED for system back or the back area, 1 for the left
 * button, 2 for the right button and 3 for the footer banner. LitScannerPlugin.onActivityResult
 * turns these codes back into the model's action messages.
 */
package it.priteza.lotto.litscanner;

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

public class LitScannerFallbackActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "LitScannerFallbackActivity";

    /**
     * Must equal LitScannerPlugin.GUI_MODEL_KEY, the key under which the plugin puts the model.
     */
    private static final String GUI_MODEL_KEY = "model";

    //
    // Cycle
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The layout is set before configureGui because its findViewById lookups need the inflated
        // views.
        setContentView(R.layout.activity_lit_fallback);
        // configureGui dereferences the model, so the launching intent must carry a model under
        // this key.
        ScannerGuiModel model = (ScannerGuiModel)intent.getSerializableExtra(GUI_MODEL_KEY);
        configureGui(model);
    }

    //
    // Configure GUI
    //

    protected void configureGui(ScannerGuiModel model) {
        Log.d(TAG, "configureGUI");
        TextView headerTitleTextView = findViewById(R.id.header_title);
        TextView headerDescrTextView = findViewById(R.id.header_descr);
        TextView headerInfoTextView = findViewById(R.id.header_info);
        TextView fallbackTitleTextView = findViewById(R.id.fallback_title);
        TextView fallbackDescrTextView = findViewById(R.id.fallback_descr);
        View backAreaView = findViewById(R.id.back_area);
        TextView buttonLeftTextView = findViewById(R.id.button_left);
        Button buttonRightTextBtn = findViewById(R.id.button_right);
        ImageView footerBannerImageView = findViewById(R.id.footer_banner);

        // A disabled view does not fire its click listener, so the banner result (3) comes only if
        // the banner is enabled when tapped; nothing in this class enables it.
        footerBannerImageView.setEnabled(false);

        // Text
        if(null != model.getHeaderTitle()) headerTitleTextView.setText(model.getHeaderTitle());
        // As with the header title above, a null field leaves the text set by the layout in place.
        if(null != model.getHeaderDescr()) headerDescrTextView.setText(model.getHeaderDescr());
        if(null != model.getHeaderInfo()) headerInfoTextView.setText(model.getHeaderInfo());
        if(null != model.getFallbackTitle()) fallbackTitleTextView.setText(model.getFallbackTitle());
        if(null != model.getFallbackDescr()) fallbackDescrTextView.setText(model.getFallbackDescr());
        if(null != model.getButtonLeftTitle()) {
            // The underline covers the whole title, from index 0 to its length.
            SpannableString content = new SpannableString(model.getButtonLeftTitle());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            buttonLeftTextView.setText(content);
        }
        if(null != model.getButtonRightTitle()) buttonRightTextBtn.setText(model.getButtonRightTitle());

        // Images
        String bannerLinkFooter = model.footerBannerLinkImage;
        // A null link, or one that URLUtil does not accept, starts no download.
        if (null != bannerLinkFooter && URLUtil.isValidUrl(bannerLinkFooter)) {
            ImageDownloadTask imageLoaderFooter = new ImageDownloadTask(footerBannerImageView);
            imageLoaderFooter.execute(bannerLinkFooter);
        }

        // All four views share this activity as their listener; onClick tells them apart by view
        // id.
        backAreaView.setOnClickListener(this);
        buttonLeftTextView.setOnClickListener(this);
        buttonRightTextBtn.setOnClickListener(this);
        footerBannerImageView.setOnClickListener(this);
    }

    //
    // Actions
    //

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // RESULT_CANCELED is also what the caller gets when an activity ends without setting a
        // result, so system back and the back area both map to the header action.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");
        // The codes set here must match the cases in LitScannerPlugin.onActivityResult; a view
        // with any other id leaves the activity open.
        switch(v.getId()) {
            case R.id.back_area:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.button_left:
                setResult(1);
                finish();
                break;
            case R.id.button_right:
                setResult(2);
                finish();
                break;
            case R.id.footer_banner:
                setResult(3);
                finish();
                break;
        }
    }

}
