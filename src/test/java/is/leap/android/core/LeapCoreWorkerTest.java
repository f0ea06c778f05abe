/*
 * Robolectric tests for work the core does on its own once booted. Inside a WebView it matches
 * identifiers and relays anchor taps. It reports analytics and survey answers to the host's event
 * callback and to the v2 endpoint, follows lifecycle, orientation and network changes, records
 * logs in the log database and posts observer event batches. The tests boot through CoreApiHost
 * helpers, call listen before start where they later read eventCallback, then launch the example
 * screen and drive the platform by hand. WebView answers are fed through ShadowWebView's stored
 * callbacks, and network changes go through the callbacks registered with the shadow
 * ConnectivityManager.
 */
package is.leap.android.core;

import static is.leap.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import is.leap.android.aui.ui.web.LeapJavascriptInterface;
import is.leap.android.core.contextdetection.detector.JSMaker;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.logging.LogUtils;
import is.leap.android.logging.model.WfxLogEntry;
import is.leap.example.ExampleActivity;
import is.leap.example.ExampleHost;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/** The core's own workers and outputs: web bridge, event callbacks, surveys, lifecycle, logs, observer. */
@RunWith(RobolectricTestRunner.class)
public class LeapCoreWorkerTest extends CoreApiHost {

    @Test
    public void webViewBridgeMatchesWebIdentifiersAndAnchorTouchesReachAnalytics() throws Exception {
        init();
        listen();
        // This key gets a different project config, one that holds web tip 601; its events carry
        // "Example web project" below.
        LeapCore.start("example-web-key", 0);
        assertTrue("config fetched", configFetched());
        ExampleActivity activity = ExampleHost.launch().get();   // its onCreate calls LeapCore.enableWeb
        WebView webView = activity.findViewById(R.id.example_webview);
        ShadowWebView page = shadowOf(webView);
        // The page has its address, as a loaded page has.
        webView.loadDataWithBaseURL("https://example.host/", "<p id='example_web_text'>Welcome</p>", "text/html", "UTF-8", "https://example.host/");
        LeapCore.updateWebViewScale(2f);
        // The scale reaches the cache asynchronously, so the test polls it instead of reading it
        // once.
        assertTrue(waitFor(() -> LeapCoreCache.webViewScale == 2f, 2000));
        // The page's JavaScript interface is the AnchorTouchBridge singleton, so anchor taps from
        // any page reach the same object.
        assertSame(AnchorTouchBridge.getInstance(), page.getJavascriptInterface("LEAP_JS_EVENTINTERFACE"));

        // The detection loop asks the page which web identifiers it holds; the page answers.
        assertTrue(waitFor(() -> "javascript:getMatchedIds();".equals(page.getLastEvaluatedJavascript()), 5000));
        // Before calling getMatchedIds, the core loads a script that defines it; the selector it
        // contains shows the tag and id pair built for example_web_text.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith("javascript:getMatchedIds = function(){"));
        assertTrue(page.getLastLoadedUrl().contains("document.querySelector('P[id=\"example_web_text\"]')"));
        // Feeding a JSON object with an ids array to the stored callback is how the page reports
        // that example_web_text is present.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"ids\":[\"example_web_text\"]}");
        // The core attaches the page's click listener to the tip's anchor (which calls the bridge), and
        // the UI asks the page where the anchor is: the main thread's tasks run one by one, each script seen.
        Set<String> evaluated = new HashSet<>();
        String listener = "addEventListener('click', jinyClickFunction_601)";
        ValueCallback<String> bounds = null;
        // Robolectric's paused main looper only runs queued tasks when told to. The loop runs them
        // one at a time and records the last evaluated script after each, so scripts that a later
        // one overwrites are not missed.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 5000;
        // The loop stops once both the bounds request and the click-listener script have been
        // seen, or after 5 seconds of wall time.
        while ((bounds == null || evaluated.stream().noneMatch(s -> s.contains(listener))) && System.currentTimeMillis() < end) {
            if (!main.isIdle()) {
                main.runOneTask();
            } else {
                // With the queue empty, the fake clock moves 10 ms to release delayed tasks, and a
                // 1 ms sleep lets background threads post more work.
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                Thread.sleep(1);
            }
            String last = String.valueOf(page.getLastEvaluatedJavascript());
            evaluated.add(last);
            // Only the getAssistBounds callback is kept; answering it later plays the page
            // reporting where the anchor is.
            if ("javascript:getAssistBounds();".equals(last)) bounds = page.getLastEvaluatedJavascriptCallback();
        }
        Object[] tip = ui.find("onInstruction", "assist-601");
        assertNotNull(tip);
        assertTrue(((Instruction) tip[2]).assistInfo.isWeb);
        assertTrue(evaluated.toString(), evaluated.stream().anyMatch(s -> s.contains(listener)));
        assertNotNull(evaluated.toString(), bounds);
        // The rectangle is a 100 by 30 area whose top-left corner is at (10, 10).
        bounds.onReceiveValue("{\"left\":10,\"top\":10,\"right\":110,\"bottom\":40}");
        // The UI's scripts find the element.
        assertTrue(JSMaker.getScript("example_web_text", "javascript:click").contains("document.querySelector('P[id=\"example_web_text\"]').click()"));
        assertTrue(JSMaker.getScript("example_web_text", "javascript:focus").contains(".focus()"));
        assertTrue(JSMaker.getScript("example_web_text", "javascript:getAssistBounds").contains("getClientRects()[0]"));

        // The tip shows; the user taps the anchor in the page: the page's listener calls the bridge.
        ExampleHost.showPage(app, null);
        ((AnchorTouchBridge) page.getJavascriptInterface("LEAP_JS_EVENTINTERFACE")).onAnchorTouched(601);
        // eventCallback picks the element_action event whose actionEventType is anchor_click and
        // returns its properties; the project name proves it came from the web project.
        assertEquals("Example web project", eventCallback("element_action", "actionEventType", "anchor_click").get("projectName"));
    }

