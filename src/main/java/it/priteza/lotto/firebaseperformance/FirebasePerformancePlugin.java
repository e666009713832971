/*
 * Exposes Firebase Performance traces to Cordova JavaScript through five actions. execute reads
 * the arguments on the calling thread and hands each action to the Cordova thread pool, which
 * answers through the callback. Open traces live in a map keyed by name: startTrace and
 * putAttribute create and store a trace when none exists, incrementMetric needs one to exist
 * already, and stopTrace stops it and drops it from the map. A name can therefore be reused after
 * stopping, which yields a new Trace object.
 */
package it.priteza.lotto.firebaseperformance;

import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FirebasePerformancePlugin extends CordovaPlugin {

    private FirebasePerformance performance;
    /**
     * Holds each trace from creation until stopTrace; shared by every worker task of this plugin
     * instance.
     */
    private HashMap<String, Trace> traces = new HashMap<>();


    private void incrementMetric(final CallbackContext callbackContext, final String traceName, final String counterName, final long value) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Trace tr = null;

                    if (traces.containsKey(traceName)) {
                        tr = traces.get(traceName);
                    }

                    // Metrics can only be added between trace creation and stopTrace; an unknown
                    // name reports an error instead of creating a trace.
                    if (tr != null) {

                        tr.incrementMetric(counterName, value);
                        callbackContext.success();

                    } else {
                        callbackContext.error("Trace not found");
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.error(ex.getMessage());
                }
            }
        });
    }

    private void putAttribute(final CallbackContext callbackContext, final String traceName, final String attributeName, final String attributeValue) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Trace tr = null;

                    if (traces.containsKey(traceName)) {
                        tr = traces.get(traceName);
                    }

                    // Creating without starting lets attributes be attached before startTrace,
                    // which then reuses this same Trace.
                    if (tr == null) {
                        tr = FirebasePerformance.getInstance().newTrace(traceName);
                        traces.put(traceName, tr);
                    }

                    tr.putAttribute(attributeName, attributeValue);
                    callbackContext.success();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.error(ex.getMessage());
                }
            }
        });
    }

    private void setCollectionEnabled(final CallbackContext callbackContext, final boolean isEnabled) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The setting applies to the whole Firebase Performance instance, not to any
                    // trace in the map.
                    FirebasePerformance.getInstance().setPerformanceCollectionEnabled(isEnabled);
                    // The success message is a fixed status string chosen by the flag.
                    String status = (isEnabled) ? "Firebase Performance è abilitato" : "Firebase Performance è disabilitato";
                    callbackContext.success(status);

                } catch (Exception ex) {
                    callbackContext.error(ex.getMessage());
                }
            }
        });
    }

    private void startTrace(final CallbackContext callbackContext, final String traceName) {

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Trace tr = null;

                    if (traces.containsKey(traceName)) {
                        tr = traces.get(traceName);
                    }

                    // A trace already created by putAttribute is reused here, so its attributes
                    // carry over into the started trace.
                    if (tr == null) {
                        tr = FirebasePerformance.getInstance().newTrace(traceName);
                        traces.put(traceName, tr);
                    }

                    tr.start();
                    callbackContext.success();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.error(ex.getMessage());
                }
            }
        });
    }

    private void stopTrace(final CallbackContext callbackContext, final String traceName) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Trace tr = null;

                    if (traces.containsKey(traceName)) {
                        tr = traces.get(traceName);
                    }

                    if (tr != null) {

                        tr.stop();
                        // Removing after stop frees the name, so a later startTrace with it
                        // creates a new Trace.
                        traces.remove(traceName);
                        callbackContext.success();

                    } else {
                        // Stopping an unknown or already stopped name reports an error.
                        callbackContext.error("Trace not found");
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.error(ex.getMessage());
                }
            }
        });
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if ("setFirebasePerformanceCollectionEnabled".equals(action)) {
            boolean enabled = args.getBoolean(0);
            setCollectionEnabled(callbackContext, enabled);
            return true;
        }

        if ("startTrace".equals(action)) {
            String traceName = args.getString(0);
            startTrace(callbackContext, traceName);
            return true;
        }

        if ("stopTrace".equals(action)) {
            String traceName = args.getString(0);
            stopTrace(callbackContext, traceName);
            return true;
        }

        if ("incrementMetric".equals(action)) {
            String traceName = args.getString(0);
            String counterName = args.getString(1);
            // For example, the arguments checkout, items, 3 add 3 to the items metric of the open
            // checkout trace.
            long value = args.getLong(2);
            incrementMetric(callbackContext, traceName, counterName, value);
            return true;
        }

        if ("putAttribute".equals(action)) {
            String traceName = args.getString(0);
            String attributeName = args.getString(1);
            String attributeValue = args.getString(2);
            putAttribute(callbackContext, traceName, attributeName, attributeValue);
            return true;
        }

        // Returning false tells Cordova the action is not handled here.
        return false;
    }

    @Override
    protected void pluginInitialize() {
        Log.d("LottoFirebasePerformancePlugin", "Starting Lotto Firebase Performance plugin");
        this.performance = FirebasePerformance.getInstance();
    }
}
