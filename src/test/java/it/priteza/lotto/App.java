package it.priteza.lotto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.mlkit.common.internal.MlKitInitProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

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

    /** Calls a scanner's "scan", with the camera permission granted beforehand or not. */
    public static Callback scan(MainActivity main, String feature, String options, boolean cameraGranted) throws Exception {
        if (cameraGranted) {
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Callback callback = exec(main, feature, "scan", options);
        if (!callback.handled) {
            throw new AssertionError("scan not handled");
        }
        return callback;
    }

    /** Creates and shows the screen that a plug-in started for its result. */
    public static <T extends Activity> T screen(MainActivity main, Class<T> type) {
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        if (!type.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError(started.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** The text that a screen shows in one of its text views. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands the result of a finished screen back to MainActivity, as Android does. */
    public static void returnResult(MainActivity main, Intent started, Activity finished) {
        shadowOf(main).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Hands back the result of the finished screen that a plug-in started, and returns the plug-in's answer. */
    public static PluginResult answer(MainActivity main, Callback callback, Activity finished) throws InterruptedException {
        if (!finished.isFinishing()) {
            throw new AssertionError("screen still open");
        }
        returnResult(main, shadowOf(main).getNextStartedActivityForResult().intent, finished);
        return callback.await();
    }

    /** Answers the camera permission request that a plug-in made through Cordova, as the system's dialog does. */
    public static void answerCameraRequest(MainActivity main, boolean granted) {
        String[] permissions = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        if (!permissions[0].equals(Manifest.permission.CAMERA)) {
            throw new AssertionError(permissions[0]);
        }
        Intent dialog = main.getPackageManager().buildRequestPermissionsIntent(permissions);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, answer);
    }

    /** Serves one PNG image on this machine's loopback address and returns its URL. */
    public static String serveImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                png.writeTo(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png";
    }

    /** Runs the main thread until the condition holds, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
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
            waitUntil(() -> results.size() > index);
            return results.get(index);
        }

        public PluginResult await() throws InterruptedException {
            return await(0);
        }
    }
}
