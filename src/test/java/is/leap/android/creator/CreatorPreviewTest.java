/*
 * Drives the QR-code preview from the creator's floating icon until the preview runs, and then
 * stops it. Each test starts the creator and goes home drawer, preview projects, preview button to
 * reach the scanner. It then feeds a code in one of two ways. The scanned path reads the scanner's
 * private barcode detector and calls its processor directly. The typed path builds the QR secret
 * screen and submits digits. Bad codes must show their error on the open screen. A good one must
 * finish the screen and send the preview request with its id. It must also lead to START_PREVIEW
 * and STOP broadcasts to the UI's control receiver, which assertPreviewing checks along with the
 * status toast and the cross.
 */
package is.leap.android.creator;

import static is.leap.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import is.leap.android.creator.ui.preview.activity.LeapQrSecretActivity;
import is.leap.android.creator.ui.preview.activity.LeapScannerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 4: preview by QR code. The scanner's camera is a device: the test hands the detector's
 * processor the barcodes the camera would read. A code that fails the owner or platform check shows
 * the error; a good one fetches the preview, which the UI starts, and the icon's cross stops it.
 * The typed code takes the same way through the QR secret screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
public class CreatorPreviewTest extends CreatorHost {

    @Test
    public void scannedCodeStartsThePreviewAndTheCrossStopsIt() throws Exception {
        // The scanner is built from the very intent the preview button started, rather than a new
        // one, as the system would start it.
        startCreator();
        Intent scan = openScannerFromTheIcon();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<LeapScannerActivity> scanner = Robolectric.buildActivity(LeapScannerActivity.class, scan).setup();
        LeapScannerActivity activity = scanner.get();
        networkUp();
        // No display creates a surface under Robolectric, so the scanner's surface callbacks run
        // only when this helper calls them.
        surfaceCreated(activity);

        // Owner OTHER with platform ANDROID fails the owner check, so the rescan layout shows with
        // the incorrect-client message.
        cameraReads(activity, "{\"id\":\"example-preview\",\"owner\":\"OTHER\",\"type\":\"PREVIEW\",\"platformType\":\"ANDROID\"}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rescan_layout).getVisibility());
        assertEquals(app.getString(R.string.wfx_incorrect_qr_client), text(activity, R.id.qr_code_error));

        // Scan again resets the scanner. The next code passes the owner check but fails on
        // platform IOS, giving the incorrect-platform message.
        activity.findViewById(R.id.btn_scan_again).performClick();
        cameraReads(activity, "{\"id\":\"example-preview\",\"owner\":\"LEAP\",\"type\":\"PREVIEW\",\"platformType\":\"IOS\"}");
        assertEquals(app.getString(R.string.wfx_incorrect_platform), text(activity, R.id.qr_code_error));

        activity.findViewById(R.id.btn_scan_again).performClick();
        // Only this code passes both checks. Its projectName is the text the preview toast later
        // shows after its prefix.
        cameraReads(activity, "{\"id\":\"example-preview\",\"owner\":\"LEAP\",\"type\":\"PREVIEW\",\"platformType\":\"ANDROID\",\"projectName\":\"Example project\"}");
        // Finishing is the sign the good code was taken. The wait allows up to 8 s for the preview
        // fetch over the network.
        assertTrue(waitFor(activity::isFinishing, 8000));
        // The one recorded preview call carries the scanned id and the host's version name 1.0 as
        // headers.
        JSONObject preview = server.received("alfred/api/v1/device/preview", null, 1).getJSONObject(0);
        assertEquals("example-preview", preview.getJSONObject("headers").getString("x-preview-id"));
        assertEquals("1.0", preview.getJSONObject("headers").getString("x-app-version-name"));
        // The scanner pauses before the host screen resumes, the order the system uses when a top
        // screen finishes. Resuming the host brings the icon back on it.
        scanner.pause();
        screen.resume();
        scanner.stop().destroy();

        assertPreviewing();
    }

    @Test
    public void typedCodeStartsThePreview() throws Exception {
        // The scanner intent is opened here only to put the creator in PREVIEW and pause the host.
        // The secret screen is then built directly, with no intent.
        startCreator();
        openScannerFromTheIcon();
        ActivityController<LeapQrSecretActivity> typed = Robolectric.buildActivity(LeapQrSecretActivity.class).setup();
        LeapQrSecretActivity activity = typed.get();
        networkUp();

        // An empty field fails before any request: the qr endpoint ends with just two recorded
        // calls, for 000000 and 123456.
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_view).getVisibility());
        assertEquals(app.getString(R.string.wfx_invalid_code), text(activity, R.id.error_text));

