/*
 * Attaches click tracking to the anchors of a set of contexts, choosing per context between a
 * native tracker and a web tracker, and clears both trackers on reset.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapEventContext;
import is.leap.android.core.util.NativeTouchTracker;
import is.leap.android.core.util.WebTouchTracker;

import java.util.Map;

public class TouchTracker {

    private final NativeTouchTracker nativeTouchTracker;
    private final WebTouchTracker webTouchTracker;

    TouchTracker(ViewClickListener viewClickListener, AppExecutors appExecutors) {
        this.nativeTouchTracker = new NativeTouchTracker(viewClickListener);
        this.webTouchTracker = new WebTouchTracker(viewClickListener, appExecutors);
    }

    void attachListener(Map<LeapContext, LeapEventContext> mapOfContextToEventIdentifier, boolean isWeb, WebView webView) {
        // A null or empty map attaches nothing.
        if (mapOfContextToEventIdentifier == null || mapOfContextToEventIdentifier.isEmpty()) return;
        for (Map.Entry<LeapContext, LeapEventContext> entry : mapOfContextToEventIdentifier.entrySet()) {
            LeapContext leapContext = entry.getKey();
            LeapEventContext leapEventContext = entry.getValue();
            // The web tracker is used only when the screen is web and the event has no anchor
            // view, so an event carrying a view is tracked natively even on a web screen.
            if (isWeb && leapEventContext.getAnchorView() == null)
                webTouchTracker.attachTouchListener(leapContext, leapEventContext, webView);
            else
                nativeTouchTracker.attachTouchListener(leapContext, leapEventContext);
        }
    }

    void reset(WebView webView) {
        // Both trackers are cleared together, whichever one was used to attach.
        nativeTouchTracker.reset();
        webTouchTracker.reset(webView);
    }
}
