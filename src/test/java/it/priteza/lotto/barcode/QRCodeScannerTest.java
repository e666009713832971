/*
 * Opens the QR scanner plugin through App.scan, with or without camera permission, and finds the
 * screen that opened. It then acts on that screen and reads the plugin's answer through App.answer
 * as a JSON array whose first item is the action message. With the camera granted, it checks
 * BarcodeActivity's texts and buttons against OPTIONS and feeds a Barcode straight into the
 * tracker from BarcodeTrackerFactory; without it, it checks FallbackActivity. Other tests cover
 * defaults for keys left out, options that are not JSON, and a footer banner that becomes
 * clickable once its image arrives.
 */
package it.priteza.lotto.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.barcode.Barcode;

import it.priteza.lotto.App;
import it.priteza.lotto.MainActivity;
import it.priteza.lotto.R;
import it.priteza.lotto.barcode.camera.GraphicOverlay;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The QR code scanner from the app's start: the scan screen with camera permission, the fallback
 * screen without, their results back through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class QRCodeScannerTest {

    /**
     * Sets the header texts and the back action message, a noCamera section, and a right button
     * marked hidden; there is no buttonLeft section, so the left button keeps its defaults and its
     * click answers HOWITWORKS_ACTION.
     */
    private static final String OPTIONS = "{\"header\":{\"title\":\"Prova\",\"description\":\"Inquadra\",\"actionMessage\":\"BACK_ACTION\",\"info\":\"Luce\"},"
            + "\"noCamera\":{\"title\":\"Niente fotocamera\",\"description\":\"Abilitala\"},"
            + "\"buttonRight\":{\"title\":\"Codice\",\"actionMessage\":\"ENTERCODE_ACTION\",\"hidden\":true}}";

    private MainActivity main;

    @Before
    public void start() {
        main = App.start().get();
    }

    /**
     * When the camera is refused, the permission request is answered no right after App.scan, and
     * the tests then expect the fallback screen; when it is granted, no answer is given.
     */
    private App.Callback scan(String options, boolean cameraGranted) throws Exception {
        App.Callback callback = App.scan(main, "QRCodeScanner", options, cameraGranted);
        if (!cameraGranted) {
            App.answerCameraRequest(main, false);
        }
        return callback;
    }

    /**
     * Every outcome in this file, including button presses and back, must answer OK, and its
     * message must parse as a JSON array.
     */
    private JSONArray answer(App.Callback callback, Activity finished) throws Exception {
        PluginResult result = App.answer(main, callback, finished);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONArray(result.getMessage());
    }

    @Test
    public void aScannedQrCodeComesBackWithItsFormat() throws Exception {
        App.Callback callback = scan(OPTIONS, true);
        BarcodeActivity activity = App.screen(main, BarcodeActivity.class);
        assertEquals("Prova", App.text(activity, R.id.header_title));
        assertEquals("Luce", App.text(activity, R.id.header_info));
        // "hidden":true must give INVISIBLE, which keeps the button's space, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_right).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_left).getVisibility());

        // The detector's output, handed to the project's tracker as the barcode module would.
        BarcodeReader reader = (BarcodeReader) activity.getSupportFragmentManager().findFragmentById(R.id.barcode_scanner);
        @SuppressWarnings("unchecked")
        GraphicOverlay<BarcodeGraphic> overlay = (GraphicOverlay<BarcodeGraphic>) ((ViewGroup) reader.getView()).getChildAt(1);
        Barcode barcode = new Barcode();
        barcode.rawValue = "123456789";
        barcode.format = Barcode.QR_CODE;
        // The tracker made for this barcode is told of a new item, as the detector would report
        // it; this alone must end the scan.
        new BarcodeTrackerFactory(overlay, reader).create(barcode).onNewItem(1, barcode);

        // A scan result has three items, the action, the format's name and the raw value; for
        // QR_CODE and "123456789" it reads [SCANRESULT_ACTION, QRCODE, 123456789].
        assertEquals("[\"SCANRESULT_ACTION\",\"QRCODE\",\"123456789\"]", answer(callback, activity).toString());
    }

    @Test
    public void buttonsAndBackGiveTheirActionMessages() throws Exception {
        App.Callback left = scan(OPTIONS, true);
        BarcodeActivity activity = App.screen(main, BarcodeActivity.class);
        activity.findViewById(R.id.button_left).performClick();
        // A button press fills only the action and leaves format and value null.
        assertEquals("[\"HOWITWORKS_ACTION\",null,null]", answer(left, activity).toString());

        App.Callback back = scan(OPTIONS, true);
        activity = App.screen(main, BarcodeActivity.class);
        activity.onBackPressed();
        assertEquals("BACK_ACTION", answer(back, activity).getString(0));

        // A section keeps the defaults of the keys it leaves out.
        App.Callback titleOnly = scan("{\"header\":{\"title\":\"Prova\"}}", true);
        activity = App.screen(main, BarcodeActivity.class);
        // The header section gives only a title, so the description shows the header_descr
        // resource.
        assertEquals(main.getString(R.string.header_descr), App.text(activity, R.id.header_descr));
        activity.onBackPressed();
        assertEquals("BACK_ACTION", answer(titleOnly, activity).getString(0));
    }

    @Test
    public void optionsThatAreNotJsonLeaveTheDefaults() throws Exception {
        // Text that does not parse as JSON still opens the scan screen: every text keeps its
        // resource, the right button stays visible, and the banner stays disabled because it has
        // no image.
        scan("not json", true);
        BarcodeActivity activity = App.screen(main, BarcodeActivity.class);
        assertEquals(main.getString(R.string.header_title), App.text(activity, R.id.header_title));
        assertEquals(main.getString(R.string.buttonRightTitle), App.text(activity, R.id.button_right));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_right).getVisibility());
        assertFalse(activity.findViewById(R.id.footer_banner).isEnabled());
    }

    @Test
    public void withoutCameraTheFallbackScreenShowsAndAnswers() throws Exception {
        App.Callback callback = scan(OPTIONS, false);
        FallbackActivity activity = App.screen(main, FallbackActivity.class);
        assertEquals("Niente fotocamera", App.text(activity, R.id.fallback_title));
        assertEquals("Abilitala", App.text(activity, R.id.fallback_descr));
        activity.findViewById(R.id.button_right).performClick();
        assertEquals("ENTERCODE_ACTION", answer(callback, activity).getString(0));
    }

    @Test
    public void theBannerIsDownloadedAndThenClickable() throws Exception {
        // App.serveImage gives a link for the banner to download. waitUntil polls until the banner
        // is enabled, which the test takes as the download being done, and only then is the click
        // expected to answer the banner's action message.
        String options = "{\"footerBanner\":{\"linkImage\":\"" + App.serveImage() + "\",\"actionMessage\":\"FOOTERBANNER_ACTION\"}}";
        App.Callback callback = scan(options, true);
        BarcodeActivity activity = App.screen(main, BarcodeActivity.class);
        View banner = activity.findViewById(R.id.footer_banner);
        App.waitUntil(banner::isEnabled);
        banner.performClick();
        assertEquals("FOOTERBANNER_ACTION", answer(callback, activity).getString(0));
    }
}
