package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.Analytics;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.ContextFilter;
import is.leap.android.core.ContextTracker;
import is.leap.android.core.ViewInfo;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Responsible for detecting the discovery and assist contexts available against the passed {@link ViewInfo}.
 * This detector also listens for clicks on the anchors of the detected contexts.
 */
public class AssistDetector extends ContextDetector2 implements ContextDetector2.DetectionListener, ContextDetector2.AnchorClickListener {
    public final Analytics analytics;
    /**
     * Reused on every detect call. Its contents are replaced each time, so it should not be held
     * across calls.
     */
    public List<LeapContext> candidateContexts = new ArrayList<>();

    /**
     * Internal listener that will be triggered on the availability of a context.
     */
    public AssistDetectionListener listener;

    public AssistDetector(AssistDetectionListener listener, AppExecutors appExecutors, Analytics analytics) {
        super(appExecutors, "Discovery/Assist");
        this.setContextDetectionListener(this);
        this.setAnchorClickListener(this);
        this.listener = listener;
        this.analytics = analytics;
    }

    /**
     * Method to detect eligible context and anchors against the contexts passed.
     *
     * @param contextTrackerContexts The tracked contexts to detect against.
     * @param leapFlowDiscoveries    The flow discoveries to detect against.
     * @param info             The view information used to detect the context and anchor.
     */
    public void detect(List<ContextTracker> contextTrackerContexts,
                       List<LeapFlowDiscovery> leapFlowDiscoveries,
                       ViewInfo info,
                       boolean isWeb,
                       boolean hasWebView,
                       WebView webView) {
        candidateContexts.clear();
        if (contextTrackerContexts != null) candidateContexts.addAll(contextTrackerContexts);
        if (leapFlowDiscoveries != null) candidateContexts.addAll(leapFlowDiscoveries);
        // Contexts are ordered by LeapContext's natural ordering before filtering and detection.
        Collections.sort(candidateContexts);

        // Apply context filter.
        ContextFilter.logDetectedProjects(candidateContexts, false);

        startDetection(candidateContexts, info, isWeb, hasWebView, webView);
    }

    @Override
    public boolean isMultiMatch() {
        return true;
    }

    @Override
    public void onContextMatched(LeapContext context) {
        // detectionParams and getWebView come from the base class and describe the detection
        // currently running.
        listener.onContextReady(context, detectionParams, getWebView());
    }

    @Override
    public boolean isCandidate(LeapContext context) {
        // Every context is accepted here. Narrowing is left to ContextFilter in detect.
        return true;
    }

    @Override
    public void onNoMatch() {
        // update the listener for the no match.
        listener.onCleared();
    }

    @Override
    public void onAnchorClicked(LeapContext context, boolean isAnalyticsTouchTracking) {
        // A tracked touch is recorded in analytics and reported by context id. Any other anchor
        // click reports the context as ready again.
        if (isAnalyticsTouchTracking) {
            analytics.onEvent(context.getContextType());
            listener.onAnchorTouched(context.getContextType());
        } else listener.onContextReady(context, detectionParams, getWebView());
    }

    public interface AssistDetectionListener {
        /**
         * Called when no context is detected against the screen.
         */
        void onCleared();

        /**
         * Called when a context is detected against the screen.
         *
         * @param context The detected context.
         * @param webView The web view the context was detected in, if any.
         */
        void onContextReady(LeapContext context, ViewInfo viewInfo, WebView webView);

        /**
         * onAnchorClicked passes the context id here.
         */
        void onAnchorTouched(String contextType);
    }
}
