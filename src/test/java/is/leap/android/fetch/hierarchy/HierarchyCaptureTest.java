/*
 * Robolectric tests that build real view trees in a ComponentActivity and run the hierarchy
 * capture on them, with one FinishListener recording every result into two lists that the
 * assertions read. Each test sets the content view and idles the main looper so layout and
 * composition have run before the capture starts. Native views are walked at once, but WebView and
 * Flutter content finish later. The tests answer the WebView through its Robolectric shadow, which
 * records the evaluated script and its callback instead of running it, and answer Flutter through
 * the callback handed to a static listener. A single onFinish marks a completed fetch.
 */
package is.leap.android.fetch.hierarchy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.LayoutKt;
import androidx.compose.ui.layout.RootMeasurePolicy;
import androidx.compose.ui.platform.ComposeView;

import is.leap.android.fetch.hierarchy.flutter.model.HierarchyRequestData;
import is.leap.android.fetch.hierarchy.model.Layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HierarchyCaptureTest {

    /**
     * Every JSON passed to onFinish, in arrival order; its size tells whether and how many times a
     * capture completed, so an empty list means the fetch is still waiting.
     */
    private final List<JSONObject> finished = new ArrayList<>();
    /**
     * Layout maps from onLayoutFinish; only the Flutter fallback test checks them.
     */
    private final List<Map<String, Layout>> layoutMaps = new ArrayList<>();

    private final FinishListener listener = new FinishListener() {
        @Override
        public void onFinish(JSONObject hierarchy) {
            finished.add(hierarchy);
        }

        @Override
        public void onLayoutFinish(Map<String, Layout> layoutMap) {
            layoutMaps.add(layoutMap);
        }
    };

    /**
     * setup() drives the activity through create, start and resume, so the views added later are
     * attached; ComponentActivity supplies the lifecycle owner that ComposeView needs to compose.
     */
    private Activity activity() {
        return Robolectric.buildActivity(ComponentActivity.class).setup().get();
    }

    @Test
    public void capturesNativeViewsWebViewAndComposeSemantics() throws Exception {
        Activity activity = activity();
        LinearLayout root = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setText("Hello");
        title.setBackgroundColor(Color.argb(255, 10, 20, 30));
        WebView webView = new WebView(activity);
        ComposeView composeView = new ComposeView(activity);
        // A composable written in Java takes the composer and the change flags and returns Unit.
        // It lays out one node whose modifier from wfxView carries "compose_tag", the text the
        // test later looks for in the third child.
        composeView.setContent((composer, changed) -> {
            LayoutKt.Layout(TagElementsKt.wfxView(Modifier.Companion, "compose_tag"), RootMeasurePolicy.INSTANCE, composer, 0, 0);
            return Unit.INSTANCE;
        });
        root.addView(title);
        root.addView(webView);
        root.addView(composeView);
        activity.setContentView(root);
        // Runs the queued layout and composition, so the capture sees measured views and a
        // composed tree.
        shadowOf(Looper.getMainLooper()).idle();

        HierarchyUtils.getHierarchy(root, listener, false, activity, "com.example.host", "2.2.4", true);
        // The native walk is done; the WebView's DOM is still pending.
        assertTrue(finished.isEmpty());

        // The second idle runs work the capture posted, which evaluates a script on the WebView;
        // the shadow only records that script and its callback.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("fetchClientHierarchy"));
        // evaluateJavascript hands back a string result JSON-encoded, so the answer is a quoted
        // string holding {"tag":"html"}; the web child later carries the unquoted object text.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"tag\\\":\\\"html\\\"}\"");

        assertEquals(1, finished.size());
        JSONObject json = finished.get(0);
        assertEquals("com.example.host", json.getString("client_package_name"));
        assertNotNull(json.getJSONObject("viewport"));
        JSONArray children = json.getJSONObject("layout").getJSONArray("children");
        // Children follow addView order: the TextView, then the WebView, then the ComposeView.
        assertEquals(3, children.length());
        JSONObject text = children.getJSONObject(0);
        assertEquals("Hello", text.getString("text"));
        // The background Color.argb(255, 10, 20, 30) is split into channels, so r is 10 and b is
        // 30.
        JSONObject rgba = text.getJSONObject("bg_color");
        assertEquals(10, rgba.getInt("r"));
        assertEquals(30, rgba.getInt("b"));
        assertEquals("{\"tag\":\"html\"}", children.getJSONObject(1).getString("web_children"));
        assertTrue(children.getJSONObject(2).toString().contains("compose_tag"));
    }

    @Test
    public void platformHierarchyPlacesEachChildUnderItsParentAtItsIndex() throws Exception {
        Activity activity = activity();
        LinearLayout root = new LinearLayout(activity);
        LinearLayout row = new LinearLayout(activity);
        row.addView(new TextView(activity));
        row.addView(new TextView(activity));
        root.addView(row);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        // Calls the builder directly, so its onFinish gets the root node itself rather than a
        // wrapper with a "layout" key as getHierarchy sends, and the result arrives without any
        // looper idling.
        PlatformHierarchyBuilder.getPlatformHierarchy(root, new HierarchyRequestData("com.example.host", 0, 1080, 1920,
                false, listener, null, null, new HashMap<>(), 0f, false, false), listener);

        JSONObject rowJson = finished.get(0).getJSONArray("children").getJSONObject(0);
        assertEquals(finished.get(0).getString("uuid"), rowJson.getString("parent_uuid"));
        JSONObject second = rowJson.getJSONArray("children").getJSONObject(1);
        assertEquals(rowJson.getString("uuid"), second.getString("parent_uuid"));
        // node_index is the position within the parent counted from 0, so the second TextView of
        // the row gets 1.
        assertEquals(1, second.getInt("node_index"));
    }

    @Test
    public void webFetchKeepsTheHostsScriptSettingOff() throws Exception {
        Activity activity = activity();
        LinearLayout root = new LinearLayout(activity);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(false);
        root.addView(webView);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        HierarchyUtils.getHierarchy(root, listener, false, activity, "com.example.host", "2.2.4", true);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"tag\\\":\\\"html\\\"}\"");

        assertEquals(1, finished.size());
        assertFalse(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void flutterViewWithoutListenerIsWalkedAsAViewGroup() throws Exception {
        Activity activity = activity();
        LinearLayout root = new LinearLayout(activity);
        root.addView(new io.flutter.embedding.android.FlutterView(activity));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        HierarchyUtils.getHierarchy(root, listener, false, activity, "com.example.host", "2.2.4", false);

        assertEquals(1, layoutMaps.size());
        assertEquals(1, finished.size());
        assertEquals(1, finished.get(0).getJSONObject("layout").getJSONArray("children").length());
    }

    @Test
    public void malformedFlutterPayloadStillFinishesTheFetch() throws Exception {
        Activity activity = activity();
        LinearLayout root = new LinearLayout(activity);
        root.addView(new io.flutter.embedding.android.FlutterView(activity));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        List<FlutterCallback> callbacks = new ArrayList<>();
        // The listener is static in HierarchyUtils and this one only stores each callback, so the
        // test can answer later. The finally block clears it so that other tests walk FlutterViews
        // as plain views.
        HierarchyUtils.setFlutterListener((data, callback) -> callbacks.add(callback));
        try {
            HierarchyUtils.getHierarchy(root, listener, false, activity, "com.example.host", "2.2.4", false);
            assertTrue(finished.isEmpty());

            // A reply that is not JSON must still end the fetch with exactly one onFinish.
            callbacks.get(0).onFlutterResponse("not json");

            assertEquals(1, finished.size());
        } finally {
            HierarchyUtils.setFlutterListener(null);
        }
    }
}
