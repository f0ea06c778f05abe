/*
 * Hands each context's click target to either a native view tracker or a WebView click detector,
 * both of which report to the listener given at construction.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ViewTarget;
import is.leap.android.core.util.ViewClickTracker;
import is.leap.android.core.util.WebViewClickDetector;

import java.util.Map;

public class ClickDispatcher {
    private final ViewClickTracker clickTracker;
    private final WebViewClickDetector webClickDetector;

    ClickDispatcher(ViewClickListener listener) {
        this.clickTracker = new ViewClickTracker(listener);
        this.webClickDetector = new WebViewClickDetector(listener);
    }

    void dispatchMappings(Map<LeapContext, ViewTarget> mapping, boolean isWeb, WebView webView) {
        if (mapping == null || mapping.isEmpty()) {
            return;
        }

        for (Map.Entry<LeapContext, ViewTarget> entry : mapping.entrySet()) {
            LeapContext context = entry.getKey();
            ViewTarget mapped = entry.getValue();

            // A target counts as web only in web mode and when it holds no view; every other
            // target goes to the native tracker.
            boolean isWebTarget = isWeb && mapped.getView() == null;

            if (isWebTarget) {
                webClickDetector.attachDetector(context, mapped, webView);
            } else {
                clickTracker.trackView(context, mapped);
            }
        }
    }

    /**
     * Resets both the native tracker and the WebView detector, using the WebView passed in for
     * detaching.
     */
    void refresh(WebView webView) {
        clickTracker.restoreDelegates();
        webClickDetector.detachDetector(webView);
    }
}
