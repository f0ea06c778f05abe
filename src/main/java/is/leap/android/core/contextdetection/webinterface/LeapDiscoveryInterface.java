/*
 * Exposes a singleton to page JavaScript under the name held in INTERFACE. Each onAnchorTouched
 * call forwards the context id and the stored tracking flag to the registered listener. Touches
 * are dropped until setWebDiscoveryEventListener is called, and again after reset.
 */
package is.leap.android.core.contextdetection.webinterface;

import android.webkit.JavascriptInterface;

public class LeapDiscoveryInterface {

    public static final String INTERFACE = "LEAP_JS_EVENTINTERFACE";
    private static final LeapDiscoveryInterface INSTANCE = new LeapDiscoveryInterface();
    private EventListener webDiscoveryEventListener;
    private boolean isAnalyticsTouchTracking;

    private LeapDiscoveryInterface() {
    }

    public static LeapDiscoveryInterface getInstance() {
        return INSTANCE;
    }

    public void setWebDiscoveryEventListener(EventListener webDiscoveryEventListener,
        boolean isAnalyticsTouchTracking) {
        this.webDiscoveryEventListener = webDiscoveryEventListener;
        this.isAnalyticsTouchTracking = isAnalyticsTouchTracking;
    }

    @JavascriptInterface
    public void onAnchorTouched(int clickedContextID) {
        if (webDiscoveryEventListener != null) {
            webDiscoveryEventListener.onClick(clickedContextID, isAnalyticsTouchTracking);
        }
    }

    /**
     * Leaves isAnalyticsTouchTracking at the value it was last set to.
     */
    public void reset() {
        if (webDiscoveryEventListener != null) {
            webDiscoveryEventListener = null;
        }
    }

    public interface EventListener {
        void onClick(int contextId, boolean isAnalyticsTouchTracking);
    }
}
