/*
 * Tracks taps on WebView elements. It injects JavaScript that ties each labelled element to a
 * context id, then maps the ids that come back through the shared AnchorTouchBridge to the
 * registered LeapContext. registerContext stores the context and runs the attach script. The
 * bridge calls onTouched, which resolves the id and passes the context to the ViewClickListener.
 * unregister detaches the bridge, runs detach scripts for the stored labels and empties contexts.
 */
package is.leap.android.core;

import android.webkit.WebView;

import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.contextdetection.detector.JSLoader;
import is.leap.android.core.contextdetection.detector.JSMaker;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.LeapContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Async view detection mechanism, used for web detection: attaches JS click listeners to a WebView.
 */
public class AsyncDetector implements AnchorTouchBridge.AnchorListener {

    /**
     * Keyed by context; each DetectionState supplies the label used in both the attach and the
     * detach scripts.
     */
    public final Map<LeapContext, DetectionState> contexts;
    public AnchorTouchBridge touchBridge;
    public final ViewClickListener clickListener;
    public final JSLoader jsLoader;

    public AsyncDetector(ViewClickListener clickListener, AppExecutors appExecutors) {
        super();
        this.clickListener = clickListener;
        this.contexts = new HashMap<>();
        jsLoader = new JSLoader(null, appExecutors);
    }

    /**
     * Attaches a JS click listener for the context to the web view.
     */
    public void registerContext(LeapContext context, DetectionState detectionState, WebView webView) {
        if (detectionState == null || detectionState.label == null || context == null || webView == null) return;

        // The bridge is taken from LeapCoreCache on the first registration where the cache holds
        // one, and its visibility flag comes from that registration's DetectionState; later calls
        // keep this bridge.
        if (this.touchBridge == null) {
            AnchorTouchBridge bridge = LeapCoreCache.jsEventInterface;
            if (bridge != null) {
                this.touchBridge = bridge;
                this.touchBridge.setListener(this, detectionState.visible);
            }
        }

        // A context already in the map is skipped, so registering it twice injects the script only
        // once.
        if (!contexts.containsKey(context)) {
            int contextId = context.id;
            contexts.put(context, detectionState);

            String anchorJs = JSMaker.buildAttachScript(detectionState.label, contextId, true);

            // attach immediately
            jsLoader.evaluateScript(webView, anchorJs);
        }
    }


    public void unregister(WebView webView) {
        if (touchBridge != null) {
            touchBridge.clearListener();
            touchBridge = null;
        }

        // This must run before contexts.clear(), because clearTracking iterates contexts to find
        // the labels to detach.
        clearTracking(webView);
        contexts.clear();
        jsLoader.clearListener();
    }


    @Override
    public void onTouched(int id, boolean isVisible) {
        // -1 is the id the detach scripts write, so those taps are ignored; an id with no match
        // reaches the listener as a null context.
        if (id == -1) return;
        LeapContext context = findContextById(contexts, id);
        if (clickListener != null) {
            clickListener.onViewClicked(context, isVisible);
        }
    }

    public final void clearTracking(WebView webView) {
        if (webView == null) return;
        if (contexts.size() == 0) return;
        for (Map.Entry<LeapContext, DetectionState> entry : contexts.entrySet()) {
            if (entry.getValue() == null) continue;

            // Uses the same builder as registration, but with id -1 and false, once for every
            // stored label.
            String js = JSMaker.buildAttachScript(entry.getValue().label, -1, false);
            jsLoader.evaluateScript(webView, js);
        }
    }

    /**
     * A linear scan that returns the first context whose id matches, or null for a null or empty
     * map, for id -1, or when nothing matches.
     */
    public final LeapContext findContextById(Map<LeapContext, DetectionState> contextList, int id) {
        if (contextList == null || contextList.isEmpty() || id == -1) return null;
        LeapContext matchObject = null;
        for (Map.Entry<LeapContext, DetectionState> entry : contextList.entrySet()) {
            if (entry.getKey().id == id) {
                matchObject = entry.getKey();
                break;
            }
        }

        return matchObject;
    }

}
