package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.Analytics;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.ContextFilter;
import is.leap.android.core.Stage;
import is.leap.android.core.ViewInfo;
import is.leap.android.core.data.model.LeapContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Stage-specific detector.
 *
 * - isMultiMatch() returns true → matched stages are dispatched together
 * - isCandidate() returns true for all → all contexts are candidates
 * - Anchor clicks are forwarded to the listener
 */
public class StageDetector extends ContextDetector2 implements
        ContextDetector2.DetectionListener,
        ContextDetector2.AnchorClickListener {

    public interface StageListener {
        void onStageDetected(ViewInfo viewInfo, Stage stage, WebView webView);
        void onNoMatch();
    }

    /**
     * Called without a null check, so it must be non-null.
     */
    public final StageListener listener;
    public final Analytics analytics;

    public StageDetector(StageListener stageDetectionListener, AppExecutors appExecutors, Analytics analytics) {
        super(appExecutors, "Stage");
        setContextDetectionListener(this);
        setAnchorClickListener(this);
        this.listener = stageDetectionListener;
        this.analytics = analytics;
    }

    public void detectStage(ViewInfo viewInfo, boolean isWeb, boolean hasWebIdentifier, List<Stage> stageList, WebView webView) {
        List<LeapContext> leapContextList = new ArrayList<>();
        if (stageList != null) {
            leapContextList.addAll(stageList);
        }
        // Every stage starts marked as identified; identifyContexts only marks failures back to
        // false during web detection.
        if (stageList != null) {
            for (Stage stage : stageList) ContextFilter.logMatchResult(stage.name, true);
        }
        startDetection(leapContextList, viewInfo, isWeb, hasWebIdentifier, webView);
    }

    @Override
    public void onContextMatched(LeapContext leapContext) {
        // The cast requires every matched context to be a Stage, which detectStage ensures.
        listener.onStageDetected(detectionParams, (Stage) leapContext, getWebView());
    }

    @Override
    public void onNoMatch() {
        // No match arrives as onStageDetected with a null stage. The listener's own onNoMatch is
        // used only for tracked anchor clicks.
        listener.onStageDetected(detectionParams, null, getWebView());
    }

    @Override
    public boolean isMultiMatch() {
        return true;
    }

    @Override
    public boolean isCandidate(LeapContext leapContext) {
        return true;
    }

    // Anchor click handling:
    // with touch tracking the click is tracked as "flow" and the listener's onNoMatch is called,
    // otherwise the clicked stage is reported as detected.
    @Override
    public void onAnchorClicked(LeapContext leapContextArg, boolean isAnalyticsTouchTracking) {
        // Clicked contexts must be Stages.
        Stage stage = (Stage) leapContextArg;

        if (isAnalyticsTouchTracking) {
            analytics.onEvent("flow");
            // After this returns, onViewClicked resets the detections.
            listener.onNoMatch();
        } else {
            listener.onStageDetected(detectionParams, stage, getWebView());
        }
    }
}
