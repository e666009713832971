package it.priteza.lotto.appconsent;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge for the "getInfo" and "requestPermission" actions; any other action name makes
 * execute return false.
 */
public class AppConsentPlugin extends CordovaPlugin {

    /**
     * Any failure from the advertising ID lookup propagates to execute, which catches it and
     * sends its message to the callback as an error.
     */
    protected void getAdvertisingInfo(CallbackContext callbackContext) throws Exception {
        AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.cordova.getActivity().getApplicationContext());
        JSONObject params = new JSONObject();
        params.put("aaid", advertisingInfo.getId());
        params.put("trackingLimited", advertisingInfo.isLimitAdTrackingEnabled());
        callbackContext.success(params);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d("AppConsentPlugin", "execute: ");
        boolean result = false;
        // An exception from getInfo is printed and sent to the callback as an error; one from
        // requestPermission is only printed and turns the return value into false.
        if (action.equals("getInfo")) {
            try {
                getAdvertisingInfo(callbackContext);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
                result = true;
            }
        } else if (action.equals("requestPermission")) {
            try {
                sendPermissionResult(callbackContext);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;

    }

    protected void sendPermissionResult(CallbackContext callbackContext) {
        // Risponde sempre con lo stato fisso 3
        callbackContext.success(3);
    }

    @Override
    protected void pluginInitialize() {
        Log.d("AppConsentPlugin", "pluginInitialize: ");
    }
}
