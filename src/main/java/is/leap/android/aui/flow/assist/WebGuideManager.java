package is.leap.android.aui.flow.assist;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import is.leap.android.aui.overlay.assist.listener.CompletionListener;
import is.leap.android.aui.overlay.assist.listener.RectListener;
import is.leap.android.aui.ui.overlay.OverlayViews;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.contextdetection.detector.JSMaker;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guides on a web element of the host's WebView. The core's JSMaker builds a named function for the
 * element ("javascript:getAssistBounds", "javascript:click" or "javascript:focus"); it is defined in
 * the page and then called. Bounds results go to the RectListener (in overlay coordinates), a
 * performed click to the CompletionListener.
 */
public class WebGuideManager {
    static final String BOUNDS = "javascript:getAssistBounds";
    static final String CLICK = "javascript:click";

    private final AppExecutors executors;
    private final CompletionListener completionListener;
    private final RectListener rectListener;
    private final OverlayViews host;
    private final ViewTreeObserver.OnScrollChangedListener scrollListener;
    private final Runnable boundsTask;
    private WeakReference<View> containerRef;
    private WeakReference<View> anchorRef;
    private String boundsScript;
    private boolean tracking;
    private Rect lastRect;

    WebGuideManager(AppExecutors executors, CompletionListener completionListener,
                    RectListener rectListener, OverlayViews host) {
        this.executors = executors;
        this.completionListener = completionListener;
        this.rectListener = rectListener;
        this.host = host;
        this.boundsTask = new Runnable() {
            @Override
            public void run() {
                if (!tracking || boundsScript == null) return;
                evaluate(host.getWebView(), boundsScript, BOUNDS);
            }
        };
        this.scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                WebGuideManager.this.executors.mainThread().removeCallbacks(boundsTask);
                WebGuideManager.this.executors.mainThread().post(boundsTask);
            }
        };
    }

    /**
     * The script that defines the element's function for this assist type; null when the core
     * knows no such web element.
     */
    static String resolveScript(String identifier, String type) {
        return JSMaker.getScript(identifier, resolveAction(type));
    }

    /** A CLICK assist clicks the element; every other type reads its bounds. */
    static String resolveAction(String type) {
        return "CLICK".equals(type) ? CLICK : BOUNDS;
    }

    void showTip(WebView webView, String script, String action) {
        if (BOUNDS.equals(action)) boundsScript = script;
        evaluate(webView, script, action);
    }

    /**
     * Defines the function with the given script and calls it by its name (the tag). Runs on the
     * main thread, where WebView calls must be made.
     */
    void evaluate(final WebView webView, final String js, final String tag) {
        if (webView == null || js == null || tag == null) return;
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
                webView.evaluateJavascript(tag + "();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        onResult(webView, tag, value);
                    }
                });
            }
        });
    }

    private void onResult(WebView webView, String tag, String value) {
        JSONObject result = parse(value);
        if (result == null) return;
        if (CLICK.equals(tag)) {
            if (result.optBoolean("click_performed", false)) completionListener.onFinished();
            return;
        }
        if (!BOUNDS.equals(tag)) return;
        View root = host.getOverlayView();
        if (root == null) return;
        Rect webViewRect = ViewRectUtil.getRelativeRect(root, webView);
        int[] offset = webViewRect == null ? new int[]{0, 0} : new int[]{webViewRect.left, webViewRect.top};
        Rect bounds = ViewRectUtil.parseRect(result, offset);
        if (bounds == null) return;
        if (!tracking) {
            // The first result places the assist; tracking then follows the element.
            rectListener.onViewportChanged(bounds);
            return;
        }
        if (bounds.equals(lastRect)) return;
        lastRect = bounds;
        ViewRectUtil.dispatchBound(host.getActivity(), ViewUtils.getView(containerRef), ViewUtils.getView(anchorRef), bounds, rectListener);
    }

    private static JSONObject parse(String value) {
        if (value == null || value.isEmpty() || "null".equals(value)) return null;
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Follows the element while the page or the overlay scrolls, re-reading its bounds each time.
     */
    void startTracking(View container, View anchor, Rect bounds) {
        stopTracking();
        tracking = true;
        lastRect = bounds;
        containerRef = new WeakReference<>(container);
        anchorRef = new WeakReference<>(anchor);
        if (container != null) container.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        ViewRectUtil.dispatchBound(host.getActivity(), container, anchor, bounds, rectListener);
    }

    void stopTracking() {
        tracking = false;
        lastRect = null;
        executors.mainThread().removeCallbacks(boundsTask);
        View container = ViewUtils.getView(containerRef);
        if (container != null && container.getViewTreeObserver().isAlive()) {
            container.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
    }
}