    @Test
    public void eventCallbacksGetAnalyticsAndSurveysAndSurveysGoToV2() throws Exception {
        init();
        listen();
        LeapCore.start(is.leap.example.ExampleApplication.API_KEY, 0);
        assertTrue("config fetched", configFetched());
        ExampleHost.launch();
        ui.await(5000, "onInstruction", "assist-101");
        LeapJavascriptInterface tip = ExampleHost.showPage(app, null);
        // The event handed to the host carries the project name but leaves out the session id and
        // the SDK version code.
        Map<String, Object> seen = eventCallback("element_seen", null, null);
        assertEquals("Example project", seen.get("projectName"));
        assertFalse(seen.containsKey("sessionId"));
        assertFalse(seen.containsKey("sdkVersionCode"));

        // The survey page sends the user's answers as its action's body list.
        JSONObject answer = new JSONObject().put("wfe_survey_question_id", "q1").put("wfe_survey_question", "Helpful?")
                .put("wfe_survey_answer", "yes").put("required", true);
        // The action is of type "action" and its body is a list of answers; here there is one
        // answer, a required one, to question q1.
        tip.dispatchAction("action", new JSONObject().put("type", "action").put("body", new JSONArray().put(answer)).toString());
        Map<String, Object> survey = eventCallback("survey_submit", null, null);
        assertEquals("Example project", survey.get("projectName"));
        // The survey event given to the host carries the project name but not its id, and its data
        // list renames the answer fields to answer and questionId.
        assertFalse(survey.containsKey("projectId"));
        JSONObject first = ((JSONArray) survey.get("data")).getJSONObject(0);
        assertEquals("yes", first.getString("answer"));
        assertEquals("q1", first.getString("questionId"));

        // Surveys are posted to the v2 analytics path; each entry is typed and keeps its answers
        // under properties.
        JSONArray sent = await("odin/api/v2/analytics", 1).getJSONArray("body");
        assertEquals("wf_survey", sent.getJSONObject(0).getString("type"));
        JSONObject properties = sent.getJSONObject(0).getJSONObject("properties");
        assertEquals("yes", properties.getString("wfu_survey_answer"));
        // The posted properties drop the required flag and carry the answer under the wfu_ prefix;
        // the user id list starts with the cached unique id.
        assertFalse(properties.has("required"));
        assertEquals(LeapCoreCache.leapUniqueId, sent.getJSONObject(0).getJSONArray("userIds").getString(0));
    }

