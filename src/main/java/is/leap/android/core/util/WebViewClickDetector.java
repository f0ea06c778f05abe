/*
 * Detects touches on labelled elements inside a WebView by injecting scripts and listening on the
 * shared AnchorTouchBridge. attachDetector records each context with its target and runs an attach
 * script that carries the context id. The bridge then calls onTouched with that id, which is
 * mapped back to its context and reported once to the ViewClickListener. detachDetector releases
 * the bridge listener, sends a detach script for every recorded target and empties the map.
 */
package is.leap.android.core.util;

import android.webkit.WebView;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.AnchorTouchBridge;
import is.leap.android.core.contextdetection.detector.JSLoader;
import is.leap.android.core.contextdetection.detector.JSMaker;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ViewTarget;

import java.util.HashMap;
import java.util.Map;

public class WebViewClickDetector implements AnchorTouchBridge.AnchorListener {
    private final JSLoader jsLoader;
    private final Map<LeapContext,ViewTarget> contextMap;
    private AnchorTouchBridge anchorTouchBridge;
    private ViewClickListener clickListener;

    public WebViewClickDetector(ViewClickListener clickListener) {
        this.clickListener = clickListener;
        this.contextMap = new HashMap<>();
        this.jsLoader = new JSLoader(null, LeapCoreInternal.getAppExecutors());
    }

    private void clearScripts(WebView webView) {
        if(webView == null) {
            return;
        }
        if (contextMap == null || contextMap.size() == 0) {
            return;
        }

        for (Map.Entry<LeapContext, ViewTarget> entry : contextMap.entrySet()) {
            if(entry.getValue() == null) {
                continue;
            }
            ViewTarget target = entry.getValue();
            // Each target's label is sent with id -1 and false, the form this class uses when
            // detaching.
            String js = JSMaker.buildAttachScript(target.label, -1, false);
            jsLoader.evaluateScript(webView, js);
        }
    }

    private LeapContext findContextById(Map<LeapContext, ViewTarget> contextMap, int id) {
        if(contextMap == null || contextMap.isEmpty() || id == -1) {
            return null;
        }
        LeapContext leapContext = null;

        for(Map.Entry<LeapContext, ViewTarget> entry :
                contextMap.entrySet()) {
            LeapContext context = entry.getKey();
            if(context.id == id) {
                leapContext = entry.getKey();
                break;
            }
        }

        return leapContext;
    }

    public void attachDetector(LeapContext leapContext, ViewTarget viewTarget, WebView webView) {
        if(viewTarget == null || leapContext == null || webView == null) {
            return;
        }
        if(viewTarget.label == null) {
            return;
        }
        // The shared bridge is adopted only once per detector. Later attaches keep the first
        // listener registration and its matchFlag.
        AnchorTouchBridge sharedBridge = LeapCoreCache.jsEventInterface;
        if(anchorTouchBridge == null && sharedBridge != null) {
            this.anchorTouchBridge = sharedBridge;
            this.anchorTouchBridge.setListener(this, viewTarget.matchFlag);
        }

        // A context already recorded gets no second script, so attaching it again does nothing.
        if (!contextMap.containsKey(leapContext)) {
            int contextId = leapContext.id;

            contextMap.put(leapContext, viewTarget);

            String js = JSMaker.buildAttachScript(viewTarget.label, contextId, true);
            jsLoader.evaluateScript(webView,js);
        }
    }

    public void detachDetector(WebView webView) {
        if(anchorTouchBridge != null) {
            anchorTouchBridge.clearListener();
        }
        // clearScripts reads contextMap, so it has to run before the map is cleared.
        clearScripts(webView);
        contextMap.clear();
        jsLoader.clearListener();
    }

    @Override
    public void onTouched(int id, boolean isSticky) {
        // Id -1 carries no context and is ignored. The listener is set to null after its first
        // call, so this detector reports at most one touch. An id that is not in the map still
        // reaches the listener, as a null context.
        if(id == -1) {
            return;
        }

        LeapContext leapContext = findContextById(contextMap, id);

        if(clickListener != null) {
            clickListener.onViewClicked(leapContext,isSticky);
            clickListener = null;
        }
    }
}
