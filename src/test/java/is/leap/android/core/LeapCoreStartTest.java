/*
 * Robolectric tests that boot the core SDK as a host app would, then check three things: the
 * requests the server recorded, the state left in LeapCoreCache and the callbacks the UI layer
 * received. Each test boots through helpers inherited from CoreApiHost. init or start brings the
 * core up. await waits for recorded requests to a path and returns one as JSON holding its method,
 * headers, body and status. ui waits for or finds UI callbacks by name and arguments. saved reads
 * the analytics prefs as text. The example screen is launched only after the core is booted, so
 * detection has a window to work on.
 */
package is.leap.android.core;

import static is.leap.example.ExampleApplication.API_KEY;
import static is.leap.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import is.leap.android.aui.ui.web.LeapJavascriptInterface;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.logging.LogUtils;
import is.leap.example.ExampleActivity;
import is.leap.example.ExampleHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The SDK started as a host starts it, against the stand-in server, through the creator's dev-mode prefs. */
@RunWith(RobolectricTestRunner.class)
public class LeapCoreStartTest extends CoreApiHost {

    @Test
    public void initWiresTheCore() throws Exception {
        // commit() writes synchronously, so the flag is on disk before init runs; with it on, the
        // assertion below expects exactly one logging session.
        app.getSharedPreferences("leap_shared_pref", 0).edit().putBoolean("should_record_logs_in_db", true).commit();
        init();

        // waitFor's boolean result goes to assertTrue, so a timeout after 5000 ms becomes a test
        // failure instead of a hang.
        assertTrue(waitFor(() -> LogUtils.INSTANCE.getSessionCount(app) == 1, 5000));
        ExampleActivity activity = ExampleHost.launch().get();
        // assertSame checks identity: the activity the core tracks must be the very instance just
        // launched.
        assertSame(activity, LeapCoreInternal.getCurrentActivity());
        // Nothing in init failed: a handled failure would sit in the analytics prefs as a crash.
        assertFalse(saved(), saved().contains("Error in LeapCoreInternal:init") || saved().contains("Error in LeapCoreCache"));
    }

    @Test
    public void startFetchesTheConfigsAndStartsDetection() throws Exception {
        init();
        ExampleActivity activity = ExampleHost.launch().get();
        // The map passed here shows up twice below: merged into the config fetch body and kept as
        // a custom property in LeapCoreCache.
        LeapCore.start(API_KEY, Collections.singletonMap("plan", "gold"), null, "START", 0);

        // Waits for the first config fetch; the checks that follow cover its verb, its key,
        // compression and session headers, and its body.
        JSONObject fetch = await("odin/api/v1/config/fetch", 1);
        assertEquals("PUT", fetch.getString("method"));
        JSONObject headers = fetch.getJSONObject("headers");
        assertEquals(API_KEY, headers.getString("x-jiny-client-id"));
        assertEquals("true", headers.getString("x-config-compressed"));
        // The session header must equal the id the core cached, so each fetch is tied to the
        // current session.
        assertEquals(LeapCoreCache.sessionId, headers.getString("x-session-id"));
        assertEquals("1.11.21", fetch.getJSONObject("body").getString("wfx_sdkVersion"));
        assertEquals("gold", fetch.getJSONObject("body").getString("plan"));
        assertEquals(API_KEY, LeapCore.getAPIKey());
        assertEquals("gold", LeapCoreCache.getCustomProperties().get("plan"));

        // The cache is only inspected after the UI has been told the configs arrived, so the flow
        // lookup does not race the fetch.
        assertNotNull(ui.await(5000, "onConfigFetched"));
        assertEquals("Example flow", LeapCoreCache.getFlowById(301).name);
        // The auto-start discovery's content is its flow's first stage, queued for download with it.
        LeapFlowDiscovery autoStart = LeapCoreCache.leapFlowDiscoveries.stream().filter(d -> d.id == 201).findFirst().get();
        assertTrue(LeapCoreCache.getContentUrlsByPriority(server.baseUrl + "content/", new ArrayList<>(),
                Collections.singletonList(autoStart)).contains(server.baseUrl + "content/example/button-tip.html"));
        // Besides the in-memory cache, the fetched configuration is persisted in shared prefs; its
        // data field is a JSON array string with two entries here.
        assertEquals(2, new JSONArray(LeapCoreInternal.getSharedPref().getLeapConfiguration().getString("data")).length());
        // The loop runs on the screen that was up when the configs came.
        assertNotNull(ui.await(5000, "onWindowDetected", activity.getWindow().getDecorView()));
    }