    @Test
    public void lifecycleOrientationAndNetworkReachTheContextManager() throws Exception {
        start();
        ActivityController<ExampleActivity> screen = ExampleHost.launch();
        assertNotNull(ui.await(5000, "onActivityResume", screen.get()));
        // The controller exposed by LeapCoreInternal must be the same object the activity tracker
        // forwards lifecycle events to.
        assertSame(LeapCoreInternal.getController(), LeapCoreInternal.getInstance().activityTracker.activityHandler);

        // A copy of the current configuration with only the orientation changed is handed straight
        // to the app, as the system does on rotation.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.onConfigurationChanged(landscape);
        assertNotNull(ui.await(5000, "onOrientationChange", Configuration.ORIENTATION_LANDSCAPE));

        // The default network changes: the configs are fetched again.
        int before = server.received("odin/api/v1/config/fetch", LeapCoreCache.leapUniqueId, 1).length();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reporting two different networks in turn gives each registered callback a switch from
        // network 1 to network 2, which the test expects to trigger a refetch.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onCapabilitiesChanged(ShadowNetwork.newInstance(1), null);
            cb.onCapabilitiesChanged(ShadowNetwork.newInstance(2), null);
        }
        JSONObject refetch = await("odin/api/v1/config/fetch", before + 1);
        assertEquals("PUT", refetch.getString("method"));

        screen.pause();
        assertNotNull(ui.await(5000, "onActivityPause"));
    }

    @Test
    public void logsAreRecordedInTheLogDbWhenThePreferenceIsOn() throws Exception {
        // Committed before start so database logging is on from the first entry of the session.
        app.getSharedPreferences("leap_shared_pref", 0).edit().putBoolean("should_record_logs_in_db", true).commit();
        start();
        // Setting the user id, and later the app locale, gives the core user-profile network work
        // to log; showing the tip is expected to add Finder entries.
        LeapCore.setUniqueId("user-logs", 0);
        ExampleHost.launch();
        ui.await(5000, "onInstruction", "assist-101");
        ExampleHost.showPage(app, null);
        LeapCore.setAppLocale("hin");
        Set<String> seen = new HashSet<>();
        // Each poll reads up to 1000 entries oldest first and rebuilds the set as
        // type/title/subType strings. The wait ends once a UserProfile network entry and a Finder
        // entry both exist. Its result is ignored, because the assertions below report the whole
        // set.
        waitFor(() -> {
            seen.clear();
            for (WfxLogEntry e : LogUtils.fetchLogList(app, 0, 1000, null, "ASC"))
                seen.add(e.getType() + "/" + e.getTitle() + "/" + e.getSubType());
            return seen.stream().anyMatch(s -> s.startsWith("Network/UserProfile"))
                    && seen.stream().anyMatch(s -> s.startsWith("Finder/"));
        }, 15000);
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("Network/Config")));
        assertTrue(seen.toString(), seen.contains("App/resumed/ExampleActivity"));
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("Finder/")));
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("Network/UserProfile")));
        // All of the entries above belong to a single logging session.
        assertEquals(1, LogUtils.INSTANCE.getSessionCount(app));
    }

    @Test
    public void observerEventsReachTheStandInUnderTheApiKeySetLast() throws Exception {
        start();
        // The host sets another key; the observer posts to the core's base URL (the dev-mode setting's).
        LeapCore.setAPIKey("second-api-key");
        // The observer posts every 50 events; each visit of the screen makes a resume and a pause event.
        for (int i = 0; i < 30; i++) ExampleHost.launch().pause().stop().destroy();
        JSONObject logs = await("odin/api/v1/apps/logs", 1);
        assertEquals("second-api-key", logs.getJSONObject("headers").getString("x-jiny-client-id"));
        JSONArray batch = logs.getJSONArray("body");
        Set<String> names = new HashSet<>();
        for (int i = 0; i < batch.length(); i++) names.add(batch.getJSONObject(i).getString("message"));
        assertTrue(names.toString(), names.contains("on_activity_resume") && names.contains("on_activity_pause"));
        // Events name the activity class, so the example screen's class appears in the batch text.
        assertTrue(batch.toString().contains("is.leap.example.ExampleActivity"));
        assertEquals(50, batch.length());
    }
}
