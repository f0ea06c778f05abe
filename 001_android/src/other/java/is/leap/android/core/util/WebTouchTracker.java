/*
 * Injects JavaScript into a WebView to listen for touches on web elements, and passes clicks
 * reported back through LeapDiscoveryInterface to a ViewClickListener as the matching LeapContext.
 * attachTouchListener registers each context once: it stores the context's event context in a map
 * and loads an event script tagged with the context id. onClick maps a reported id back to the
 * registered context. The discovery interface is taken from LeapCoreCache on the first attach that
 * finds it. reset releases that interface, loads removal scripts for every registered anchor, then
 * clears the map and the loader so attaching can start over.
 */
package is.leap.android.core.util;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.contextdetection.detector.JSLoader;
import is.leap.android.core.contextdetection.detector.JSMaker;
import is.leap.android.core.contextdetection.webinterface.LeapDiscoveryInterface;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapEventContext;

import java.util.HashMap;
import java.util.Map;

public class WebTouchTracker implements LeapDiscoveryInterface.EventListener {

    /**
     * Keys are the registered contexts; their id is the value the injected script reports back on
     * click.
     */
    private final Map<LeapContext, LeapEventContext> eventListenerToContextMap;
    private final ViewClickListener viewClickListener;
    private LeapDiscoveryInterface leapDiscoveryInterface;
    private final JSLoader jsLoader;

    public WebTouchTracker(ViewClickListener viewClickListener, AppExecutors appExecutors) {
        this.viewClickListener = viewClickListener;
        eventListenerToContextMap = new HashMap<>();
        jsLoader = new JSLoader(null, appExecutors);
    }

    /**
     * attach touch listener to the web element identified by "eventContext.webAnchorViewIdentifier".
     *
     * @param leapContext  contextObject
     * @param eventContext leapContext Event Object
     * @param webView      webView
     */
    public void attachTouchListener(LeapContext leapContext, LeapEventContext eventContext, WebView webView) {
        // Null arguments or a missing web anchor identifier make the call a silent no-op.
        if (eventContext == null || leapContext == null || webView == null)
            return;

        if (eventContext.webAnchorViewIdentifier == null)
            return;

        // The listener is registered only once, using the analytics flag of the event context
        // attached at that moment.
        if (leapDiscoveryInterface == null && LeapCoreCache.leapDiscoveryInterface != null) {
            leapDiscoveryInterface = LeapCoreCache.leapDiscoveryInterface;
            leapDiscoveryInterface.setWebDiscoveryEventListener(this, eventContext.isAnalyticsTouchTracking);
        }

        // A repeated attach for the same context does nothing, even on a different WebView, until
        // reset clears the map.
        if (!eventListenerToContextMap.containsKey(leapContext)) {
            int contextId = leapContext.id;
            eventListenerToContextMap.put(leapContext, eventContext);
            String touchEventScript = JSMaker.getEventScript(eventContext.webAnchorViewIdentifier, contextId, true);
            jsLoader.loadScript(webView, touchEventScript);
        }
    }

    public void reset(WebView webViewInstance) {
        if (leapDiscoveryInterface != null) {
            leapDiscoveryInterface.reset();
            leapDiscoveryInterface = null;
        }
        // Detaching must run before the map is cleared, because it loops over the registered
        // anchors.
        detachListeners(webViewInstance);

        eventListenerToContextMap.clear();
        jsLoader.reset();
    }

    private void detachListeners(WebView webView) {
        if (webView == null)
            return;
        if (eventListenerToContextMap.size() == 0)
            return;
        for (Map.Entry<LeapContext, LeapEventContext> jinyEventContext : eventListenerToContextMap.entrySet()) {
            if (jinyEventContext.getValue() == null)
                continue;
            // Removal scripts carry -1 as the id and false as the flag, unlike the attach scripts.
            String touchEventScript = JSMaker.getEventScript(jinyEventContext.getValue().webAnchorViewIdentifier, -1, false);
            jsLoader.loadScript(webView, touchEventScript);
        }
    }

    @Override
    public void onClick(int clickedContextId, boolean isAnalyticsTouchTracking) {
        // -1 is the id used by removal scripts and never matches a registered context.
        if (clickedContextId == -1)
            return;

        LeapContext matchedContext = getMatchedJinyContext(eventListenerToContextMap, clickedContextId);

        // matchedContext is null when no registered context has this id, and that null is still
        // passed to the listener.
        if (viewClickListener != null)
            viewClickListener.onViewClicked(matchedContext, isAnalyticsTouchTracking);
    }

    private LeapContext getMatchedJinyContext(Map<LeapContext, LeapEventContext> eventListenerToContextMap, int clickedContextId) {
        LeapContext matchedEventContext;

        if (eventListenerToContextMap == null || eventListenerToContextMap.isEmpty() || clickedContextId == -1)
            return null;

        matchedEventContext = null;

        // A linear scan over the map; if several contexts share the id, whichever the iteration
        // meets first is returned.
        for (Map.Entry<LeapContext, LeapEventContext> entry : eventListenerToContextMap.entrySet()) {
            if (entry.getKey().id == clickedContextId) {
                matchedEventContext = entry.getKey();
                break;
            }
        }
        return matchedEventContext;
    }

}
