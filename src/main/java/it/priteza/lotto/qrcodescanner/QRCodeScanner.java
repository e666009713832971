/*
 * Cordova plugin that runs a barcode scan: execute builds a GUI model from the JavaScript
 * arguments and stores the callback, then the camera permission is checked or requested. A granted
 * permission opens the scanning activity and a denied one opens a fallback activity; both return
 * through onActivityResult, which maps the result code to one of the model's action messages and
 * answers the stored callback. The model and callback are saved and restored around activity
 * recreation.
 */
package it.priteza.lotto.qrcodescanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import it.priteza.lotto.barcode.BarcodeActivity;
import it.priteza.lotto.barcode.FallbackActivity;
import it.priteza.lotto.barcode.BarcodeGuiModel;
import it.priteza.lotto.barcode.BarcodeGuiModelHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class QRCodeScanner extends CordovaPlugin {

    private final static String TAG = "QRCodeScanner";

    /**
     * Formats offered to the scanning activity; the same list is passed on every scan.
     */
    protected final static ArrayList<String> barcodeTypes = new ArrayList<String>(Arrays.asList("PDF_417", "QR_CODE", "CODE_128", "ITF"));

    private Context context;

    private BarcodeGuiModel scanModel;

    private ArrayList<String> selectedTypes = new ArrayList<String>();

    /**
     * Static because sendCallback is static; each startScan overwrites it, so a result goes to the
     * most recent scan's callback.
     */
    private static CallbackContext pendingCallback;

    private void startBarcodeActivity() {
        Log.d(TAG, "runCodeScanner");
        context = cordova.getContext();
        final Intent intentScan = new Intent(context, BarcodeActivity.class);
        intentScan.putExtra("model", scanModel);
        intentScan.putStringArrayListExtra("barcodeType", barcodeTypes);
        // Request code 121 is not checked on return; onActivityResult branches on the result code
        // alone.
        cordova.startActivityForResult(this, intentScan, 121);
    }

    private void checkCameraPermission() {
        Log.d(TAG, "runCodeScannerWrapper");
        if(!cordova.hasPermission(android.Manifest.permission.CAMERA)) {
            cordova.requestPermissions(this, 123,
                    new String[]{android.Manifest.permission.CAMERA});
        }
        else {
            startBarcodeActivity();
        }
    }

    private synchronized void startScan(final CallbackContext callbackContext) {
        Log.d(TAG, "scan");
        pendingCallback = callbackContext;
        checkCameraPermission();
    }

    public static void sendCallback(String actionMessage, String scanResultFormat, String scanResult, boolean success) {
        Log.d(TAG, "sendCallback");
        // The result array is [action message, format, value], with nulls for format and value
        // when nothing was scanned.
        PluginResult.Status ack = success ? PluginResult.Status.OK : PluginResult.Status.ERROR;
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(actionMessage);
        jsonArray.put(scanResultFormat);
        jsonArray.put(scanResult);
        PluginResult pr = new PluginResult(ack, jsonArray);
        // Requires a callback stored by startScan or onRestoreStateForActivityResult.
        pendingCallback.sendPluginResult(pr);
        Log.d(TAG, "callback sent");
    }
    private void startFallbackActivity() {
        Log.d(TAG, "showFallbackScreen");
        context = cordova.getContext();
        final Intent fallbackIntent = new Intent(context, FallbackActivity.class);
        fallbackIntent.putExtra("model", scanModel);
        cordova.startActivityForResult(this, fallbackIntent, 125);
    }

    @Override
    protected void pluginInitialize() { }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "execute");
        // The model is rebuilt on every call before the action is checked, so even an unknown
        // action replaces it.
        scanModel = BarcodeGuiModelHelper.createModelFromJson(cordova.getContext(), args);
        if (action.equals("scan")) {
            startScan(callbackContext);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult");
        // Results from both the scanner (121) and fallback (125) activities land here; codes 1 to
        // 3 pick the left button, right button and footer banner messages, and a cancelled
        // activity sends the header message, all reported as success.
        switch (resultCode){
            case Activity.RESULT_CANCELED:
                sendCallback(scanModel.getHeaderActionMessage(), null, null, true);
                break;
            case 1:
                sendCallback(scanModel.getButtonLeftActionMessage(), null, null, true);
                break;
            case 2:
                sendCallback(scanModel.getButtonRightActionMessage(), null, null, true);
                break;
            case 3:
                sendCallback(scanModel.getFooterBannerActionMessage(), null, null, true);
                break;
            case 4:
                // Code 4 reads the scan from the returned intent, which must be non-null here; a
                // missing format or value is reported as an error with NO_VALUE.
                final String scanResultFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
                final String scanResult = intent.getStringExtra("SCAN_RESULT");
                if(scanResultFormat != null && scanResult != null)
                    sendCallback(scanModel.getScanResultActionMessage(), scanResultFormat, scanResult, true);
                else
                    sendCallback("NO_VALUE", null, null, false);
                break;
            default:
                sendCallback("NO_VALUE", null, null, false);
                break;
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {
            Log.d(TAG, "onRequestPermissionResult");
        switch (requestCode) {
            case 123:
                // An empty grantResults, which Android gives when the request is interrupted,
                // counts as a denial and opens the fallback screen.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startBarcodeActivity();
                } else {
                    startFallbackActivity();
                }
                break;
        }
    }
    // handle suspend/resume
    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        Log.d(TAG, "onRestoreStateForActivityResult");
        // Restores what onSaveInstanceState stored, so a result arriving after the activity was
        // recreated still has a model and a callback.
        scanModel = (BarcodeGuiModel) state.getSerializable("INSTANCE_STATE_MODEL_KEY");
        pendingCallback = callbackContext;
    }

    @Override
    public Bundle onSaveInstanceState() {
        Log.d(TAG, "onSaveInstanceState");
        Bundle state = new Bundle();
        state.putSerializable("INSTANCE_STATE_MODEL_KEY", scanModel);
        return state;
    }

}
