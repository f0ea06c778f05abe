/*
 * Checks whether one flow discovery's start screen is showing, by running LeapDetector over a
 * single-entry list. Results go to the listener only as detected or not detected. The matched
 * context itself is not passed on. Trigger checks are always requested.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.FilteredView;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;

import java.util.ArrayList;
import java.util.List;

class FlowMenuStartScreenDetector extends LeapDetector implements LeapDetector.ContextDetectionListener {

    interface FlowMenuStartScreenDetectionListener {
        void onStartScreenContextNotDetected();
        void onStartScreenContextDetected();
    }

    FlowMenuStartScreenDetectionListener flowMenuStartScreenDetectionListener;
    List<LeapContext> leapContextList = new ArrayList<>();

    FlowMenuStartScreenDetector(FlowMenuStartScreenDetectionListener flowMenuStartScreenDetectionListener,
                                       AppExecutors appExecutors) {
        super(appExecutors);
        setContextDetectionListener(this);
        this.flowMenuStartScreenDetectionListener = flowMenuStartScreenDetectionListener;
    }

    void start(LeapFlowDiscovery flowDiscovery, FilteredView rootView,
               boolean hasValidWebViewInApp, boolean checkWebStartPageIdentifiers, WebView webView) {
        // Returns before clearing the list, so a null discovery starts no detection and fires no
        // callback.
        if (flowDiscovery == null) {
            return;
        }
        leapContextList.clear();
        leapContextList.add(flowDiscovery);
        start(leapContextList, rootView, hasValidWebViewInApp, checkWebStartPageIdentifiers, webView);
    }

    @Override
    boolean shouldCheckTrigger() {
        return true;
    }

    @Override
    public void onWeightedContextDetected(LeapContext leapContext) {
        // The detected context is dropped; the listener only learns that the start screen is
        // present.
        flowMenuStartScreenDetectionListener.onStartScreenContextDetected();
    }

    @Override
    boolean isMoreContextIdentified(LeapContext context) {
        return true;
    }

    @Override
    public void onContextNotDetected() {
        flowMenuStartScreenDetectionListener.onStartScreenContextNotDetected();
    }
}
