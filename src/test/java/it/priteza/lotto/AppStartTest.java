/*
 * Starts the app the way App.start does, then checks each feature name in FEATURES. Cordova's
 * plug-in manager must return a plug-in whose simple class name equals the feature name and whose
 * cordova interface belongs to this same MainActivity. The plug-ins found are kept in order of the
 * list and printed after all checks pass.
 */
package it.priteza.lotto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's start: MainActivity comes up, and Cordova creates every plug-in named in config.xml.
 * README's start command runs this class, which prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Each entry is both the feature name used for the lookup and the simple class name the loop
     * expects.
     */
    private static final String[] FEATURES = {"AppConsentPlugin", "InAppMessagingPlugin", "AppTrackingPlugin",
            "FirebaseAnalyticsPlugin", "FirebasePerformancePlugin", "CredentialsStoragePlugin", "QRCodeScanner",
            "LitScannerPlugin"};

    @Test
    public void mainActivityStartsAndCordovaCreatesEveryPlugin() {
        MainActivity activity = App.start().get();
        System.out.println("MainActivity came up: " + activity.getClass().getName());

        Map<String, CordovaPlugin> created = new LinkedHashMap<>();
        for (String feature : FEATURES) {
            CordovaPlugin plugin = App.plugin(activity, feature);
            assertNotNull(feature, plugin);
            assertEquals(feature, plugin.getClass().getSimpleName());
            // Shows that the plug-in was bound to this activity instance and not to another one.
            assertSame(activity, plugin.cordova.getActivity());
            created.put(feature, plugin);
        }
        created.forEach((feature, plugin) -> System.out.println("Cordova created " + feature + " -> " + plugin.getClass().getName()));
    }
}
