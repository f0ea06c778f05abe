/*
 * Checks the rules the SDK's decisions rest on, some end to end and some on single classes. The
 * end-to-end tests restart the SDK with startProcess, which drops its statics but keeps prefs and
 * files. Dismissal limits and stored configs therefore carry over as they would between app
 * launches. The other tests feed the segment parser, property comparison, config parsing,
 * connected projects and the request queue directly. Terminations are read from the
 * project_termination events the joined callback receives.
 */
package is.leap.android.core;

import static is.leap.example.ExampleApplication.API_KEY;
import static is.leap.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import is.leap.android.LeapSharedPref;
import is.leap.android.aui.ui.web.LeapJavascriptInterface;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.networking.QueueExecutor;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.networking.http.HttpHelper;
import is.leap.android.core.networking.http.WfxPriorityCallable;
import is.leap.android.observer.api.http.RequestHelper;
import is.leap.example.ExampleHost;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: termination frequencies, segment operators, config status handling, the request queue. */
@RunWith(RobolectricTestRunner.class)
public class LeapCoreRulesTest extends CoreApiHost {

    /** A new process of the same app: the SDK's statics go, its prefs and files stay. */
    private void startProcess(String apiKey) throws Exception {
        // Waits for the config by default; only a start that should not bring one passes false.
        startProcess(apiKey, true);
    }

    private void startProcess(String apiKey, boolean configExpected) throws Exception {
        // The old process ends before init, so the new init works on a fresh singleton.
        endProcess();
        init();
        // The event callback is joined again for the new process.
        listen();
        LeapCore.start(apiKey, 0);
        // Skipped when the start is not expected to report a fetched config, as for the key whose
        // app has no projects.
        if (configExpected) assertTrue("config fetched", configFetched());
    }

    private Map<String, Object> termination(String rule) throws InterruptedException {
        // Finds the newest project_termination with that rule, failing after 10 s if there is
        // none.
        return eventCallback("project_termination", "terminationRule", rule);
    }

    @Test
    public void assistsAndDiscoveriesEndAtTheirDismissalAndSessionLimits() throws Exception {
        startProcess("example-rules-key");
        ExampleHost.launch();
        ui.await(5000, "onInstruction", "assist-701");
        LeapJavascriptInterface tip = ExampleHost.showPage(app, null);
        tip.dispatchAction("action", CLOSE);
        // Closing the tip ends its project under the assist-dismiss rule.
        Map<String, Object> ended = termination("At Assist dismiss by user");
        assertNotNull(ended);
        assertEquals("Example rules project", ended.get("projectName"));

        // With the tip gone the discovery offers its flow on its page; the user closes it (limit 1).
        LeapFlowDiscovery discovery = (LeapFlowDiscovery) ui.await(5000, "onLeapFlowDiscovery")[1];
        assertEquals(801, discovery.id);
        // Closing the discovery's page ends the flow project under the discovery-dismiss rule.
        ExampleHost.showPage(app, tip).dispatchAction("action", CLOSE);
        assertEquals("Example rules flow", termination("At discovery dismiss by user").get("projectName"));

        // Neither comes back, now or in the next session (the tip was also seen in one session, its limit).
        ui.calls.clear();
        ExampleHost.launch();
        // The condition never holds; it gives detection a fixed 2.5 s to run.
        waitFor(() -> false, 2500);
        assertNull(ui.find("onInstruction", "assist-701"));
        assertNull(ui.find("onLeapFlowDiscovery"));
        // A restart keeps the prefs the limits are counted in, so the same check is repeated in a
        // new session.
        startProcess("example-rules-key");
        ExampleHost.launch();
        waitFor(() -> false, 2500);
        assertNull(ui.find("onInstruction", "assist-701"));
        assertNull(ui.find("onLeapFlowDiscovery"));
        // The assist is still in the loaded config, so its absence comes from the limits and not
        // from a missing assist.
        assertTrue(LeapCoreCache.assistList.stream().anyMatch(a -> a.id == 701));
    }

