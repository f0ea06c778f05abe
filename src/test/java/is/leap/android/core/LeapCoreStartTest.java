package is.leap.android.core;

import static is.leap.example.ExampleApplication.API_KEY;
import static is.leap.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.analytics.LeapObserverGateway;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.logging.LogUtils;
import is.leap.example.ExampleActivity;
import is.leap.example.ExampleApplication;
import is.leap.example.ExampleHost;
import is.leap.example.StandIn;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The SDK started as a host starts it, against the stand-in server, through the creator's dev-mode prefs. */
@RunWith(RobolectricTestRunner.class)
public class LeapCoreStartTest {
    private StandIn server;
    private Application app;

    @Before
    public void host() throws Exception {
        ExampleHost.newProcess();
        server = StandIn.get();
        app = RuntimeEnvironment.getApplication();
        ExampleHost.useDevMode(app, server.baseUrl);
    }

    @Test
    public void initWiresTheCore() throws Exception {
        app.getSharedPreferences("leap_shared_pref", 0).edit().putBoolean("should_record_logs_in_db", true).commit();
        LeapCore.init(app);

        LeapCoreInternal core = LeapCoreInternal.getInstance();
        assertSame(app, LeapCoreInternal.getApp());
        assertTrue(core.controller instanceof ContextManager);
        assertNotNull(core.repository);
        assertNotNull(core.router);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(CrashHandler.class.getName()));
        assertEquals(server.baseUrl, LeapCoreCache.apiBaseUrl);
        assertEquals(LeapCoreCache.leapUniqueId, LeapCoreInternal.getSharedPref().getLeapUID());
        assertNotNull(LeapObserverGateway.currentFinderEvents);
        assertTrue(waitFor(() -> LogUtils.INSTANCE.getSessionCount(app) == 1, 5000));
        ExampleActivity activity = ExampleHost.launch().get();
        assertSame(activity, LeapCoreInternal.getCurrentActivity());
        // Nothing in init failed: a handled failure would sit in the analytics prefs as a crash.
        assertFalse(saved(), saved().contains("Error in LeapCoreInternal:init") || saved().contains("Error in LeapCoreCache"));
    }

    @Test
    public void startFetchesTheConfigsAndStartsDetection() throws Exception {
        LeapCore.init(app);
        ExampleHost.Ui ui = new ExampleHost.Ui();
        ExampleActivity activity = ExampleHost.launch().get();
        LeapCore.start(API_KEY, Collections.singletonMap("plan", "gold"), null, "START", 0);

        JSONObject fetch = awaitRequest("odin/api/v1/config/fetch", 1).getJSONObject(0);
        assertEquals("PUT", fetch.getString("method"));
        JSONObject headers = fetch.getJSONObject("headers");
        assertEquals(API_KEY, headers.getString("x-jiny-client-id"));
        assertEquals("true", headers.getString("x-config-compressed"));
        assertEquals(LeapCoreCache.sessionId, headers.getString("x-session-id"));
        assertEquals("1.11.21", fetch.getJSONObject("body").getString("wfx_sdkVersion"));
        assertEquals("gold", fetch.getJSONObject("body").getString("plan"));
        assertEquals(API_KEY, LeapCore.getAPIKey());
        assertEquals("gold", LeapCoreCache.getCustomProperties().get("plan"));

        assertNotNull(ui.await(5000, "onConfigFetched"));
        assertEquals("Example flow", LeapCoreCache.getFlowById(301).name);
        assertEquals(2, new JSONArray(LeapCoreInternal.getSharedPref().getLeapConfiguration().getString("data")).length());
        // The loop runs on the screen that was up when the configs came.
        assertNotNull(ui.await(5000, "onWindowDetected", activity.getWindow().getDecorView()));
    }

    @Test
    public void detectionHandsTheAssistThenTheFlowStageToTheUi() throws Exception {
        ExampleHost.Ui ui = start(API_KEY);
        ui.await(5000, "onConfigFetched");
        ExampleHost.launch();

        Object[] assist = ui.await(5000, "onInstruction", "assist-101");
        assertEquals("assist", assist[3]);
        assertEquals("example_title", ((Instruction) assist[2]).assistInfo.identifier);
        ui.core.onAssistActionTaken("assist", (Instruction) assist[2], "optOutClick");

        LeapFlowDiscovery discovery = (LeapFlowDiscovery) ui.await(5000, "onLeapFlowDiscovery")[1];
        assertEquals(201, discovery.id);
        ui.startFlow(discovery.flowId);

        Object[] stage = ui.await(5000, "onInstruction", "stage-501");
        assertEquals("flow", stage[3]);
        assertEquals("example_button", ((Instruction) stage[2]).assistInfo.identifier);
    }

    @Test
    public void analyticsArePostedAndACrashGoesOutOnTheNextStart() throws Exception {
        ExampleHost.Ui ui = start(API_KEY);
        ui.await(5000, "onConfigFetched");
        ActivityController<ExampleActivity> screen = ExampleHost.launch();
        Instruction tip = (Instruction) ui.await(5000, "onInstruction", "assist-101")[2];
        ui.core.onInstructionVisible("assist", tip);
        ui.core.onAssistActionTaken("assist", tip, "optOutClick");
        assertTrue(waitFor(() -> saved().contains("\"element_action\""), 5000));

        screen.pause();
        JSONArray batch = awaitRequest("odin/api/v1/analytics", 1).getJSONObject(0).getJSONArray("body");
        assertEquals("element_seen", batch.getJSONObject(0).getString("eventName"));
        assertEquals("element_action", batch.getJSONObject(1).getString("eventName"));
        assertEquals("example-project", batch.getJSONObject(0).getString("projectId"));
        assertTrue(waitFor(() -> !saved().contains("\"element_"), 5000));

        RuntimeException crash = new RuntimeException("example crash");
        crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("is.leap.android.core.ContextManager", "onActivityResume", "ContextManager.java", 1)});
        Thread thread = new Thread(() -> { throw crash; });
        thread.start();
        thread.join();
        assertTrue(waitFor(() -> saved().contains("example crash"), 5000));

        LeapCore.start(API_KEY, 0);
        JSONObject sent = awaitRequest("odin/api/v1/exception", 1).getJSONObject(0).getJSONObject("body");
        assertEquals("leap_crash", sent.getString("eventName"));
        assertTrue(sent.getString("data").contains("example crash"));
    }

    @Test
    public void analyticsGoOutInBatchesOfFive() throws Exception {
        ExampleHost.Ui ui = start(API_KEY);
        ui.await(5000, "onConfigFetched");
        ExampleHost.launch();
        Instruction tip = (Instruction) ui.await(5000, "onInstruction", "assist-101")[2];
        // Six closes: the sixth event finds the queue full and sends the first five as one batch.
        for (int i = 0; i < 6; i++) ui.core.onAssistActionTaken("assist", tip, "optOutClick");

        assertEquals(5, awaitRequest("odin/api/v1/analytics", 1).getJSONObject(0).getJSONArray("body").length());
    }

    @Test
    public void aWrongApiKeyGetsNoConfigAndNothingIsDetected() throws Exception {
        ExampleHost.Ui ui = start("wrong-api-key");
        assertEquals(401, awaitRequest("odin/api/v1/config/fetch", 1).getJSONObject(0).getInt("status"));
        ExampleHost.launch();
        waitFor(() -> false, 3000);
        assertNull(ui.find("onConfigFetched"));
        assertNull(ui.find("onInstruction"));
    }

    /** The host's start, with the UI stand-in joined between init and start as the UI module joins. */
    private ExampleHost.Ui start(String apiKey) {
        LeapCore.init(app);
        ExampleHost.Ui ui = new ExampleHost.Ui();
        LeapCore.start(apiKey, 0);
        return ui;
    }

    /** The analytics events the core keeps until the server has them. */
    private static String saved() {
        return LeapSharedPref.getAnalyticsSharedPref().getAll().toString();
    }

    /** This test's requests (by its leap id) to the path, once there are at least n of them. */
    private JSONArray awaitRequest(String path, int n) throws Exception {
        JSONArray[] mine = {new JSONArray()};
        waitFor(() -> {
            try {
                mine[0] = new JSONArray();
                JSONArray all = server.received(path);
                for (int i = 0; i < all.length(); i++) {
                    JSONObject request = all.getJSONObject(i);
                    if (LeapCoreCache.leapUniqueId.equals(request.getJSONObject("headers").optString("x-leap-id"))) mine[0].put(request);
                }
                return mine[0].length() >= n;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 8000);
        assertTrue(path + " not received", mine[0].length() >= n);
        return mine[0];
    }
}
