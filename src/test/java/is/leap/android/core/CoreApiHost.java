package is.leap.android.core;

import static is.leap.example.ExampleApplication.API_KEY;
import static is.leap.example.ExampleHost.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.observer.api.ObserverApi;
import is.leap.example.ExampleHost;
import is.leap.example.StandIn;

import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/**
 * The host's side of the API tests: the example host in dev mode against the stand-in server, the
 * UI stand-in joined between init and start, and the stand-in's record of what this test sent.
 */
public abstract class CoreApiHost {
    protected StandIn server;
    protected Application app;
    protected ExampleHost.Ui ui;

    @Before
    public void host() throws Exception {
        server = StandIn.get();
        app = org.robolectric.RuntimeEnvironment.getApplication();
        ExampleHost.useDevMode(app, server.baseUrl);
        // The observer has its own public base-URL setting, which nothing in the SDK sets.
        ObserverApi.CORE_BASE_URL = server.baseUrl;
    }

    /** The SDK is a process singleton; Robolectric gives each test a new app in the same class loader. */
    @After
    public void endProcess() {
        ExampleHost.newProcess();
    }

    /** init, the UI joining, then start with the example's key; returns once the configs are in. */
    protected void start() throws Exception {
        LeapCore.init(app);
        ui = new ExampleHost.Ui();
        LeapCore.start(API_KEY, 0);
        assertTrue("config fetched", configFetched());
    }

    protected boolean configFetched() throws InterruptedException {
        return patiently(() -> ui.find("onConfigFetched") != null, 20000);
    }

    /** Waits on something that takes real time (a request to the stand-in); waitFor reads the real clock. */
    protected static boolean patiently(java.util.function.BooleanSupplier condition, long realMillis) throws InterruptedException {
        return waitFor(condition, realMillis);
    }

    /** This test's requests (by the leap id, or the client-set id) to the path that pass the filter, once there are n. */
    protected JSONArray requests(String path, int n, Predicate<JSONObject> filter) throws Exception {
        JSONArray[] mine = {new JSONArray()};
        patiently(() -> {
            try {
                mine[0] = new JSONArray();
                JSONArray all = server.received(path);
                for (int i = 0; i < all.length(); i++) {
                    JSONObject request = all.getJSONObject(i);
                    if (filter.test(request)) mine[0].put(request);
                }
                return mine[0].length() >= n;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 15000);
        return mine[0];
    }

    protected JSONArray requests(String path, int n) throws Exception {
        return requests(path, n, r -> LeapCoreCache.leapUniqueId.equals(r.optJSONObject("headers").optString("x-leap-id")));
    }

    protected JSONObject await(String path, int n) throws Exception {
        JSONArray found = requests(path, n);
        assertTrue(path + " x" + n + " not received", found.length() >= n);
        return found.getJSONObject(n - 1);
    }
}