    @Test
    public void segmentRulesBlockWhenTheirOperatorHolds() throws Exception {
        // These are the user's properties: one string and three numbers. The TIME rows read
        // sinceInstall in seconds, so 7200 is two hours.
        Map<String, String> strings = new HashMap<>();
        Map<String, Long> longs = new HashMap<>();
        strings.put("plan", "free");
        longs.put("visits", 5L);
        longs.put("appVersionCode", 12L);
        longs.put("sinceInstall", 7200L);

        // One rule per segment: a rule that holds blocks the segment; a property the user lacks never blocks.
        String[][] cases = {
                {"STRING", "IS", "plan", "free", null, "false"},
                {"STRING", "IS_NOT", "plan", "pro", null, "false"}, {"STRING", "IS", "country", "de", null, "true"},
                {"INTEGER", "IS_EQUAL_TO", "visits", "5", null, "false"}, {"INTEGER", "IS_NOT_EQUAL_TO", "visits", "5", null, "true"},
                {"INTEGER", "GREATER_THAN", "visits", "3", null, "false"}, {"INTEGER", "LESS_THAN", "visits", "3", null, "true"},
                {"APP_VERSION_CODE", "GREATER_THAN_OR_EQUAL_TO", "appVersionCode", "12", null, "false"},
                {"APP_VERSION_CODE", "LESS_THAN_OR_EQUAL_TO", "appVersionCode", "11", null, "true"},
                {"TIME", "TIME_ELAPSED_GREATER_THAN", "sinceInstall", "1", "Hours", "false"},
                {"TIME", "TIME_ELAPSED_LESS_THAN", "sinceInstall", "60", "Minutes", "true"},
                {"TIME", "TIME_ELAPSED_GREATER_THAN", "sinceInstall", "7200", null, "true"},
        };
        // Each row holds dataType, operator, property key, value, unit and the expected isValid.
        // For example, plan IS free holds, so that segment is invalid. country is unset, so its
        // rule cannot hold and the segment stays valid. 7200 s is more than 1 hour, so that rule
        // holds and the segment is invalid. 7200 s is not less than 60 minutes, so that rule fails
        // and the segment is valid.
        for (String[] c : cases) {
            // The joined row is the message, so a failing row names itself.
            assertEquals(String.join(" ", c), Boolean.parseBoolean(c[5]),
                    segment(rule(c[0], c[1], c[2], c[3], c[4])).isValid(longs, strings));
        }
        // Blocks are OR'ed, the rules inside a block AND'ed.
        String blocked = rule("STRING", "IS", "plan", "free", null), open = rule("INTEGER", "LESS_THAN", "visits", "3", null);
        // There are two OR blocks. The first is invalid because plan IS free holds; the second is
        // valid because visits 5 is not below 3. One valid block makes the segment valid.
        assertTrue(segment(blocked + "]},{\"andBlocks\":[" + open).isValid(longs, strings));
        // The same two rules in one AND block: invalid AND valid gives invalid.
        assertFalse(segment(blocked + "," + open).isValid(longs, strings));
        // A segment without orBlocks has no rule that could hold, so it is valid.
        assertTrue(Segment.fromJson(new JSONObject("{\"segmentId\":\"s\",\"lastUpdatedAt\":\"t\",\"configPath\":\"c\"}")).isValid(longs, strings));
    }

    /**
     * Builds one CUSTOM rule as JSON text, leaving the unit key out when unit is null.
     */
    private static String rule(String dataType, String operator, String key, String value, String unit) {
        return "{\"id\":\"r\",\"name\":\"r\",\"propertyType\":\"CUSTOM\",\"propertyKey\":\"" + key + "\",\"dataType\":\"" + dataType
                + "\",\"operator\":\"" + operator + "\",\"value\":\"" + value + "\"" + (unit == null ? "" : ",\"unit\":\"" + unit + "\"") + "}";
    }

    /**
     * Puts the rule text in the andBlocks of a single OR block. Text that closes that list and
     * opens another, as at 565, makes two blocks.
     */
    private static Segment segment(String andBlock) throws Exception {
        return Segment.fromJson(new JSONObject("{\"segmentId\":\"s\",\"lastUpdatedAt\":\"t\",\"configPath\":\"c\",\"orBlocks\":[{\"andBlocks\":[" + andBlock + "]}]}"));
    }

    @Test
    public void configStatusNotModifiedAndAnUnreachableServerUseTheCacheAndNotFoundDeletesIt() throws Exception {
        // The first start fetches and stores the config in prefs.
        startProcess(API_KEY);
        LeapSharedPref prefs = LeapSharedPref.getInstance();
        assertNotNull(prefs.getLeapConfiguration());

        // The next start sends the stored headers; the server has nothing newer (304) and the stored config is used.
        startProcess(API_KEY);
        // The second start's fetch is answered with 304.
        assertEquals(304, await("odin/api/v1/config/fetch", 2).getInt("status"));
        // Assist 101 is loaded from the stored config.
        assertTrue(LeapCoreCache.assistList.stream().anyMatch(a -> a.id == 101));

        // The server can't be reached (the connection is refused): the stored config, its content on
        // disk, is used all the same.
        ProjectConfig stored = LeapConfig.fromJsonString(prefs.getLeapConfiguration().toString()).buildProjectConfig();
        // An empty file is made at each content path, so the content is on disk.
        for (String path : LeapCoreCache.buildAuiContentMap(stored.contents).values()) {
            new File(path).getParentFile().mkdirs();
            assertTrue(new File(path).createNewFile());
        }
        int closedPort;
        // Binding port 0 takes a free port, and the try closes the socket at once, leaving nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0)) { closedPort = socket.getLocalPort(); }
        // Only the port in the base URL is swapped; a base on port 8080, for example, then points
        // at the closed port.
        ExampleHost.useDevMode(app, server.baseUrl.replaceFirst(":\\d+/", ":" + closedPort + "/"));
        startProcess(API_KEY);
        // Assist 101 still loads even though the fetch could not connect.
        assertTrue(LeapCoreCache.assistList.stream().anyMatch(a -> a.id == 101));
        // The working server is restored for the next start.
        ExampleHost.useDevMode(app, server.baseUrl);

        // A key whose app has no projects: configStatus 404 deletes the stored config and the assists.
        startProcess("example-empty-key", false);
        // The third fetch is sent with the empty key as the client id.
        assertEquals("example-empty-key", await("odin/api/v1/config/fetch", 3).getJSONObject("headers").getString("x-jiny-client-id"));
        assertTrue(waitFor(() -> LeapSharedPref.getInstance().getLeapConfiguration() == null, 5000));
        // The UI receives a reset context event.
        assertNotNull(ui.await(5000, "onLeapContextEvent", "reset"));
        assertTrue(LeapCoreInternal.getController().assistManager.getAssistsToShow().isEmpty());
    }