    @Test
    public void detectionHandsTheAssistThenTheFlowStageToTheUi() throws Exception {
        start();
        ExampleHost.launch();

        // The returned argument array holds the Instruction at index 2 and its kind ("assist" or
        // "flow") at index 3; the third await argument narrows the match to that instruction.
        Object[] assist = ui.await(5000, "onInstruction", "assist-101");
        assertEquals("assist", assist[3]);
        assertEquals("example_title", ((Instruction) assist[2]).assistInfo.identifier);
        // showPage returns the bridge of the page the UI is showing; dispatching CLOSE on it
        // closes the assist tip as the user would.
        ExampleHost.showPage(app, null).dispatchAction("action", CLOSE);

        // The discovery starts its flow by itself: the UI selects it and the core detects its first stage.
        LeapFlowDiscovery discovery = (LeapFlowDiscovery) ui.await(5000, "onLeapFlowDiscovery")[1];
        // Index 1 of the discovery callback's arguments is the discovery itself; 201 is the same
        // auto-start discovery checked in the previous test.
        assertEquals(201, discovery.id);
        // The first stage is matched by its own key and is tagged "flow" at index 3, not "assist".
        Object[] stage = ui.await(5000, "onInstruction", "stage-501");
        assertEquals("flow", stage[3]);
        assertEquals("example_button", ((Instruction) stage[2]).assistInfo.identifier);
    }

    @Test
    public void analyticsArePostedAndACrashGoesOutOnTheNextStart() throws Exception {
        start();
        ActivityController<ExampleActivity> screen = ExampleHost.launch();
        ui.await(5000, "onInstruction", "assist-101");
        ExampleHost.showPage(app, null).dispatchAction("action", CLOSE);
        // The close event must be in the prefs before the screen pauses, so the batch below holds
        // both the seen and the action event, in that order.
        assertTrue(waitFor(() -> saved().contains("\"element_action\""), 5000));

        // The test pauses the screen and then expects an analytics post; the post's body is the
        // JSON array of queued events.
        screen.pause();
        JSONArray batch = await("odin/api/v1/analytics", 1).getJSONArray("body");
        assertEquals("element_seen", batch.getJSONObject(0).getString("eventName"));
        assertEquals("element_action", batch.getJSONObject(1).getString("eventName"));
        assertEquals("example-project", batch.getJSONObject(0).getString("projectId"));
        // Once posted, the element events must leave the prefs, so a sent batch is not sent again.
        assertTrue(waitFor(() -> !saved().contains("\"element_"), 5000));

        RuntimeException crash = new RuntimeException("example crash");
        // The trace is set by hand to a single frame inside a core class; the test then expects
        // the crash message to be stored in the prefs.
        crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("is.leap.android.core.ContextManager", "onActivityResume", "ContextManager.java", 1)});
        // Throwing on a separate thread and joining it makes the exception uncaught on that thread
        // without failing the test thread.
        Thread thread = new Thread(() -> { throw crash; });
        thread.start();
        thread.join();
        assertTrue(waitFor(() -> saved().contains("example crash"), 5000));

        // Starting again is what the test expects to send the stored crash, as a leap_crash event
        // whose data contains the message.
        LeapCore.start(API_KEY, 0);
        JSONObject sent = await("odin/api/v1/exception", 1).getJSONObject("body");
        assertEquals("leap_crash", sent.getString("eventName"));
        assertTrue(sent.getString("data").contains("example crash"));
    }

    @Test
    public void analyticsGoOutInBatchesOfFive() throws Exception {
        start();
        ExampleHost.launch();
        ui.await(5000, "onInstruction", "assist-101");
        LeapJavascriptInterface tip = ExampleHost.showPage(app, null);
        tip.dispatchAction("action", CLOSE);
        // Seen and closed, the flow started by the discovery (opt-in, start), its stage seen and
        // closed: the sixth event finds the queue full and sends the first five as one batch.
        ui.await(5000, "onInstruction", "stage-501");
        ExampleHost.showPage(app, tip).dispatchAction("action", CLOSE);

        // A flush of another cause (events left from before) may go out first; none carries more than five.
        assertTrue(waitFor(() -> batchSizes().contains(5), 15000));
        // The failure message lists every batch size, so a batch larger than five is visible in
        // the report.
        assertTrue(batchSizes().toString(), batchSizes().stream().allMatch(n -> n <= 5));
    }

    /**
     * Collects the event count of each recorded analytics post for this user, in the order the
     * server returns them; checked exceptions are wrapped in IllegalStateException so the helper
     * can be called inside lambdas.
     */
    private List<Integer> batchSizes() {
        try {
            JSONArray sent = server.received("odin/api/v1/analytics", LeapCoreCache.leapUniqueId, 0);
            List<Integer> sizes = new ArrayList<>();
            for (int i = 0; i < sent.length(); i++) sizes.add(sent.getJSONObject(i).getJSONArray("body").length());
            return sizes;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aWrongApiKeyGetsNoConfigAndNothingIsDetected() throws Exception {
        init();
        LeapCore.start("wrong-api-key", 0);
        // The server answers a fetch with an unknown key with 401, which is recorded as the
        // request's status.
        assertEquals(401, await("odin/api/v1/config/fetch", 1).getInt("status"));
        ExampleHost.launch();
        // A condition that is never true turns waitFor into a plain 3-second pause, giving
        // detection time to run if it were going to; the result is ignored.
        waitFor(() -> false, 3000);
        // find looks without waiting, so null means no such callback arrived during the pause.
        assertNull(ui.find("onConfigFetched"));
        assertNull(ui.find("onInstruction"));
    }
}
