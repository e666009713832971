/*
 * Connects Firebase In-App Messaging to a Cordova web view in both directions. JavaScript calls
 * execute to switch automatic data collection or message suppression, or to signal readiness; the
 * Firebase calls run on Cordova's thread pool and answer later. Firebase calls the listener
 * methods, and a click forwards the message's data into the page as a call to a global JavaScript
 * function. The static webView, set by initialize, is what lets the static sendPayloadToView reach
 * the page. The listeners and the display component are registered only in onResume, so no
 * messaging events reach this class before the activity's first resume.
 */
package it.priteza.lotto.inappmessaging;

import android.util.Log;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingClickListener;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDismissListener;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplay;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplayCallbacks;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplayErrorListener;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingImpressionListener;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge for Firebase In-App Messaging. Callback state is static, so the latest execute
 * call from any plugin instance decides which JavaScript callback receives later messaging
 * errors; each switch answers the call that made it.
 */
public class InAppMessagingPlugin extends CordovaPlugin implements FirebaseInAppMessagingDismissListener, FirebaseInAppMessagingDisplayErrorListener, FirebaseInAppMessagingClickListener, FirebaseInAppMessagingImpressionListener {

    private static final String TAG = "InAppMessagingPlugin";

    /**
     * Global JavaScript function that receives the payload object; it is public and static, so
     * changing it affects every later payload.
     */
    public static String receivedCallbackName = "InAppMessaging.onInAppMessagingReceived";

    /**
     * Null until the first execute call; notifyViewReady and the error path of sendPayloadToView
     * assume an execute call has already set it.
     */
    private static CallbackContext pendingCallback;

    /**
     * Set by initialize; while it is null, sendPayloadToView builds the message but sends nothing
     * and reports no error.
     */
    public static CordovaWebView webView;

    /**
     * Builds a JSON object from the map and runs it in the page as a call to receivedCallbackName.
     * A JSONException from put, such as one for a NaN or infinite number, is sent as an error to
     * the latest execute's callback instead.
     */
    public static void sendPayloadToView(Map<String, Object> data) {

        Log.d(TAG, "sendPayload: ");

        try {
            JSONObject jo = new JSONObject();

            for (String key : data.keySet()) {
                jo.put(key, data.get(key));
                Log.d(TAG, "\tpayload: " + key + " => " + data.get(key));
            }

            // For data {"promo":"x"} and the default name this gives
            // javascript:InAppMessaging.onInAppMessagingReceived({"promo":"x"}).
            String jsonMessage = "javascript:" + receivedCallbackName + "(" + jo.toString() + ")";

            if (null != webView) {
                Log.d(TAG, "\tSent Payload to view: " + jsonMessage);
                webView.sendJavascript(jsonMessage);
            }
        } catch (Exception e) {
            Log.d(TAG, "\tERROR sendPayloadToView: "+e.getMessage());
            PluginResult result = new PluginResult(PluginResult.Status.ERROR,"ERROR to send Payload to View: "+e.getMessage());
            InAppMessagingPlugin.pendingCallback.sendPluginResult(result);
        }
    }


