/*
 * Each test starts the app and calls one Firebase plug-in through App.exec, checking the status
 * and message of its first result. call also asserts that the plug-in recognised the action, so a
 * misspelt action fails at once instead of timing out in await. Trace calls rely on the same
 * FirebasePerformancePlugin instance keeping traces by name between calls.
 */
package it.priteza.lotto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Analytics events, tracking switches and performance traces, each called from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebasePluginsTest {

    /**
     * Ordinals, because PluginResult.getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private MainActivity activity;

    @Before
    public void start() {
        activity = App.start().get();
    }

    private PluginResult call(String feature, String action, Object... args) throws Exception {
        App.Callback callback = App.exec(activity, feature, action, args);
        assertTrue(callback.handled);
        return callback.await();
    }

    private static void assertResult(int status, String message, PluginResult result) {
        // The message is compared first, so a failure shows the plug-in's text before the status.
        assertEquals(message, result.getStrMessage());
        assertEquals(status, result.getStatus());
    }

    @Test
    public void logEventSendsAParsedEventAndRejectsTheRest() throws Exception {
        assertResult(OK, "The log event has been sent to Firebase", call("FirebaseAnalyticsPlugin", "logEvent",
                "{\"event_type\":\"screen_view\",\"event_data\":{\"screen_name\":\"Home\",\"n\":3}}"));
        assertResult(OK, "The log event has been sent to Firebase", call("FirebaseAnalyticsPlugin", "logEvent", "{\"event_type\":\"app_open\"}"));
        // Both a missing event_type and text that is not JSON give the same parse error.
        assertResult(ERROR, "Unable to parse the incoming event", call("FirebaseAnalyticsPlugin", "logEvent", "{\"event_data\":{}}"));
        assertResult(ERROR, "Unable to parse the incoming event", call("FirebaseAnalyticsPlugin", "logEvent", "not json"));
    }

    @Test
    public void setUserPropertyNeedsANameAndAValue() throws Exception {
        assertResult(OK, "The user property has been sent to Firebase", call("FirebaseAnalyticsPlugin", "setUserProperty", "tier", "gold"));
        // An empty key and a missing value give different messages.
        assertResult(ERROR, "The property key is not valid or missing", call("FirebaseAnalyticsPlugin", "setUserProperty", "", "x"));
        assertResult(ERROR, "The property (k,v) are not valid or missing", call("FirebaseAnalyticsPlugin", "setUserProperty", "only"));
        // An unknown action makes execute return false, and no result is awaited.
        assertFalse(App.exec(activity, "FirebaseAnalyticsPlugin", "unknown").handled);
    }

    @Test
    public void trackingSwitchesSucceed() throws Exception {
        assertEquals(OK, call("AppTrackingPlugin", "setAnalyticsTrackingEnabled", false).getStatus());
        assertEquals(OK, call("AppTrackingPlugin", "setCrashlyticsTrackingEnabled", true).getStatus());
    }

    @Test
    public void tracesAreKeptByNameUntilStopped() throws Exception {
        String feature = "FirebasePerformancePlugin";
        // An attribute for "load" is accepted before that trace is started.
        assertEquals(OK, call(feature, "putAttribute", "load", "screen", "home").getStatus());
        assertEquals(OK, call(feature, "startTrace", "load").getStatus());
        assertEquals(OK, call(feature, "incrementMetric", "load", "hits", 2).getStatus());
        assertEquals(OK, call(feature, "stopTrace", "load").getStatus());
        // A stopped trace is no longer found by name. Stopping it again, or adding to a trace that
        // was never started, gives "Trace not found".
        assertResult(ERROR, "Trace not found", call(feature, "stopTrace", "load"));
        assertResult(ERROR, "Trace not found", call(feature, "incrementMetric", "other", "hits", 1));
        // The success message is checked word for word, in Italian.
        assertResult(OK, "Firebase Performance è abilitato", call(feature, "setFirebasePerformanceCollectionEnabled", true));
    }
}
