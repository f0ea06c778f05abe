/*
 * Each test starts the SDK, or only inits it, then calls one LeapCore method a host would call. It
 * checks the result in three places: the requests the test server recorded for this run's leap id,
 * the shared preferences, and LeapCoreCache. await(path, n) fails unless at least n requests to
 * the path have arrived, so the n in each call states how many fetches the steps so far must have
 * caused.
 */
package is.leap.android.core;

import static is.leap.example.ExampleApplication.API_KEY;
import static is.leap.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.example.ExampleHost;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

/** The calls a host makes on LeapCore after start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LeapCoreApiTest extends CoreApiHost {

    @Test
    public void flushSkipsUnchangedPropertiesAndRefetchesChangedOnes() throws Exception {
        start();
        // The start's own fetch is awaited first, so the flush's refetch is the second one.
        await("odin/api/v1/config/fetch", 1);
        Map<String, Object> props = new HashMap<>();
        props.put("plan", "gold");
        // A property not yet saved counts as a change, so this flush fetches again with the
        // property in the body and keeps it in the cache.
        LeapCore.flush(props, 0);
        JSONObject body = await("odin/api/v1/config/fetch", 2).getJSONObject("body");
        assertEquals("gold", body.getString("plan"));
        assertEquals("gold", LeapCoreCache.getCustomProperties().get("plan"));

        // The same key and value in a new map is no change, so no fetch may follow.
        LeapCore.flush(new HashMap<>(props), 0);
        // The condition never holds; it only gives a stray fetch 1.5 s to arrive.
        waitFor(() -> false, 1500);
        // With n = 0 every request so far is read, and there must still be only the 2 from the
        // start and the first flush.
        assertEquals(2, server.received("odin/api/v1/config/fetch", LeapCoreCache.leapUniqueId, 0).length());
    }

    @Test
    public void disableSendsLeapSdkDisableAndStopsDetection() throws Exception {
        start();
        ExampleHost.launch();
        // An instruction for assist-101 shows that detection was running before disable.
        assertNotNull(ui.await(5000, "onInstruction", "assist-101"));

        LeapCore.disable();
        JSONArray sent = await("odin/api/v1/analytics", 1).getJSONArray("body");
        // The disable event is checked as the last one in the batch, since events from the assist
        // can share the same body.
        assertEquals("leap_sdk_disable", sent.getJSONObject(sent.length() - 1).getString("eventName"));
        assertFalse(LeapCoreCache.isLeapEnabled);
        assertFalse(LeapCoreCache.isReady);
        assertNull(LeapCoreCache.assistList);
    }

    @Test
    public void logoutClearsTheUserAndMakesANewId() throws Exception {
        start();
        Map<String, Object> props = new HashMap<>();
        props.put("plan", "gold");
        // Each kind of user state is set up first so that logout has something to clear: a custom
        // property here, a seen assist, and a stored offline project.
        LeapCore.flush(props, 0);
        ExampleHost.launch();
        ui.await(5000, "onInstruction", "assist-101");
        // Showing the page makes an element_seen event under the old id.
        ExampleHost.showPage(app, null);
        LeapCore.offlineSync(Collections.singletonList("example-deployment"));
        assertTrue(waitFor(() -> LeapSharedPref.getInstance().getLeapProjectConfiguration("example-deployment") != null, 5000));
        String oldId = LeapCoreCache.leapUniqueId;

        LeapCore.logout();
        assertNotNull(ui.find("onLogout"));
        assertNotEquals(oldId, LeapCoreCache.leapUniqueId);
        assertEquals(LeapCoreCache.leapUniqueId, LeapSharedPref.getInstance().getLeapUID());
        assertNull(LeapCoreCache.getCustomProperties());
        assertNull(LeapCoreCache.instance.storage.getLanguage());
        assertNull(LeapSharedPref.getInstance().getLeapConfiguration());
        assertNull(LeapSharedPref.getInstance().getLeapProjectConfiguration("example-deployment"));
        List<String> offline = LeapSharedPref.getInstance().getOfflineSyncList();
        assertTrue(offline == null || offline.isEmpty());
        // Events from before logout are still sent under the old id; its first analytics request
        // starts with the element_seen from the page shown above.
        JSONArray flushed = server.received("odin/api/v1/analytics", oldId, 1);
        assertEquals("element_seen", flushed.getJSONObject(0).getJSONArray("body").getJSONObject(0).getString("eventName"));
    }

    @Test
    public void setUniqueIdFetchesWithTheProfileAndPutsItOnChange() throws Exception {
        start();
        LeapCore.setUniqueId("user-1", 0);
        JSONObject fetch = await("odin/api/v1/config/fetch", 1);
        // The fetch body carries the id under wfxProfile.
        assertEquals("user-1", fetch.getJSONObject("body").getJSONObject("wfxProfile").getString("id"));
        assertTrue(LeapSharedPref.getInstance().isUniqueIdSetByClient());
        assertNotNull(ui.find("onSetUserIdCalledByClient"));

        // A change in the user's state (here the language the host sets) puts the profile (the user's id in its body).
        int puts = server.received("odin/api/v1/profile", null, 0).length();
        LeapCore.setAppLocale("hin");
        // puts, counted before the locale was set, is the index of the new request: with 2 earlier
        // puts, the call waits for 3 and reads index 2.
        JSONObject profile = server.received("odin/api/v1/profile", null, puts + 1).getJSONObject(puts);
        assertEquals("PUT", profile.getString("method"));
        assertEquals("user-1", profile.getJSONObject("body").getString("id"));
        assertEquals("hin", profile.getJSONObject("body").getJSONObject("properties").getString("language_selected"));
    }

    @Test
    public void offlineSyncStoresTheDeploymentsAndTheNetworkMonitorRefetches() throws Exception {
        start();
        await("odin/api/v1/config/fetch", 1);
        // The deployment id is given twice; the fetch header and the stored list must each hold it
        // once.
        LeapCore.offlineSync(java.util.Arrays.asList("example-deployment", "example-deployment"));
        JSONObject fetch = await("odin/api/v1/config/fetch", 2);
        assertEquals("[\"example-deployment\"]", fetch.getJSONObject("headers").getString("x-jiny-deployment-ids"));
        LeapSharedPref prefs = LeapSharedPref.getInstance();
        assertTrue(waitFor(() -> prefs.getLeapProjectConfiguration("example-deployment") != null, 5000));
        assertEquals(Collections.singletonList("example-deployment"), prefs.getOfflineSyncList());

        // The network drops and comes back: a project listed offline without a stored config is fetched again.
        prefs.clearProjectIdConfig("example-deployment");
        // Along with the project's config, the saved response headers for offline configs are
        // replaced by an empty object.
        prefs.saveOfflineProjectConfigResponseHeaders(new JSONObject());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every NetworkCallback the SDK registered gets the same network lost and then available,
        // as a reconnect would deliver them.
        Network network = ShadowNetwork.newInstance(7);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(network);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(network);
        // A reconnect while a listed project is missing from storage must cause a third fetch,
        // which stores the config again.
        await("odin/api/v1/config/fetch", 3);
        assertTrue(waitFor(() -> prefs.getLeapProjectConfiguration("example-deployment") != null, 5000));
        // Back again with every listed project stored: the offline configs are built from storage and handed to the UI.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(network);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(network);
        assertNotNull(ui.await(5000, "onOfflineConfigFetched"));

        // An empty list turns offline sync off: the list and the stored project config are both
        // removed.
        LeapCore.offlineSync(Collections.emptyList());
        List<String> cleared = prefs.getOfflineSyncList();
        assertTrue(cleared == null || cleared.isEmpty());
        assertNull(prefs.getLeapProjectConfiguration("example-deployment"));
    }

    @Test
    public void selfHostedBaseUrlLoadsTheSegmentedConfigsWithAnalyticsOff() throws Exception {
        init();
        // This is set after init and before start, so the start loads its configs from the
        // self-hosted base.
        LeapCore.setSelfHostedBaseUrl(server.baseUrl);
        // The getter appends vendor to the base, so a base ending in a slash gets vendor right
        // after it.
        assertEquals(server.baseUrl + "vendor", LeapCore.getSelfHostedBaseUrl());
        // Requests to vendor/ made earlier are counted so that paths() looks only at this start's
        // requests.
        int files = server.received("vendor/").length();
        Map<String, Object> props = new HashMap<>();
        props.put("plan", "free");
        LeapCore.start(API_KEY, props, null, "START", 0);
        assertTrue("config fetched", configFetched());
        List<String> paths = paths(server.received("vendor/"), files);
        assertTrue(paths.toString(), paths.contains("vendor/segmentation.json") && paths.contains("vendor/configs/example.json"));
        // The paying-users segment's rule ("plan IS free" holds) keeps its config away from this user.
        assertFalse(paths.toString(), paths.contains("vendor/configs/example-web.json"));

        // Detection runs on the self-hosted configs; what the user sees is not sent anywhere.
        ExampleHost.launch();
        ui.await(5000, "onInstruction", "assist-101");
        ExampleHost.showPage(app, null);
        waitFor(() -> false, 1500);
        // No analytics are kept for sending, and no request under odin/ carries this user's id.
        assertTrue(LeapSharedPref.getAnalyticsSharedPref().getAll().isEmpty());
        assertFalse(server.received("odin/").toString().contains(LeapCoreCache.leapUniqueId));

        // The property changes: the segment now holds for the user and its config is downloaded.
        props.put("plan", "pro");
        LeapCore.flush(props, 0);
        assertTrue(waitFor(() -> {
            try {
                // waitFor takes a condition that cannot throw checked exceptions, so JSON errors
                // from paths are rethrown unchecked.
                return paths(server.received("vendor/"), files).contains("vendor/configs/example-web.json");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 15000));

    }

    /**
     * Lists the path of each recorded request from index from onward; with 3 requests before the
     * start and 7 now, it returns the paths at indexes 3 to 6.
     */
    private static List<String> paths(JSONArray received, int from) throws Exception {
        List<String> paths = new java.util.ArrayList<>();
        for (int i = from; i < received.length(); i++) paths.add(received.getJSONObject(i).getString("path"));
        return paths;
    }
}
