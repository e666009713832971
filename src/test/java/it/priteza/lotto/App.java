package it.priteza.lotto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.mlkit.common.internal.MlKitInitProvider;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import keystore.AndroidKeyStoreProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric as the device would (its key store, its content providers,
 * then MainActivity), and calls plug-ins as the JavaScript bridge does.
 */
public final class App {

    /** The providers start once a process, as on the device; Robolectric keeps the process between tests. */
    private static boolean providersStarted;

    private App() {
    }

    public static ActivityController<MainActivity> start() {
        Security.addProvider(new AndroidKeyStoreProvider());
        if (!providersStarted) {
            Robolectric.setupContentProvider(MlKitInitProvider.class, "it.priteza.lotto.mlkitinitprovider");
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "it.priteza.lotto.firebaseinitprovider");
            providersStarted = true;
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static CordovaWebView webView(CordovaActivity activity) {
        try {
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends CordovaPlugin> T plugin(CordovaActivity activity, String feature) {
        return (T) webView(activity).getPluginManager().getPlugin(feature);
    }

    /** Calls an action as cordova.exec does and returns the callback that records its results. */
    public static Callback exec(CordovaActivity activity, String feature, String action, Object... args) throws Exception {
        Callback callback = new Callback(webView(activity));
        callback.handled = plugin(activity, feature).execute(action, new JSONArray(args), callback);
        return callback;
    }

    /** Hands the result of a finished screen back to MainActivity, as Android does. */
    public static void returnResult(MainActivity main, Intent started, Activity finished) {
        shadowOf(main).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Runs what is posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static final class Callback extends CallbackContext {

        public boolean handled;
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Callback(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        /** Waits for the next result that the plug-in's threads send, running the main thread meanwhile. */
        public PluginResult await(int index) throws InterruptedException {
            for (int i = 0; i < 1000 && results.size() <= index; i++) {
                idle();
                Thread.sleep(10);
            }
            if (results.size() <= index) {
                throw new AssertionError("no result " + index);
            }
            return results.get(index);
        }

        public PluginResult await() throws InterruptedException {
            return await(0);
        }
    }
}
