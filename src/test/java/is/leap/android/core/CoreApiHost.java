package is.leap.android.core;

import static is.leap.example.ExampleApplication.API_KEY;
import static is.leap.example.ExampleHost.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import is.leap.android.LeapSharedPref;
import is.leap.android.aui.Leap;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.example.ExampleHost;
import is.leap.example.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/**
 * The host's side of the API tests: the example host in dev mode against the stand-in server, the
 * SDK started with its UI and the recorder joined between the core and the UI, and the stand-in's
 * record of what this test sent.
 */
public abstract class CoreApiHost {
    /** What a page's close button dispatches (window.JinyAndroid.dispatchAction). */
    protected static final String CLOSE = "{\"type\":\"action\",\"body\":{\"close\":true}}";

    protected StandIn server;
    protected Application app;
    protected ExampleHost.Ui ui;
    /** The analytics events the host's event callback got since listen(). */
    private final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    public void host() throws Exception {
        server = StandIn.get();
        app = org.robolectric.RuntimeEnvironment.getApplication();
        ExampleHost.useDevMode(app, server.baseUrl);
    }

    /** The SDK is a process singleton; Robolectric gives each test a new app in the same class loader. */
    @After
    public void endProcess() {
        ExampleHost.newProcess();
    }

    /** The host's init with the UI (Leap.init), the recorder joined between the core and the UI. */
    protected void init() {
        Leap.init(app);
        ui = new ExampleHost.Ui();
    }

    /** init, then start with the example's key; returns once the configs are in. */
    protected void start() throws Exception {
        init();
        LeapCore.start(API_KEY, 0);
        assertTrue("config fetched", configFetched());
    }

    protected boolean configFetched() throws InterruptedException {
        return waitFor(() -> ui.find("onConfigFetched") != null, 20000);
    }

    /** The n-th of this test's requests (by its leap id) to the path. */
    protected JSONObject await(String path, int n) throws Exception {
        JSONArray found = server.received(path, LeapCoreCache.leapUniqueId, n);
        assertTrue(path + " x" + n + " not received", found.length() >= n);
        return found.getJSONObject(n - 1);
    }

    /** Joins the host's event callback, which gets each analytics event as the core sends it. */
    protected void listen() {
        LeapCoreInternal.setLeapEventCallbacks(event -> {
            synchronized (events) { events.add(event); }
        });
    }

    /** The newest event by that name (with that value under the key, when a key is given) the callback got. */
    protected Map<String, Object> eventCallback(String name, String key, Object value) throws InterruptedException {
        Map<String, Object>[] found = new Map[1];
        waitFor(() -> {
            synchronized (events) {
                for (Map<String, Object> e : events)
                    if (name.equals(e.get("eventName")) && (key == null || value.equals(e.get(key)))) found[0] = e;
            }
            return found[0] != null;
        }, 10000);
        assertNotNull(name + " callback", found[0]);
        return found[0];
    }

    /** The analytics events the core keeps until the server has them. */
    protected static String saved() {
        return LeapSharedPref.getAnalyticsSharedPref().getAll().toString();
    }
}
