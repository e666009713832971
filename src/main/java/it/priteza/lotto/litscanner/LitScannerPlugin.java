/*
 * Implements a "scan" action for Cordova. execute builds a ScannerGuiModel from the call's
 * arguments, startScan stores the callback, and the camera permission decides the next screen:
 * TextRecognitionActivity when granted, LitScannerFallbackActivity when refused. Both screens
 * return their result to onActivityResult, which maps the result code to one of the model's action
 * messages and answers the stored callback with that message and an optional scanned value. The
 * model is saved into and restored from Cordova's instance state, so a recreated activity can
 * still answer the original call.
 */
package it.priteza.lotto.litscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import it.priteza.lotto.litscanner.textdetector.TextRecognitionActivity;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class LitScannerPlugin extends CordovaPlugin {

    private static final String TAG = "LitScannerPlugin";

    /**
     * Extra key shared with the activities, which read the model from the intent under it.
     */
    public static final String GUI_MODEL_KEY = "model";
    private static final String SCAN_METHOD = "scan";
    private static final String INSTANCE_STATE_MODEL_KEY = "INSTANCE_STATE_MODEL_KEY";
    /**
     * Request codes are passed to Cordova, but onActivityResult does not check them; results are
     * told apart only by result code.
     */
    private static final int SCANNER_REQ_CODE = 0;
    private static final int PERMISSION_CODE = 123;
    private static final int FALLBACK_REQ_CODE = 125;

    //
    // Management
    //

    private static CallbackContext scanCallback;
    private Context context;
    /**
     * Rebuilt on every execute call, before the action is checked.
     */
    private ScannerGuiModel model;

    private ArrayList<String> resultHistory = new ArrayList<String>();

    //
    // Cycle
    //

    @Override
    protected void pluginInitialize() {}

    //
    // Launcher
    //

    /*****************
     * TEXT RECOGNITION *
     */
    private void launchTextRecognition() {
        Log.d(TAG, "runCodeScanner");
        context = cordova.getContext();

        //Custom activity
        Intent intent = new Intent(context, TextRecognitionActivity.class);
        intent.putExtra(LitScannerPlugin.GUI_MODEL_KEY, model);
        // Passing this plugin routes the activity's result to its onActivityResult.
        cordova.startActivityForResult(this, intent, LitScannerPlugin.SCANNER_REQ_CODE);

    }

    /*****************
     * SCANNER       *
     */
    private void runScanWithPermission() {
        Log.d(TAG, "runCodeScannerWrapper");

        // If the permission is already granted the scan starts at once; otherwise the answer comes
        // back through onRequestPermissionResult with PERMISSION_CODE.
        if(!cordova.hasPermission(Manifest.permission.CAMERA))
            cordova.requestPermissions(this, PERMISSION_CODE, new String[]{Manifest.permission.CAMERA});
        else
            launchTextRecognition();
    }

    //
    // Actions
    //

    private synchronized void startScan(final CallbackContext callbackContext) {
        Log.d(TAG, "scan");
        // Static, so a new scan replaces the callback of any earlier call still waiting for a
        // result.
        scanCallback = callbackContext;
        this.runScanWithPermission();
    }

    /**
     * Sends [actionMessage, value] with status OK or ERROR; for example, the right button with
     * default options gives ["ENTERCODE_ACTION", null] with OK. scanCallback must have been set by
     * startScan or by a state restore.
     */
    public static void sendCallback(String actionMessage, String value, boolean success) {
        Log.d(TAG, "sendCallback");

        PluginResult.Status status = success ?
                PluginResult.Status.OK :
                PluginResult.Status.ERROR;

        JSONArray response = new JSONArray();
        response.put(actionMessage);
        response.put(value);
        PluginResult result = new PluginResult(status, response);
        scanCallback.sendPluginResult(result);
        Log.d(TAG, "callback sent");
    }

    //
    // Fallbacks
    //

    private void showFallbackScreen() {
        Log.d(TAG, "showFallbackScreen");
        context = cordova.getContext();
        //Custom activity
        Intent intent = new Intent(context, LitScannerFallbackActivity.class);
        intent.putExtra(GUI_MODEL_KEY, model);
        cordova.startActivityForResult(this, intent, FALLBACK_REQ_CODE);

    }

    //
    // Intent
    //

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "execute");

        model = ScannerGuiModelHelper.createModelFromArgs(cordova.getContext(), args);

        // Only "scan" is handled; any other action returns false, but the model above has already
        // been replaced.
        if (action.equals(SCAN_METHOD)) {
            this.startScan(callbackContext);
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult");
        // Based on button
        switch(resultCode) {
            case Activity.RESULT_CANCELED:
                sendCallback( model.getHeaderActionMessage(), null, true);
                break;
            case 1:
                sendCallback( model.getButtonLeftActionMessage(), null,true);
                break;
            case 2:
                sendCallback( model.getButtonRightActionMessage(), null,true);
                break;
            case 3:
                sendCallback( model.getFooterBannerActionMessage(), null,true);
                break;
            case 4:
                // Code 4 is read as a scan, with the code in a "SCAN_RESULT" string extra; without
                // that extra the call fails with "NO_VALUE".
                String scannedCode = intent.getStringExtra("SCAN_RESULT");
                if(null != scannedCode)
                    sendCallback( model.getScanResultActionMessage(), scannedCode,true);
                else
                    sendCallback( "NO_VALUE", null,false);
                break;

            default:
                // Any other result code answers with ["NO_VALUE", null] and ERROR status.
                sendCallback( "NO_VALUE", null,false);
                break;
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        Log.d(TAG, "onRequestPermissionResult");
        // Only PERMISSION_CODE is handled; grantResults[0] is the camera, the only permission
        // requested.
        switch(requestCode) {
            case PERMISSION_CODE:
                // A refusal shows the fallback screen instead of failing the call.
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.launchTextRecognition();
                else
                    this.showFallbackScreen();
                break;
        }
    }

    //
    // Instance state
    //

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        Log.d(TAG, "onRestoreStateForActivityResult");
        // Cordova calls this when the activity was recreated while a scan screen was open. The
        // model comes from the bundle made by onSaveInstanceState and the callback from Cordova,
        // so onActivityResult can still answer.
        model = (ScannerGuiModel)state.getSerializable(INSTANCE_STATE_MODEL_KEY);
        scanCallback = callbackContext;
    }

    @Override
    public Bundle onSaveInstanceState() {
        Log.d(TAG, "onSaveInstanceState");
        Bundle bundle = new Bundle();
        // Only the model is saved; Cordova supplies the callback again on restore.
        bundle.putSerializable(INSTANCE_STATE_MODEL_KEY, model);
        return bundle;
    }
}
