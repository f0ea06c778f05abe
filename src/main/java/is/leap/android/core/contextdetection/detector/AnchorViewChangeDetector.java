package is.leap.android.core.contextdetection.detector;

import android.view.View;

import is.leap.android.core.LeapCoreLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.AnchorViewSource;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A class that tracks changes in anchor view.
 */
class AnchorViewChangeDetector {
    private final AnchorViewChangeListener anchorViewChangeListener;
    /**
     * Weak references let tracked views be collected once their screen is gone.
     */
    private final Map<String, WeakReference<View>> identifierToAnchorViewMap;

    interface AnchorViewChangeListener {
        void onAnchorViewChanged(View view);
    }

    AnchorViewChangeDetector(
            AnchorViewChangeListener anchorViewChangeListener) {
        identifierToAnchorViewMap = new HashMap<>();
        this.anchorViewChangeListener = anchorViewChangeListener;
    }

    /**
     * Check for change in the view corresponding to given anchor identifier.
     *
     * @param anchorIdentifier - given anchor identifier
     */
    void detectAnchorChange(String anchorIdentifier) {
        AnchorViewSource anchorViewSource = LeapCoreCache.viewIdentifierMap.get(anchorIdentifier);
        if (anchorViewSource == null)
            return;

        View latestView = anchorViewSource.getView();
        if (latestView == null)
            return;

        WeakReference<View> lastDetectedAnchorViewWrf = identifierToAnchorViewMap.get(anchorIdentifier);
        // The first sighting of an identifier is recorded without notifying the listener.
        if (lastDetectedAnchorViewWrf == null) {
            updateMap(anchorIdentifier, latestView);
            return;
        }

        View lastDetectedAnchorView = lastDetectedAnchorViewWrf.get();
        // If the tracked view was collected, nothing fires and the latest view is tracked instead.
        if (lastDetectedAnchorView == null) {
            updateMap(anchorIdentifier, latestView);
            return;
        }

        // A different View instance under the same identifier counts as a change; the new view is
        // passed on and then tracked.
        if (!latestView.equals(lastDetectedAnchorView)) {
            LeapCoreLogger.debugCore("detectAnchorChange(): lastDetectedAnchorView: " + lastDetectedAnchorView);
            LeapCoreLogger.debugCore("detectAnchorChange(): latestView: " + latestView);
            anchorViewChangeListener.onAnchorViewChanged(latestView);
            updateMap(anchorIdentifier, latestView);
        }
    }

    private void updateMap(String anchorIdentifier, View latestView) {
        identifierToAnchorViewMap.clear(); // currently only one set of anchor should be tracked
        identifierToAnchorViewMap.put(anchorIdentifier, new WeakReference<>(latestView));
    }

    void reset() {
        identifierToAnchorViewMap.clear();
    }
}
