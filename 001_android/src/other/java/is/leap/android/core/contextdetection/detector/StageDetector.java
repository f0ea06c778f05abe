/*
 * Adapts the inherited context detection to stages. It registers itself as both the detection
 * callback and the anchor-click callback of LeapDetector, feeds that detector a list of stages,
 * and reports each result to its own listener as a Stage, together with the current root view and
 * WebView. Anchor clicks either report a stage again or, when they come from analytics touch
 * tracking, only notify analytics and the listener.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.FilteredView;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.Stage;

import java.util.ArrayList;
import java.util.List;

public class StageDetector extends LeapDetector implements LeapDetector.ContextDetectionListener, LeapDetector.OnAnchorClickListener {

    private final Listener stageDetectorListener;
    private final AnalyticsAnchorTouchListener analyticsAnchorTouchListener;

    public interface Listener {
        void onStageDetected(FilteredView filteredView, Stage stage, WebView webView);
        void onAnchorClicked();
    }

    public StageDetector(Listener stageDetectorListener, AppExecutors appExecutors, AnalyticsAnchorTouchListener analyticsAnchorTouchListener) {
        super(appExecutors);
        setContextDetectionListener(this);
        setOnAnchorClickListener(this);
        this.stageDetectorListener = stageDetectorListener;
        this.analyticsAnchorTouchListener = analyticsAnchorTouchListener;
    }

    public void start(FilteredView filteredView, boolean hasValidWebViewInScreen, boolean checkWebIdentifiers, List<Stage> stageList, WebView webView) {
        // A null stage list becomes an empty list rather than being passed on.
        List<LeapContext> stageContextList = new ArrayList<>();
        if(stageList != null){
            stageContextList.addAll(stageList);
        }
        start(stageContextList, filteredView, hasValidWebViewInScreen, checkWebIdentifiers, webView);
    }

    @Override
    public void onWeightedContextDetected(LeapContext context) {
        // The cast assumes every detected context came from the stage list given to start.
        stageDetectorListener.onStageDetected(this.rootView, (Stage) context, getWebView());
    }

    @Override
    public void onContextNotDetected() {
        // A null stage tells the listener that no stage matched this screen.
        stageDetectorListener.onStageDetected(this.rootView, null, getWebView());
    }

    @Override
    boolean shouldCheckTrigger() {
        return true;
    }

    @Override
    boolean isMoreContextIdentified(LeapContext context) {
        return true;
    }

    @Override
    public void onAnchorClicked(LeapContext context, boolean isAnalyticsTouchTracking) {
        Stage stage = (Stage) context;
        // Analytics touches end here without reporting any stage.
        if (isAnalyticsTouchTracking) {
            analyticsAnchorTouchListener.onAnalyticsAnchorTouched("flow");
            stageDetectorListener.onAnchorClicked();
            return;
        }
        stageDetectorListener.onStageDetected(this.rootView, stage, getWebView());
    }
}
