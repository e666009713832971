/*
 * Starts the app under Robolectric and drives two Cordova plugins by action name through App.exec,
 * checking the PluginResult each one answers. For InAppMessagingPlugin it reads the non-public
 * fields of the FirebaseInAppMessaging instance by reflection. This confirms that the switch
 * actions set the flags, that the plugin sits in each listener set and that the display is set. It
 * then calls the plugin's listener methods directly and checks what reaches the web view and what
 * arrives on an open "ready" callback. For AppConsentPlugin it checks the form of the advertising
 * id and that a second call gives the same id.
 */
package it.priteza.lotto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplayCallbacks;
import com.google.firebase.inappmessaging.display.FirebaseInAppMessagingDisplay;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;

import it.priteza.lotto.inappmessaging.InAppMessagingPlugin;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In-app messaging and app consent, each called from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingAndConsentTest {

    /**
     * Replaced before each test and passed to every App.exec call, so that each test's plugins run
     * inside a freshly started activity.
     */
    private MainActivity activity;

    @Before
    public void start() {
        activity = App.start().get();
    }

    /**
     * Looks the field up by name on the single FirebaseInAppMessaging instance and bypasses access
     * checks; if the field is renamed, getDeclaredField throws NoSuchFieldException and the test
     * fails.
     */
    private static Object held(String field) throws ReflectiveOperationException {
        Field f = FirebaseInAppMessaging.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(FirebaseInAppMessaging.getInstance());
    }

    /**
     * Runs one action with a boolean argument, requires that the plugin handled it and answered
     * OK, and returns only the answer's text for the caller to compare.
     */
    private String status(String action, boolean value) throws Exception {
        App.Callback callback = App.exec(activity, "InAppMessagingPlugin", action, value);
        assertTrue(callback.handled);
        PluginResult result = callback.await();
        // getStatus gives an int, so the expected status is compared by its ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    @Test
    public void switchesSetTheFlagsAndAnswerInItalian() throws Exception {
        // Each answer is followed by a read of its flag, so a correct message with an unchanged
        // flag still fails.
        assertEquals("InAppMessaging \u00e8 abilitato", status("setInAppMessagingEnabled", true));
        assertEquals(true, held("automaticDataCollectionEnabled"));
        assertEquals("InAppMessaging \u00e8 disabilitato", status("setInAppMessagingEnabled", false));
        assertEquals(false, held("automaticDataCollectionEnabled"));
        assertEquals("InAppMessaging \u00e8 temporaneamente disabilitato", status("setInAppMessagingSuppressed", true));
        assertEquals(true, held("messagesSuppressed"));
        assertEquals("InAppMessaging \u00e8 ripristinato", status("setInAppMessagingSuppressed", false));
        assertEquals(false, held("messagesSuppressed"));

        // A switch answers its own call, also when the next call comes before it is done.
        App.Callback enabled = App.exec(activity, "InAppMessagingPlugin", "setInAppMessagingEnabled", true);
        // "ready" is sent before the pending switch is awaited; the switch must still get its own
        // text, and by the time it does, ready must hold exactly one result.
        App.Callback ready = App.exec(activity, "InAppMessagingPlugin", "ready");
        assertEquals("InAppMessaging \u00e8 abilitato", enabled.await().getStrMessage());
        assertEquals(1, ready.results.size());
    }

    @Test
    public void readyAnswersEmptyAndUnknownActionsAreRefused() throws Exception {
        App.Callback ready = App.exec(activity, "InAppMessagingPlugin", "ready");
        assertTrue(ready.handled);
        assertEquals(PluginResult.Status.OK.ordinal(), ready.await().getStatus());
        // An unknown action must come back unhandled, with handled false, rather than as an error
        // result.
        assertFalse(App.exec(activity, "InAppMessagingPlugin", "unknown").handled);
    }

    @Test
    public void onResumeTheMessagesReachTheWebView() throws Exception {
        InAppMessagingPlugin plugin = App.plugin(activity, "InAppMessagingPlugin");
        // After start, the plugin must be in all four listener sets, and the display must be the
        // display package's single instance.
        for (String listeners : new String[]{"dismissListeners", "clickListeners", "impressionListeners", "displayErrorListeners"}) {
            assertTrue(listeners, ((Collection<?>) held(listeners)).contains(plugin));
        }
        assertSame(FirebaseInAppMessagingDisplay.getInstance(), held("display"));

        Map<String, String> data = new HashMap<>();
        data.put("promo", "A");
        data.put("n", "1");
        String[] sent = new String[1];
        // No page runs here to read the bridge's queue, so the view records what it is sent.
        InAppMessagingPlugin.webView = new CordovaWebViewImpl(null) {
            @Override
            public void sendJavascript(String statement) {
                sent[0] = statement;
            }
        };
        // A click must produce "javascript:InAppMessaging.onInAppMessagingReceived(" followed by
        // the message data as JSON and a closing parenthesis. For data {promo=A, n=1}, the text
        // between them must parse to {"promo":"A","n":"1"}, with both values kept as strings.
        plugin.messageClicked(new InAppMessage(data), new Action());
        String prefix = "javascript:InAppMessaging.onInAppMessagingReceived(";
        assertTrue(sent[0], sent[0].startsWith(prefix) && sent[0].endsWith(")"));
        JSONObject payload = new JSONObject(sent[0].substring(prefix.length(), sent[0].length() - 1));
        assertEquals("A", payload.getString("promo"));
        assertEquals("1", payload.getString("n"));

        // The callback is opened before the error happens. The error is then expected on it as a
        // further result, read with await(1), with ERROR status and "ERROR
        // displayErrorEncountered: " followed by the reason's name.
        App.Callback last = App.exec(activity, "InAppMessagingPlugin", "ready");
        plugin.displayErrorEncountered(new InAppMessage(data), FirebaseInAppMessagingDisplayCallbacks.InAppMessagingErrorReason.IMAGE_FETCH_ERROR);
        PluginResult error = last.await(1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        assertEquals("ERROR displayErrorEncountered: IMAGE_FETCH_ERROR", error.getStrMessage());
    }

    @Test
    public void consentGivesAKeptAdvertisingIdAndState3() throws Exception {
        // getInfo answers with a JSON object: aaid must be lowercase hex in 8-4-4-4-12 groups, and
        // trackingLimited must be false.
        App.Callback first = App.exec(activity, "AppConsentPlugin", "getInfo");
        assertTrue(first.handled);
        JSONObject info = new JSONObject(first.await().getMessage());
        assertTrue(info.getString("aaid").matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertFalse(info.getBoolean("trackingLimited"));
        // A second getInfo must give the same aaid, so the id is kept between calls and not made
        // anew.
        JSONObject again = new JSONObject(App.exec(activity, "AppConsentPlugin", "getInfo").await().getMessage());
        assertEquals(info.getString("aaid"), again.getString("aaid"));

        // requestPermission must answer with the text "3"; only that value is checked.
        App.Callback permission = App.exec(activity, "AppConsentPlugin", "requestPermission");
        assertEquals("3", permission.await().getMessage());
    }
}
