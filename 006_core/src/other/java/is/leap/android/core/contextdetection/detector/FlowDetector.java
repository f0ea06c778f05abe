/*
 * Resolves which Stage of a flow fits the current page, or none, and reports it to a FlowListener
 * with the page, mode and WebView stored by the base detection. Every stage is eligible and flow
 * handling is on, so single-select stages win by weight while multi-select ones wait for a click.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.Stage;
import is.leap.android.core.data.model.ViewNode;

import java.util.ArrayList;
import java.util.List;

public class FlowDetector extends BaseDetector implements BaseDetector.ContextCallback, BaseDetector.ViewClickCallback {
    private final FlowListener flowListener;
    private final IdListener flowTracker;

    public FlowDetector(FlowListener listener, AppExecutors executors, IdListener flowTracker) {
        super(executors);
        setCallback(this);
        setClickListener(this);

        this.flowListener = listener;
        this.flowTracker = flowTracker;
    }

    /**
     * A null stage list becomes an empty list, which reports no stage straight away.
     */
    public void detectFlow(ViewNode parent, boolean webMode, List<Stage> flowContexts, WebView webView) {
        List<LeapContext> converted = new ArrayList<>();
        if (flowContexts != null) {
            converted.addAll(flowContexts);
        }
        startDetection(converted, parent, webMode, webView);
    }

    @Override
    public void onContextSelected(final LeapContext contextSelected) {
        flowListener.onFlowResolved(pageInfo, webMode, (Stage) contextSelected, getWebView());
    }

    @Override
    public void onNoneSelected() {
        flowListener.onFlowResolved(pageInfo, webMode, null, getWebView());
    }

    @Override
    boolean usesFlow() {
        return true;
    }

    @Override
    boolean isEligible(LeapContext contextItem) {
        return true;
    }

    /**
     * A click marked as on target only reports the "flow" id to the tracker; any other click
     * resolves the flow to the clicked stage.
     */
    @Override
    public void onContextClick(LeapContext context, boolean clickedOnTarget) {
        Stage flowItem = (Stage) context;
        if (clickedOnTarget) {
            flowTracker.onIdReceived("flow");
        } else {
            flowListener.onFlowResolved(pageInfo, webMode, flowItem, getWebView());
        }
    }

    public interface FlowListener {
        void onFlowResolved(ViewNode container, boolean webMode, Stage resolved, WebView webView);
    }
}