    private void applyEnabled(final boolean newStatus ) {
        // The callback of this call, as a later execute replaces pendingCallback.
        final CallbackContext callback = InAppMessagingPlugin.pendingCallback;
        // Runs off the calling thread so execute can return true at once; the success or error
        // message arrives later through the captured callback.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    FirebaseInAppMessaging.getInstance().setAutomaticDataCollectionEnabled(newStatus);
                    String message = (newStatus)?"InAppMessaging \u00e8 abilitato" : "InAppMessaging \u00e8 disabilitato";

                    callback.success(message);
                } catch (Exception e) {
                    callback.error(e.getMessage());
                }
            }
        });
    }


    /**
     * Same pattern as applyEnabled: the callback is captured before the task starts, so a later
     * execute cannot redirect this call's answer.
     */
    private void applySuppressed(final boolean newStatus ) {
        final CallbackContext callback = InAppMessagingPlugin.pendingCallback;
        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {

                try {
                    // true stops messages from being displayed until a later call passes false;
                    // the reply text only reflects which value was applied.
                    FirebaseInAppMessaging.getInstance().setMessagesSuppressed(newStatus);
                    String message = (newStatus)?"InAppMessaging \u00e8 temporaneamente disabilitato" : "InAppMessaging \u00e8 ripristinato";
                    callback.success(message);
                } catch (Exception e) {
                    callback.error(e.getMessage());
                }
            }
        });
    }


    @Override
    public void messageDismissed(InAppMessage inAppMessage) {
        Log.d(TAG, "messageDismissed: ");
    }

    /**
     * Copies every entry of inAppMessage.getData() into a plain map and forwards it to the web
     * view. The other listener methods here only log, except displayErrorEncountered, which
     * reports an error.
     */
    @Override
    public void messageClicked(InAppMessage inAppMessage, Action action) {
        Log.d(TAG, "messageClicked: ");
        Map<String, Object> data = new HashMap<String, Object>();

        // getData() is called again for each key and values are copied as they are; a null value
        // leaves no key in the JSON sent, because JSONObject.put with null removes the mapping.
        for (String key : inAppMessage.getData().keySet()) {
            Object value = inAppMessage.getData().get(key);
            Log.d(TAG, "\tKey: "+key+" Value: "+value);
            data.put(key, value);
        }

        sendPayloadToView(data);
    }

    @Override
    public void impressionDetected(InAppMessage inAppMessage) {
        Log.d(TAG, "impressionDetected: ");

    }

    @Override
    public void displayErrorEncountered(InAppMessage inAppMessage, FirebaseInAppMessagingDisplayCallbacks.InAppMessagingErrorReason inAppMessagingErrorReason) {
        Log.d(TAG, "displayErrorEncountered: ");


        // The error goes to whichever callback the latest execute stored, not to one tied to this
        // message; before any execute there is none to tell.
        PluginResult result = new PluginResult(PluginResult.Status.ERROR,"ERROR displayErrorEncountered: "+inAppMessagingErrorReason);
        if (InAppMessagingPlugin.pendingCallback != null)
            InAppMessagingPlugin.pendingCallback.sendPluginResult(result);

    }

    /**
     * Executes the request.
     *
     * @param action   The action to execute.
     * @param args     The exec() arguments.
     * @param callback The callback context used when calling back into JavaScript.
     * @return Whether the action was valid.
     */
    @Override
    public boolean execute(final String action, JSONArray args, final CallbackContext callback) throws JSONException {
        // Stored before the action is checked, so even an unknown action replaces the callback
        // that later display errors go to.
        InAppMessagingPlugin.pendingCallback = callback;

        if (action.equals("setInAppMessagingSuppressed")) {
            // getBoolean also accepts the strings "true" and "false". A missing or other value
            // throws JSONException out of execute, after pendingCallback has already been
            // replaced.
            boolean newStatus  = args.getBoolean(0);
            applySuppressed(newStatus);
            return true;
        }
        if(action.equals("setInAppMessagingEnabled")) {
            boolean newStatus  = args.getBoolean(0);
            applyEnabled(newStatus);
            return true;
        }
        if(action.equals("ready")) {
            this.notifyViewReady();
            return true;
        }

        // Returning false makes Cordova report the action as invalid to the caller.
        return false;
    }

    /**
     * Answers with an empty success on whatever callback the latest execute stored; when reached
     * through execute, that is the ready call's own callback.
     */
    public void notifyViewReady() {
        Log.d(TAG, "Cordova view ready");
        InAppMessagingPlugin.pendingCallback.success();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        super.initialize(cordova, webView);
        // A later plugin instance overwrites this, so payloads go to the most recently initialised
        // web view.
        InAppMessagingPlugin.webView = webView;
    }

    @Override
    public void onPause(boolean multitasking) {
        Log.d(TAG, "onPause: ");

        super.onPause(multitasking);
    }

    @Override
    public void onResume(boolean multitasking) {
        Log.d(TAG, "onResume: ");

        super.onResume(multitasking);

        FirebaseInAppMessaging.getInstance().addDismissListener(this);

        FirebaseInAppMessaging.getInstance().addClickListener(this);

        FirebaseInAppMessaging.getInstance().addDisplayErrorListener(this);

        FirebaseInAppMessaging.getInstance().addImpressionListener(this);

        // The fully qualified name picks the concrete display class from the display package,
        // because the imported FirebaseInAppMessagingDisplay is the interface it is assigned to.
        FirebaseInAppMessagingDisplay display = com.google.firebase.inappmessaging.display.FirebaseInAppMessagingDisplay.getInstance();

        FirebaseInAppMessaging.getInstance().setMessageDisplayComponent(display);
    }
}
