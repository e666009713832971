/*
 * Cordova plugin that lets JavaScript switch Firebase Analytics and Crashlytics collection on or
 * off. Each action runs on Cordova's thread pool and reports either success or the exception's
 * message to the caller's callback. The analytics instance is fetched in the background at
 * initialization and shared with later calls through a volatile field.
 */
package it.priteza.lotto.tracking;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class exposes methods in Cordova that can be called from JavaScript.
 */
public class AppTrackingPlugin extends CordovaPlugin {

    /**
     * Volatile so a value written by the initialization task is seen by calls running on other
     * pool threads.
     */
    private volatile FirebaseAnalytics analytics;

    private void setAnalyticsTrackingEnabled(final CallbackContext callbackContext, final boolean enabled) {

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // analytics is assigned by a pool task started in pluginInitialize; a call that
                    // runs before that task gets the same instance here.
                    if (analytics == null)
                        analytics = FirebaseAnalytics.getInstance(cordova.getActivity().getApplicationContext());
                    analytics.setAnalyticsCollectionEnabled(enabled);
                    callbackContext.success();
                } catch(Exception e) {
                    // A failure is recorded in Crashlytics as a log line and also sent to
                    // JavaScript as the error message.
                    FirebaseCrashlytics.getInstance().log(e.getMessage());
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    private void setCrashlyticsTrackingEnabled(final CallbackContext callbackContext, final boolean enabled) {

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
                    callbackContext.success();
                } catch(Exception e) {
                    FirebaseCrashlytics.getInstance().log(e.getMessage());
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    @Override
    public boolean execute(
            String action,
            JSONArray args,
            final CallbackContext callbackContext)
            throws JSONException {

        Log.d("AppTrackingPlugin", "execute: ");
        if (action.equals("setAnalyticsTrackingEnabled")) {
            // args.getBoolean(0) throws JSONException when the first argument is missing or is
            // neither a boolean nor a "true"/"false" string, and Cordova then reports that error
            // instead of running the action.
            setAnalyticsTrackingEnabled(callbackContext, args.getBoolean(0));
            return true;
        } else if (action.equals("setCrashlyticsTrackingEnabled")) {
            setCrashlyticsTrackingEnabled(callbackContext, args.getBoolean(0));
            return true;
        }

        return false;
    }

    @Override
    protected void pluginInitialize() {

        // The application context is taken on the calling thread and captured by the task, so the
        // background thread does not touch the activity itself.
        final Context appContext = cordova.getActivity().getApplicationContext();


        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                Log.d("AppTrackingPlugin", "Starting Firebase plugin");

                analytics = FirebaseAnalytics.getInstance(appContext);
            }
        });
    }
}
