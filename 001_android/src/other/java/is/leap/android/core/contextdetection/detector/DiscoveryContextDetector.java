/*
 * Runs LeapDetector over assists and flow discoveries together, registered as both its
 * context-detection and anchor-click listener. Outcomes go to a DiscoveryContextDetectionListener
 * together with the base detector's rootView and web view. Trigger checks are always requested,
 * and every context counts as more identified. An anchor click either reports an analytics touch
 * or is handled as a detection of its context.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.FilteredView;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryContextDetector extends LeapDetector implements LeapDetector.ContextDetectionListener,
        LeapDetector.OnAnchorClickListener {

    interface DiscoveryContextDetectionListener {
        void onDiscoveryContextNotDetected();

        void onDiscoveryContextDetected(LeapContext leapContext, FilteredView rootView, WebView webView);

        void onAnchorClicked(String auiType);
    }

    DiscoveryContextDetectionListener discoveryContextDetectionListener;
    /**
     * Reused across runs and cleared each start so contexts from an earlier call do not remain;
     * assists come before flow discoveries.
     */
    List<LeapContext> leapContextList = new ArrayList<>();

    private final AnalyticsAnchorTouchListener analyticsAnchorTouchListener;

    DiscoveryContextDetector(DiscoveryContextDetectionListener discoveryContextDetectionListener,
                                    AppExecutors appExecutors,
                                    AnalyticsAnchorTouchListener analyticsAnchorTouchListener) {
        super(appExecutors);
        // Registered in the constructor so the base detector's callbacks reach this instance from
        // the first run.
        setContextDetectionListener(this);
        setOnAnchorClickListener(this);
        this.discoveryContextDetectionListener = discoveryContextDetectionListener;
        this.analyticsAnchorTouchListener = analyticsAnchorTouchListener;
    }

    /**
     * Null lists are skipped; if both are null, an empty list is passed to the base start.
     */
    void start(List<Assist> assistList, List<LeapFlowDiscovery> flowDiscoveryList, FilteredView rootView,
               boolean hasValidWebViewInScreen, boolean checkWebIdentifiers, WebView webView) {
        leapContextList.clear();
        if (assistList != null)
            leapContextList.addAll(assistList);
        if (flowDiscoveryList != null)
            leapContextList.addAll(flowDiscoveryList);
        start(leapContextList, rootView, hasValidWebViewInScreen, checkWebIdentifiers, webView);
    }

    @Override
    boolean shouldCheckTrigger() {
        return true;
    }

    @Override
    public void onWeightedContextDetected(LeapContext leapContext) {
        discoveryContextDetectionListener.onDiscoveryContextDetected(leapContext, rootView, getWebView());
    }

    @Override
    boolean isMoreContextIdentified(LeapContext context) {
        return true;
    }

    @Override
    public void onContextNotDetected() {
        discoveryContextDetectionListener.onDiscoveryContextNotDetected();
    }

    @Override
    public void onAnchorClicked(LeapContext leapContext, boolean isAnalyticsTouchTracking) {
        // Analytics touches go to both listeners by AUI type and do not raise a detection; other
        // clicks count as detecting the context.
        if (isAnalyticsTouchTracking) {
            analyticsAnchorTouchListener.onAnalyticsAnchorTouched(leapContext.getAUIType());
            discoveryContextDetectionListener.onAnchorClicked(leapContext.getAUIType());
        } else {
            discoveryContextDetectionListener.onDiscoveryContextDetected(leapContext, rootView, getWebView());
        }
    }
}