        ((EditText) activity.findViewById(R.id.edit_text_otp)).setText("000000");
        activity.findViewById(R.id.btn_submit).performClick();
        // 000000 reaches the server and is rejected. The incorrect-secret message appears and the
        // progress view is hidden again.
        assertTrue(waitFor(() -> app.getString(R.string.wfx_incorrect_secret_code).equals(text(activity, R.id.error_text)), 8000));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_view).getVisibility());

        ((EditText) activity.findViewById(R.id.edit_text_otp)).setText("123456");
        activity.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitFor(activity::isFinishing, 8000));
        // The second recorded qr call, at index 1, is the one for 123456, and its answer leads to
        // the preview fetch for example-preview.
        assertEquals("123456", server.received("alfred/api/v1/device/qr", null, 2).getJSONObject(1).getJSONObject("body").getString("qrSecret"));
        assertEquals("example-preview", server.received("alfred/api/v1/device/preview", null, 1).getJSONObject(0)
                .getJSONObject("headers").getString("x-preview-id"));
        // Same order as the scanner: the typed screen pauses, the host resumes, then the screen is
        // torn down.
        typed.pause();
        screen.resume();
        typed.stop().destroy();

        assertPreviewing();
    }

    /** Home, preview projects, then the preview button: the scanner is asked for. */
    private Intent openScannerFromTheIcon() throws Exception {
        // The wait's result is not asserted. If the icon never appears, the next line fails with a
        // NullPointerException instead.
        waitFor(() -> window("FloatingView") != null, 5000);
        window("FloatingView").findViewById(R.id.layout_creator_wfx_home).performClick();
        Dialog home = ShadowDialog.getLatestDialog();
        // Preview projects closes the drawer and brings the icon back in PREVIEW. Its bottom view
        // is then the preview button.
        home.findViewById(R.id.layout_preview_projects).performClick();
        waitFor(() -> !home.isShowing() && window("FloatingView") != null, 3000);
        window("FloatingView").findViewById(R.id.layout_creator_icon_mode_bottom).performClick();
        // The started intent is returned so the caller can build the scanner from exactly what the
        // tap asked for.
        Intent scan = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(LeapScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The host's screen goes behind the one that opens.
        screen.pause();
        return scan;
    }

    /** The preview went to the UI; the icon shows the cross, which stops the preview. */
    private void assertPreviewing() throws Exception {
        // Both a STOP and a START_PREVIEW must have reached the UI's control receiver. Their order
        // is not checked.
        List<String> actions = auiActions();
        assertTrue(actions.toString(), actions.contains("STOP") && actions.contains("START_PREVIEW"));
        // Any START_PREVIEW exists because of the check above. The last one's VALUE, the preview
        // config, must parse as JSON with a non-empty data array.
        String config = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("START_PREVIEW".equals(intent.getStringExtra("ACTION"))) config = intent.getStringExtra("VALUE");
        }
        assertTrue(config, new JSONObject(config).getJSONArray("data").length() > 0);

        assertTrue(waitFor(() -> window("ToastLayout") != null, 3000));
        // The project name (Example project in both tests) is appended to the previewing prefix
        // with no separator added here.
        assertEquals(app.getString(R.string.wfx_previewing_project) + "Example project",
                ((TextView) window("ToastLayout").findViewById(R.id.txt_status)).getText().toString());
        View cross = window("FloatingView").findViewById(R.id.layout_creator_icon_mode_bottom);
        // Counting before and after makes the check exact: the cross sends one more STOP, whatever
        // number the preview start already sent. It is asserted right after the click, with no
        // wait.
        int stopsBefore = count(auiActions(), "STOP");
        cross.performClick();
        assertEquals(stopsBefore + 1, count(auiActions(), "STOP"));
        // Back to PREVIEW: the preview button again.
        assertNotNull(window("FloatingView"));
        // The icon returns to PREVIEW, so the same bottom view is now the preview button again.
        assertEquals(View.VISIBLE, window("FloatingView").findViewById(R.id.layout_creator_icon_mode_bottom).getVisibility());
    }

    private List<String> auiActions() {
        List<String> actions = new ArrayList<>();
        // Keeps only broadcasts whose action is the UI's control receiver, and returns their
        // ACTION extras in the order they were sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("is.leap.android.aui.AUIControlReceiver".equals(intent.getAction())) actions.add(intent.getStringExtra("ACTION"));
        }
        return actions;
    }

    private static int count(List<String> list, String value) {
        int n = 0;
        // equals is called on value, so null entries are never counted.
        for (String s : list) if (value.equals(s)) n++;
        return n;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The scanner's surface comes up, as the display gives it one. */
    private static void surfaceCreated(LeapScannerActivity activity) {
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        // Robolectric's fake holder keeps the callbacks the activity registered. Calling each with
        // the view's holder plays the display creating the surface.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /** The camera reads a QR code with that text: the detector hands it to its processor. */
    @SuppressWarnings("unchecked")
    private static void cameraReads(LeapScannerActivity activity, String text) throws Exception {
        // The detector is a private field of the scanner, so it is read by reflection.
        Field detectorField = LeapScannerActivity.class.getDeclaredField("barcodeDetector");
        detectorField.setAccessible(true);
        Detector<Barcode> detector = (Detector<Barcode>) detectorField.get(activity);
        Detector.Processor<Barcode> processor = null;
        // The processor is found by type, not by name. It is the field of Detector whose type is
        // Detector.Processor, and if there were several, the last one would win.
        for (Field field : Detector.class.getDeclaredFields()) {
            if (field.getType() == Detector.Processor.class) {
                field.setAccessible(true);
                processor = (Detector.Processor<Barcode>) field.get(detector);
            }
        }
        assertNotNull("the scanner set no processor on its detector", processor);
        // One QR barcode, with the text as both raw and display value and stored under key 0, is
        // what the processor gets for a single code in view.
        Barcode barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        barcode.rawValue = text;
        barcode.displayValue = text;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, barcode);
        // The final true marks the detector as operational. receiveDetections runs here, on the
        // test thread.
        processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        // The condition never holds, so this waits the full 200 ms. That lets work the processor
        // posted run before the caller checks the screen.
        waitFor(() -> false, 200);
    }
}
