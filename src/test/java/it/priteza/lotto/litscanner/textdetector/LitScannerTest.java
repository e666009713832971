/*
 * Drives LitScannerPlugin from the app's start. App.scan opens TextRecognitionActivity when the
 * camera is granted, or LitScannerFallbackActivity once the camera request is answered no.
 * App.answer gives the plugin's answer after the screen finishes, as a two-item JSON array: the
 * action message, then the read code or null. Recognition is bypassed by handing
 * TextRecognitionProcessor hand-made Text results through read, which shows that the scan ends
 * only after one code has been read five times. Other tests cover button messages, defaults for
 * keys left out, the dialog shown when the camera is granted only after the scan opened, and the
 * fallback banner.
 */
package it.priteza.lotto.litscanner.textdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;

import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import it.priteza.lotto.App;
import it.priteza.lotto.MainActivity;
import it.priteza.lotto.R;
import it.priteza.lotto.litscanner.LitScannerFallbackActivity;

import java.util.Collections;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The text-code scanner from the app's start: the recognition screen with camera permission, the
 * fallback screen without, their results back through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LitScannerTest {

    /**
     * Relabels the left button and gives it the HELP action, and sets the fallback texts; every
     * other section keeps its defaults.
     */
    private static final String OPTIONS = "{\"buttonLeft\":{\"title\":\"Aiuto\",\"actionMessage\":\"HELP\"},"
            + "\"noCamera\":{\"title\":\"Niente fotocamera\",\"description\":\"Abilitala\"}}";

    private MainActivity main;

    @Before
    public void start() {
        main = App.start().get();
    }

    /**
     * The camera request is not answered here; each test that starts without the camera answers it
     * itself, with yes or no.
     */
    private App.Callback scan(String options, boolean cameraGranted) throws Exception {
        return App.scan(main, "LitScannerPlugin", options, cameraGranted);
    }

    /**
     * Returns the whole PluginResult rather than only its text, since the dialog test expects an
     * ERROR status.
     */
    private PluginResult answer(App.Callback callback, Activity finished) throws Exception {
        return App.answer(main, callback, finished);
    }

    /**
     * Builds one Text holding a single block with the code, the box (0,0)-(100,20), no lines and
     * the language "und". It passes that Text to processText the given number of times with the
     * activity's codeListener, as the recognizer's success callback would.
     */
    private static void read(TextRecognitionProcessor processor, TextRecognitionActivity activity, String code, int times) {
        Text.TextBlock block = new Text.TextBlock(code, new Rect(0, 0, 100, 20), Collections.emptyList(), "und", null, Collections.emptyList());
        for (int i = 0; i < times; i++) {
            processor.processText(new Text(code, Collections.singletonList(block)), activity.codeListener);
        }
    }

    @Test
    public void aCodeReadFiveTimesEndsTheScan() throws Exception {
        App.Callback callback = scan(OPTIONS, true);
        TextRecognitionActivity activity = App.screen(main, TextRecognitionActivity.class);
        assertEquals("Aiuto", App.text(activity, R.id.button_left));

        // What ML Kit's recognizer would hand over on success.
        TextRecognitionProcessor processor = new TextRecognitionProcessor(activity, new TextRecognizerOptions.Builder().build());
        // Five reads of the lowercase "ab 123456", five of the shorter "AB 12345" and four of "AB
        // 123456" must all leave the screen open; only the fifth read of "AB 123456" ends the
        // scan.
        read(processor, activity, "ab 123456", 5);
        read(processor, activity, "AB 12345", 5);
        read(processor, activity, "AB 123456", 4);
        assertFalse(activity.isFinishing());
        read(processor, activity, "AB 123456", 1);

        PluginResult result = answer(callback, activity);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // A scan result has two items: SCANRESULT_ACTION and the code exactly as read, here "AB
        // 123456".
        assertEquals("[\"SCANRESULT_ACTION\",\"AB 123456\"]", result.getMessage());
    }

    @Test
    public void footerButtonsAndBackGiveTheirActionMessages() throws Exception {
        App.Callback left = scan(OPTIONS, true);
        TextRecognitionActivity activity = App.screen(main, TextRecognitionActivity.class);
        activity.findViewById(R.id.button_left).performClick();
        // A button press gives its action message and leaves the code null.
        assertEquals("[\"HELP\",null]", answer(left, activity).getMessage());

        App.Callback back = scan(OPTIONS, true);
        activity = App.screen(main, TextRecognitionActivity.class);
        // OPTIONS sets no header action, so the back area answers the default BACK_ACTION.
        activity.findViewById(R.id.back_area).performClick();
        assertEquals("[\"BACK_ACTION\",null]", answer(back, activity).getMessage());

        App.Callback right = scan("{\"buttonRight\":{\"title\":\"A mano\",\"actionMessage\":\"TYPE\"}}", true);
        activity = App.screen(main, TextRecognitionActivity.class);
        assertEquals("A mano", App.text(activity, R.id.button_right));
        activity.findViewById(R.id.button_right).performClick();
        assertEquals("[\"TYPE\",null]", answer(right, activity).getMessage());

        // A section keeps the defaults of the keys it leaves out.
        App.Callback partial = scan("{\"header\":{\"title\":\"Codice\"},\"buttonLeft\":{\"title\":\"Aiuto\"},"
                + "\"buttonRight\":{\"actionMessage\":\"TYPE\"}}", true);
        activity = App.screen(main, TextRecognitionActivity.class);
        // Each section here gives only some keys: the header description and the right button's
        // title come from resources, and the left button's click answers the default
        // HOWITWORKS_ACTION.
        assertEquals(main.getString(R.string.text_recognition_header_descr), App.text(activity, R.id.header_descr));
        assertEquals(main.getString(R.string.text_recognition_button_right_title), App.text(activity, R.id.button_right));
        activity.findViewById(R.id.button_left).performClick();
        assertEquals("[\"HOWITWORKS_ACTION\",null]", answer(partial, activity).getMessage());
    }

    @Test
    public void withoutCameraOnResumeTheDialogClosesTheScreen() throws Exception {
        App.Callback callback = scan(OPTIONS, false);
        // The scan starts without the camera and the request is then answered yes. The screen must
        // show a dialog with the text_recognition_permission_camera message, and its negative
        // button must end the scan with ERROR and [NO_VALUE, null].
        App.answerCameraRequest(main, true);
        TextRecognitionActivity activity = App.screen(main, TextRecognitionActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.text_recognition_permission_camera), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();

        PluginResult result = answer(callback, activity);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("[\"NO_VALUE\",null]", result.getMessage());
    }

    @Test
    public void refusedCameraOpensTheFallbackScreen() throws Exception {
        // Three rounds, each a new scan with the camera refused, pair each view with its answer.
        // The back area gives BACK_ACTION, the left button gives HELP from OPTIONS, and the right
        // button gives its default ENTERCODE_ACTION.
        String[] expected = {"BACK_ACTION", "HELP", "ENTERCODE_ACTION"};
        int[] views = {R.id.back_area, R.id.button_left, R.id.button_right};
        for (int i = 0; i < views.length; i++) {
            App.Callback callback = scan(OPTIONS, false);
            App.answerCameraRequest(main, false);
            LitScannerFallbackActivity activity = App.screen(main, LitScannerFallbackActivity.class);
            assertEquals("Niente fotocamera", App.text(activity, R.id.fallback_title));
            activity.findViewById(views[i]).performClick();
            assertEquals(expected[i], new JSONArray(answer(callback, activity).getMessage()).getString(0));
        }
    }

    @Test
    public void theFallbackBannerIsDownloadedAndThenClickable() throws Exception {
        String options = "{\"footerBanner\":{\"linkImage\":\"" + App.serveImage() + "\",\"actionMessage\":\"BANNER\"}}";
        App.Callback callback = scan(options, false);
        App.answerCameraRequest(main, false);
        LitScannerFallbackActivity activity = App.screen(main, LitScannerFallbackActivity.class);
        View banner = activity.findViewById(R.id.footer_banner);
        // The banner counts as ready once it is enabled, after its image has been downloaded; only
        // then is it clicked.
        App.waitUntil(banner::isEnabled);
        banner.performClick();
        assertEquals("[\"BANNER\",null]", answer(callback, activity).getMessage());

        // Sections that leave keys out keep their defaults.
        callback = scan("{\"noCamera\":{\"title\":\"Niente fotocamera\"},\"footerBanner\":{\"linkImage\":\"" + App.serveImage() + "\"}}", false);
        // noCamera gives only a title, so the description comes from the resource, and
        // footerBanner gives no actionMessage, so the click answers the default
        // FOOTERBANNER_ACTION.
        App.answerCameraRequest(main, false);
        activity = App.screen(main, LitScannerFallbackActivity.class);
        assertEquals(main.getString(R.string.text_recognition_fallback_descr), App.text(activity, R.id.fallback_descr));
        banner = activity.findViewById(R.id.footer_banner);
        App.waitUntil(banner::isEnabled);
        banner.performClick();
        assertEquals("[\"FOOTERBANNER_ACTION\",null]", answer(callback, activity).getMessage());
    }
}
