/*
 * Checks the creator's start-up handshake with the core SDK. With matching keys, the creator must
 * take the core's session id and get a UID. It must then send a beacon and a config fetch with
 * that UID and show its floating icon. A key that differs from the SDK's must leave the creator
 * with no session, UID, beacon or icon. A key the server rejects still yields a UID and a config
 * fetch, but the beacon answers 401, which gives the key-error toast and an error in the home
 * drawer.
 */
package is.leap.android.creator;

import static is.leap.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.creator.data.LeapCreatorCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 1: LeapCreator.start hands its key to the UI, the core verifies it and answers matchingApiKey,
 * and the creator starts: UID, beacon, creator config, the floating icon.
 */
@RunWith(RobolectricTestRunner.class)
public class CreatorStartTest extends CreatorHost {

    @Test
    public void matchingKeyStartsTheCreator() throws Exception {
        startCreator();

        // The core's session id came back with matchingApiKey.
        assertNotNull(LeapCreatorCache.sessionId);
        // Equality, not just non-null, shows the creator took the core's session id rather than
        // making its own.
        assertEquals(LeapCoreCache.sessionId, LeapCreatorCache.sessionId);
        String uid = LeapCreatorCache.INSTANCE.getLeapUID();
        assertNotNull(uid);

        // The beacon uses the host's key as x-auth-id and announces this UID as AVAILABLE with the
        // creator's version name.
        JSONObject beacon = server.received("alfred/api/v1/device/beacon", null, 1).getJSONObject(0);
        assertEquals("example-api-key", beacon.getJSONObject("headers").getString("x-auth-id"));
        assertEquals(uid, beacon.getJSONObject("body").getString("id"));
        assertEquals("AVAILABLE", beacon.getJSONObject("body").getString("status"));
        assertEquals("2.2.4", beacon.getJSONObject("body").getString("authToolVersionName"));

        // The config fetch names the device by the same UID. The config it returns holds two
        // validation endpoints and a doc link under the server's base URL.
        JSONObject config = server.received("alfred/api/v1/apps/creator", null, 1).getJSONObject(0);
        assertEquals(uid, config.getJSONObject("headers").getString("x-leap-id"));
        assertEquals(2, LeapCreatorCache.INSTANCE.getValidationEndPointList().size());
        assertEquals(server.baseUrl + "docs/preview-device.html", LeapCreatorCache.previewDeviceDocLink);

        // The creator's icon is in its overlay window.
        assertTrue(waitFor(() -> window("FloatingView") != null, 5000));
    }

    @Test
    public void keyTheSdkDoesNotHoldLeavesTheCreatorStopped() throws Exception {
        // The two keys differ, so the core's check fails and the mismatch toast is shown.
        startHost("example-api-key", "another-key");
        launch();
        waitFor(() -> ShadowToast.getLatestToast() != null, 3000);

        assertEquals("Api Key not matching for LeapCreator and Leap SDK. Please check!", ShadowToast.getTextOfLatestToast());
        // assertFalse over a 1 s wait means the session id stayed null for the whole second, not
        // just at the start.
        assertFalse(waitFor(() -> LeapCreatorCache.sessionId != null, 1000));
        assertNull(LeapCreatorCache.INSTANCE.getLeapUID());
        // No beacon call was recorded at all.
        assertEquals(0, server.received("alfred/api/v1/device/beacon").length());
        assertNull(window("FloatingView"));
    }

    @Test
    public void keyTheServerDoesNotKnowShowsTheKeyError() throws Exception {
        // Both keys match, so the creator starts and gets a UID even though the server will refuse
        // the key.
        startHost("unknown-key", "unknown-key");
        assertTrue(waitFor(() -> LeapCreatorCache.INSTANCE.getLeapUID() != null, 5000));
        server.received("alfred/api/v1/apps/creator", null, 1);
        // The recorded beacon call has status 401, the server's answer to an unknown key.
        assertEquals(401, server.received("alfred/api/v1/device/beacon", null, 1).getJSONObject(0).getInt("status"));
        assertTrue(waitFor(() -> app.getString(R.string.wfx_incorrect_api_msg).equals(ShadowToast.getTextOfLatestToast()), 3000));
        launch();

        window("FloatingView").findViewById(R.id.layout_creator_wfx_home).performClick();
        Dialog home = ShadowDialog.getLatestDialog();
        // The drawer shows its error layout instead of the home buttons. The error header is
        // formatted with the rejected key.
        assertTrue(waitFor(() -> home.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE, 3000));
        assertEquals(View.GONE, home.findViewById(R.id.layout_home_button).getVisibility());
        assertEquals(app.getString(R.string.wfx_api_key_wrong_error_header, "unknown-key"),
                ((TextView) home.findViewById(R.id.txt_error_header)).getText().toString());
    }
}
