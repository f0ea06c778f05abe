/*
 * Robolectric test of the creator's screen capture. It opens capture mode from the floating icon's
 * home drawer, presses the camera button and answers the WebView's hierarchy script by hand. It
 * then checks the multipart upload the server recorded and which result layout is showing. Overlay
 * views are found through CreatorHost's window lookup. Each answer waits for a newly evaluated
 * script callback, so it reaches the capture in progress and not an earlier one.
 */
package is.leap.android.creator;

import static is.leap.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job 3: from the home drawer to the camera button, the 3-2-1 countdown, the capture of the host's
 * screen (hierarchy and screenshot) and its upload; then an upload the server refuses, with retry
 * and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class CreatorCaptureTest extends CreatorHost {

    @Test
    public void cameraCapturesTheScreenAndUploadsIt() throws Exception {
        startCreator();
        // The result is not checked here; if the icon never appears, the click on the next line
        // fails.
        waitFor(() -> window("FloatingView") != null, 5000);
        window("FloatingView").findViewById(R.id.layout_creator_wfx_home).performClick();
        Dialog home = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.layout_screen_capture).performClick();
        // The drawer must close and the icon come back before the camera button can be clicked.
        assertTrue(waitFor(() -> !home.isShowing() && window("FloatingView") != null, 3000));

        // CAPTURE: the camera button counts down, then captures and uploads.
        window("FloatingView").findViewById(R.id.layout_creator_icon_mode_bottom).performClick();
        assertTrue(waitFor(() -> window("CaptureUploadLayout") != null, 1000));
        TextView timer = window("CaptureUploadLayout").findViewById(R.id.txt_timer);
        // The timer is polled until the countdown writes its first value, which must be 3.
        assertTrue(waitFor(() -> timer.getText().length() > 0, 1000));
        assertEquals("3", timer.getText().toString());
        // The capture cannot finish without the page's hierarchy answer, so it is given before
        // waiting for the success layout.
        pageAnswersTheHierarchyScript();
        assertTrue(waitFor(() -> shown("layout_upload_success"), 8000));
        // A count of 1 waits for the first screen-grab request; its multipart body is read through
        // part.
        JSONObject grab = server.received("alfred/api/v1/device/screen-grab", null, 1).getJSONObject(0);
        assertEquals(200, grab.getInt("status"));
        JSONObject data = part(grab, "data");
        assertEquals("1.0", data.getString("appVersionName"));
        assertEquals("Example host", data.getString("appName"));
        assertTrue(data.getString("image").length() > 100);
        // filteredHierarchy is Base64 of UTF-8 text; the decoded tree must hold both a native view
        // id and the web element id from the page's answer.
        String hierarchy = new String(Base64.decode(data.getString("filteredHierarchy"), Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(hierarchy, hierarchy.contains("example_title") && hierarchy.contains("example_web_text"));
        // After a second the camera button is back.
        assertTrue(waitFor(() -> window("CaptureUploadLayout") == null && window("FloatingView") != null, 3000));

        // The key is revoked (developer mode sets another): the upload fails, retry fails again, cancel.
        app.getSharedPreferences("leap_dev_mode_shared_pref", 0).edit().putString("dev_mode_leap_api_key", "revoked-key").commit();
        window("FloatingView").findViewById(R.id.layout_creator_icon_mode_bottom).performClick();
        pageAnswersTheHierarchyScript();
        assertTrue(waitFor(() -> shown("layout_upload_error"), 8000));
        window("CaptureUploadLayout").findViewById(R.id.layout_retry).performClick();
        pageAnswersTheHierarchyScript();
        // Waiting for the third request (success, first failure, retry) first means the earlier
        // error layout is not taken for the retry's result.
        server.received("alfred/api/v1/device/screen-grab", null, 3);
        assertTrue(waitFor(() -> shown("layout_upload_error"), 8000));
        // Index 2 is the retry's request; its 401 ties the failure to the refused key.
        assertEquals(401, server.received("alfred/api/v1/device/screen-grab").getJSONObject(2).getInt("status"));
        // Cancel removes the capture layout and leaves the camera button visible on the icon.
        window("CaptureUploadLayout").findViewById(R.id.layout_cancel).performClick();
        assertNull(window("CaptureUploadLayout"));
        assertNotNull(window("FloatingView"));
        assertEquals(View.VISIBLE, window("FloatingView").findViewById(R.id.layout_creator_icon_mode_bottom).getVisibility());
    }

    /**
     * The host's web page plays its part of the capture: the countdown ends, the hierarchy walk asks
     * the WebView for its DOM, and the page's script answers.
     */
    private void pageAnswersTheHierarchyScript() throws Exception {
        WebView webView = screen.get().findViewById(is.leap.android.core.R.id.example_webview);
        ShadowWebView page = shadowOf(webView);
        // The previous callback is kept so the wait below only accepts a newly evaluated script.
        ValueCallback<String> before = page.getLastEvaluatedJavascriptCallback();
        assertTrue(waitFor(() -> page.getLastEvaluatedJavascriptCallback() != before
                && page.getLastEvaluatedJavascript().contains("fetchClientHierarchy"), 8000));
        // The answer is a JSON string literal wrapping the node JSON, as evaluateJavascript
        // delivers a returned string; the backslashes are doubled for the Java source.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"tag\\\":\\\"p\\\",\\\"id\\\":\\\"example_web_text\\\"}\"");
    }

    /**
     * Returns false while the capture layout is not attached; the view id is resolved by name
     * under the is.leap.android.core package.
     */
    private boolean shown(String idName) {
        View layout = window("CaptureUploadLayout");
        if (layout == null) return false;
        int id = app.getResources().getIdentifier(idName, "id", "is.leap.android.core");
        return layout.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the parsed JSON of the multipart part with that name, and fails the test if the
     * request has no such part.
     */
    private static JSONObject part(JSONObject request, String name) throws Exception {
        JSONArray parts = request.getJSONArray("parts");
        for (int i = 0; i < parts.length(); i++) {
            if (name.equals(parts.getJSONObject(i).getString("name"))) return parts.getJSONObject(i).getJSONObject("json");
        }
        throw new AssertionError("no part " + name);
    }
}