    @Test
    public void theRequestQueueGoesOnPastAFailedTaskAndNoRequestWaitsForeverOnARead() throws Exception {
        init();
        QueueExecutor queue = QueueExecutor.getPublicAPIQueueExecutorInstance();
        // The first task throws inside the queue.
        queue.executeInQueue(new WfxPriorityCallable("fails", QueueExecutor.getPriority()) {
            public Object call() { throw new IllegalStateException("task failed"); }
        });
        AtomicBoolean ran = new AtomicBoolean();
        // This task is queued behind the failing one and must still run within 5 s.
        queue.executeInQueue(new WfxPriorityCallable("next", QueueExecutor.getPriority()) {
            public Object call() { ran.set(true); return null; }
        });
        assertTrue(waitFor(ran::get, 5000));

        // A server that accepts and then stalls ends the request at the read timeout.
        assertTrue(HttpHelper.openConnection(new Http.Request("GET").url(server.baseUrl)).getReadTimeout() > 0);
        assertTrue(RequestHelper.request(new is.leap.android.observer.api.http.Http.Request("GET").url(server.baseUrl)).getReadTimeout() > 0);
    }

    @Test
    public void flushCountsOnlyChangedProperties() {
        Map<String, Object> saved = new HashMap<>();
        saved.put("plan", "gold");
        saved.put("visits", 5);
        // A Long 5 against a saved Integer 5 counts as equal, so numbers are compared by value
        // across types.
        assertTrue(LeapCoreInternal.areAllPropertiesEqual(props("visits", 5L), saved));
        // An empty string for a key that was never saved counts as no change.
        assertTrue(LeapCoreInternal.areAllPropertiesEqual(props("country", ""), saved));
        // An empty string for a saved key is a change.
        assertFalse(LeapCoreInternal.areAllPropertiesEqual(props("plan", ""), saved));
        // A Date value counts as a change.
        assertFalse(LeapCoreInternal.areAllPropertiesEqual(props("since", new java.util.Date(0)), saved));
        // With no saved properties, every property is a change.
        assertFalse(LeapCoreInternal.areAllPropertiesEqual(props("plan", "gold"), null));
    }

    @Test
    public void aConfigWithDiscoveriesAndNoIconSettingParses() throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
                Paths.get("example/data/apps/example-rules-key/projects/example-rules-flow.json")), "UTF-8"));
        // iconSetting is removed so that parsing must work without it.
        json.remove("iconSetting");
        // The discovery must still be parsed, with its id 801.
        ProjectConfig config = ProjectConfig.parse(json, app.getFilesDir().getPath(), null);
        assertEquals(801, config.discoveries.get(0).id);
    }

    @Test
    public void connectedProjectsThatListEachOtherAreFoundOnce() throws Exception {
        String dir = "example/data/apps/example-aui-key/projects/";
        String menu = new String(Files.readAllBytes(Paths.get(dir + "menu.json")), "UTF-8");
        JSONObject flow = new JSONObject(new String(Files.readAllBytes(Paths.get(dir + "menu-flow.json")), "UTF-8"));
        // The flow now lists the menu back, so each of the two projects names the other.
        flow.put("connectedProjects", new JSONArray().put(new JSONObject().put("projectId", "aui-menu")));
        LeapConfig config = new LeapConfig(Arrays.asList(menu, flow.toString()), null, null, null, 200, null, null);
        // The configs are handed over as plain JSON text.
        config.setCompressed(false);
        // Starting from aui-menu, each project is found once, giving 2 configs.
        assertEquals(2, config.findMatchingConfigs("aui-menu", app.getFilesDir().getPath()).size());
    }

    /**
     * Builds a map with a single entry.
     */
    private static Map<String, Object> props(String key, Object value) {
        Map<String, Object> props = new HashMap<>();
        props.put(key, value);
        return props;
    }
}
