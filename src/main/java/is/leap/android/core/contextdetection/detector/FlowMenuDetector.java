package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.ViewInfo;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches a single flow discovery. A match hides the flow menu's start screen and no match shows
 * it.
 */
public class FlowMenuDetector extends ContextDetector2 implements ContextDetector2.DetectionListener {
    public List<LeapContext> flowMenuContexts = new ArrayList<>();

    /**
     * Internal listener that will be triggered on the availability of a context.
     */
    public FlowMenuStartScreenListener listener;

    public FlowMenuDetector(FlowMenuStartScreenListener listener, AppExecutors appExecutors) {
        super(appExecutors, "Flow Menu");
        this.setContextDetectionListener(this);
        this.listener = listener;
    }

    /**
     * Method to detect eligible context and anchors against the contexts passed. The contexts
     * will contain the tracked contexts information that will be used to detect the context and anchors.
     *
     * @param leapAppFlow The LeapAppFlow model for tracked user flow.
     * @param info        The view information used to detect the context and anchor.
     */
    public void detect(LeapFlowDiscovery leapAppFlow, ViewInfo info, boolean isWeb, boolean hasWebView, WebView webView) {
        // A null flow triggers no detection and no listener call, and flowMenuContexts keeps its previous
        // contents.
        if (leapAppFlow == null) return;
        flowMenuContexts.clear();
        // The list always holds exactly this one context.
        flowMenuContexts.add(leapAppFlow);
        startDetection(flowMenuContexts, info, isWeb, hasWebView, webView);
    }

    @Override
    public boolean isMultiMatch() {
        return true;
    }

    @Override
    public void onContextMatched(LeapContext context) {
        // A match means the flow's screen is detected, so the start screen is hidden.
        listener.onStartScreenHidden();
    }

    @Override
    public boolean isCandidate(LeapContext context) {
        return true;
    }

    @Override
    public void onNoMatch() {
        listener.onStartScreenShown();
    }

    public interface FlowMenuStartScreenListener {
        /**
         * Called when no context is detected against the screen.
         */
        void onStartScreenShown();

        /**
         * Called when a context is detected against the screen.
         */
        void onStartScreenHidden();
    }
}
