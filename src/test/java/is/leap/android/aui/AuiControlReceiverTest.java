/*
 * Tests the UI module's control receiver end to end: the SDK is started against the test server,
 * then each command is broadcast through send and checked against the core's cache or the config
 * fetches the server recorded. The steps share that cache and request log, so their order matters:
 * each fetch count builds on the one before, and STOP and API_KEY come last.
 */
package is.leap.android.aui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.data.LeapCoreCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The creator's commands, broadcast to AUIControlReceiver, reach the core as their names say. */
@RunWith(RobolectricTestRunner.class)
public class AuiControlReceiverTest extends AuiHost {

    @Test
    public void commandsReachTheCore() throws Exception {
        Leap.init(app);
        Leap.start("example-web-key");
        // Commands are sent only once the configuration is stored; if 8 seconds pass first, the
        // test fails.
        assertTrue(step(() -> LeapCoreInternal.getSharedPref().getLeapConfiguration() != null, 8000));

        send("enableLogs", true);
        assertTrue(LeapCoreCache.isConsoleLoggingEnabled);

        send("devModeSetAppLocale", "ang");
        assertEquals("ang", LeapCoreCache.clientLocale);

        send("devModeFlushProperties", null);
        // The count must reach two: one fetch from the start and one from the flush.
        int fetched = server.received("odin/api/v1/config/fetch", LeapCoreCache.leapUniqueId, 2).length();
        assertTrue("flush fetches the configs again", fetched >= 2);

        send("devModeEmbedProject", "example-web-deployment");
        // The embed must add one more fetch. Index fetched picks the first request after the
        // earlier ones; for example, fetched 2 reads the third.
        JSONArray fetches = server.received("odin/api/v1/config/fetch", LeapCoreCache.leapUniqueId, fetched + 1);
        assertTrue("embed fetches that project", fetches.getJSONObject(fetched).getJSONObject("headers").optString("x-jiny-deployment-ids").contains("example-web-deployment"));

        // The preview the creator fetched for the example app: the example project, assist 101.
        send("START_PREVIEW", preview());
        assertTrue(step(() -> LeapCoreCache.assistList != null && LeapCoreCache.assistList.stream().anyMatch(a -> a.id == 101), 5000));

        send("STOP", null);
        assertFalse(LeapCoreCache.isReady);

        send("API_KEY", "another-api-key");
        assertFalse(LeapCoreInternal.getController().apiKeyMatches);
    }

    private void send(String action, Serializable value) throws InterruptedException {
        Intent intent = new Intent("is.leap.android.aui.AUIControlReceiver").setPackage(app.getPackageName()).putExtra("ACTION", action);
        if (value != null) intent.putExtra("VALUE", value);
        app.sendBroadcast(intent);
        // The condition never holds, so this always runs the main looper for the full 300 ms,
        // letting the receiver handle the broadcast before the caller asserts.
        step(() -> false, 300);
    }

    private String preview() throws Exception {
        // The preview JSON comes from the test server's device endpoint, using the API key, app
        // version and preview id headers it reads. The body is returned whole as a UTF-8 string.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl + "alfred/api/v1/device/preview").openConnection();
        c.setRequestProperty("x-auth-id", "example-api-key");
        c.setRequestProperty("x-app-version-name", "1.0");
        c.setRequestProperty("x-preview-id", "example-preview");
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }
}
