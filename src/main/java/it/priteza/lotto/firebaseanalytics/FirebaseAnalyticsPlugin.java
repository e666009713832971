package it.priteza.lotto.firebaseanalytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Cordova bridge that forwards analytics events and user properties from JavaScript to Firebase
 * Analytics.
 */
public class FirebaseAnalyticsPlugin extends CordovaPlugin {

    /**
     * These are static so the static handlers can reach them. execute replaces the callback on
     * every call.
     */
    private static CallbackContext callbackContext;
    private static CordovaInterface cordovaInterface;


    /**
     * @param eventType the plugin arguments carrying the JSON event
     */
    public static void logEvent(JSONArray eventType) {

        // Returns null when the arguments hold no parsable event with a non-empty event_type.
        EventData eventData = EventParser.parse(eventType);

        PluginResult pluginResult;

        if (eventData != null) {

            Bundle firebaseParams = new Bundle();

            Map<String, String> params = eventData.getParams();

            for (String key : params.keySet()) {
                String values = params.get(key);
                firebaseParams.putString(key, values);
            }

            // Every parameter is sent as a string, whatever its original JSON type.
            FirebaseAnalytics.getInstance(cordovaInterface.getContext()).logEvent(eventData.name, firebaseParams);

            pluginResult = new PluginResult(PluginResult.Status.OK, "The log event has been sent to Firebase");

        } else {

            pluginResult = new PluginResult(PluginResult.Status.ERROR, "Unable to parse the incoming event");

        }

        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * @param props properties to set (only 2 entries)
     */
    public static void setUserProperty(JSONArray props) {

        PluginResult pluginResult;

        // Needs at least two arguments, the name at index 0 and the value at index 1; any further
        // arguments are ignored.
        if (props.length() > 1) {


            String name = props.optString(0);
            String value = props.optString(1);


            // An empty name is rejected, but an empty value is still sent.
            if (name.length() == 0) {


                pluginResult = new PluginResult(PluginResult.Status.ERROR, "The property key is not valid or missing");

            } else {


                FirebaseAnalytics.getInstance(cordovaInterface.getContext()).setUserProperty(name, value);

                pluginResult = new PluginResult(PluginResult.Status.OK, "The user property has been sent to Firebase");
            }


        } else {

            pluginResult = new PluginResult(PluginResult.Status.ERROR, "The property (k,v) are not valid or missing");
        }

        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * @param action          the action to perform
     * @param args            the arguments
     * @param callbackContext the callback context
     * @return true if the action has been executed, false otherwise
     */
    @Override
    public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) {

        // This must be set before dispatch, because both handlers reply through this static field.
        FirebaseAnalyticsPlugin.callbackContext = callbackContext;

        switch (action) {

            case "logEvent":
                logEvent(args);
                return true;

            case "setUserProperty":
                setUserProperty(args);
                return true;

            default:
                return false;

        }

    }

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova the context of the main Activity.
     * @param webView the CordovaWebView.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Stored statically so the static handlers can obtain the Context.
        cordovaInterface = cordova;
    }
}
