/*
 * Builds the ScannerGuiModel for each scan call. createModelFromArgs starts from
 * createDefaultModel, which takes the displayed texts from string resources and sets the action
 * messages and banner link. It then applies options from a JSON object in the first Cordova
 * argument. The object may hold the sections header, noCamera, buttonLeft, buttonRight, scanResult
 * and footerBanner; an absent section, an absent key or unparsable input keeps the default.
 */
package it.priteza.lotto.litscanner;

import android.content.Context;
import android.util.Log;

import it.priteza.lotto.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerGuiModelHelper {

    //
    // Factory
    //

    public static ScannerGuiModel createDefaultModel(Context context) {
        // Create model
        ScannerGuiModel model = new ScannerGuiModel();
        // Header
        model.headerTitle = context.getString(R.string.text_recognition_header_title);
        // Texts come from string resources, so unlike the literals in ScannerGuiModel's
        // initialisers they can vary by locale through resource qualifiers.
        model.headerDescr = context.getString(R.string.text_recognition_header_descr);
        model.headerInfo = context.getString(R.string.text_recognition_header_info);
        // NoCamera
        model.fallbackTitle = context.getString(R.string.text_recognition_fallback_title);
        model.fallbackDescr = context.getString(R.string.text_recognition_fallback_descr);
        // Buttons
        model.buttonLeftTitle = context.getString(R.string.text_recognition_button_left_title);
        model.buttonRightTitle = context.getString(R.string.text_recognition_button_right_title);
        // Back
        model.headerActionMessage = "BACK_ACTION";
        // ButtonLeft action
        model.buttonLeftActionMessage = "HOWITWORKS_ACTION";
        // ButtonRight action
        model.buttonRightActionMessage = "ENTERCODE_ACTION";
        // Scan result action
        model.scanResultActionMessage = "SCANRESULT_ACTION";
        // Banner
        model.footerBannerLinkImage = "xxxxxxx-??????";
        model.footerBannerActionMessage = "FOOTERBANNER_ACTION";
        return model;
    }

    /**
     * Example: a first argument of
     * {"header":{"title":"Scan"},"buttonRight":{"actionMessage":"CODE"}} gives headerTitle "Scan"
     * and buttonRightActionMessage "CODE", with every other field at its default. Null or empty
     * args give the plain default model.
     */
    public static ScannerGuiModel createModelFromArgs(Context context, JSONArray args) {
        // Create model
        ScannerGuiModel model = createDefaultModel(context);
        // Apply
        applyJsonOptions(model, args);
        return model;
    }

    //
    // Logic
    //

    private static void applyJsonOptions(ScannerGuiModel model, JSONArray args) {
        // Parse: json parsing
        String content = args != null && args.length() > 0 ?
                args.optString(0):
                null;
        // optString(0) also turns an element that is already a JSON object into its JSON text, so
        // either a string or an object works. A first element that is not JSON, including an empty
        // string, fails to parse below.
        JSONObject config = null;
        if(content != null) {
            try  {
                config = new JSONObject(content);
            }
            catch(JSONException e) {
                // On failure config stays null, so the model keeps all defaults; only a debug log
                // records it.
                Log.d("BarcodeGUIModelHelper", "Unable to parse model");
            }
        }
        // Apply options
        if(config != null) {
            // Header
            JSONObject headerOptions = config.optJSONObject("header");
            // optJSONObject returns null both for a missing key and for a value that is not an
            // object, so "header":"x" is ignored.
            if(headerOptions != null) {
                // Texts
                String titleText = headerOptions.optString("title", null);
                // optString converts non-string values, so a title of 5 becomes "5"; only an
                // absent key gives null and leaves the default.
                if(titleText != null) model.setHeaderTitle(titleText);
                String descrText = headerOptions.optString("description", null);
                if(descrText != null) model.setHeaderDescr(descrText);
                // Action
                String actionMessage = headerOptions.optString("actionMessage", null);
                if(actionMessage != null) model.setHeaderActionMessage(actionMessage);
                // Info
                String infoText = headerOptions.optString("info", null);
                if(infoText != null) model.setHeaderInfo(infoText);

            }
            // No camera
            JSONObject fallbackOptions = config.optJSONObject("noCamera");
            // This section sets only the camera-refused screen's title and description; other keys
            // in it are ignored.
            if(fallbackOptions != null) {
                String titleText = fallbackOptions.optString("title", null);
                if(titleText != null) model.setFallbackTitle(titleText);
                String descrText = fallbackOptions.optString("description", null);
                if(descrText != null) model.setFallbackDescr(descrText);
            }
            // Left button
            JSONObject buttonLeftOptions = config.optJSONObject("buttonLeft");
            if(buttonLeftOptions != null) {
                // Text
                String titleText = buttonLeftOptions.optString("title", null);
                if(titleText != null) model.setButtonLeftTitle(titleText);
                // Action
                String buttonLeftActionMessage = buttonLeftOptions.optString("actionMessage", null);
                if(buttonLeftActionMessage != null) model.setButtonLeftActionMessage(buttonLeftActionMessage);
            }
            // Right button
            JSONObject buttonRightOptions = config.optJSONObject("buttonRight");
            if(buttonRightOptions != null) {
                // Text
                String titleText = buttonRightOptions.optString("title", null);
                if(titleText != null) model.setButtonRightTitle(titleText);
                // Action
                String buttonRightActionMessage = buttonRightOptions.optString("actionMessage", null);
                if(buttonRightActionMessage != null) model.setButtonRightActionMessage(buttonRightActionMessage);
            }
            // Scan result
            JSONObject scanResultOptions = config.optJSONObject("scanResult");
            if(scanResultOptions != null) {
                // Action
                String scanResultActionMessage = scanResultOptions.optString("actionMessage", null);
                // This section can change only the scan result's action message.
                if(scanResultActionMessage != null) model.setScanResultActionMessage(scanResultActionMessage);
            }
            // Footer banner
            JSONObject footerBannerOptions = config.optJSONObject("footerBanner");
            if(footerBannerOptions != null) {
                // Image
                String footerBannerLinkImage = footerBannerOptions.optString("linkImage", null);
                // Any string is stored here; the fallback activity checks whether it is a URL
                // before downloading.
                if(footerBannerLinkImage != null) model.setFooterBannerLinkImage(footerBannerLinkImage);
                // Action
                String footerBannerActionMessage = footerBannerOptions.optString("actionMessage", null);
                if(footerBannerActionMessage != null) model.setFooterBannerActionMessage(footerBannerActionMessage);
            }
        }
    }
}
