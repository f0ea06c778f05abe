package is.leap.android.core.contextdetection.detector;

import android.view.View;

import is.leap.android.core.AnchorViewSource;
import is.leap.android.core.Logger;
import is.leap.android.core.data.LeapCoreCache;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the last detected anchor view and compares it with the latest one
 * to detect anchor changes.
 */
public class AnchorChangeDetector {
    /**
     * listener notified when anchor changes.
     */
    public final AnchorViewChangeListener listener;

    /**
     * the last detected anchor view by anchor identifier.
     */
    public final Map<String, WeakReference<View>> viewsByIdentifier = new HashMap<>();

    public AnchorChangeDetector(AnchorViewChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Compares the latest anchor view with the last detected one to detect anchor changes
     *
     * @param anchorIdentifier the identifier for the anchor.
     */
    public void detectAnchorChange(String anchorIdentifier) {
        final AnchorViewSource anchorViewSource = LeapCoreCache.viewIdentifierMap.get(anchorIdentifier);
        if (anchorViewSource == null) return;

        final View latestView = anchorViewSource.getView();
        if (latestView == null) return;

        // This holds the previously remembered view for the identifier, not the latest one.
        final Reference<View> lastDetectedViewRef = viewsByIdentifier.get(anchorIdentifier);
        // The first sighting of an identifier is only recorded and raises no change event.
        if (lastDetectedViewRef == null) {
            rememberAnchorView(anchorIdentifier, latestView);
            return;
        }

        final View lastDetectedAnchorView = lastDetectedViewRef.get();
        // If the remembered view has been garbage collected, no change is reported and the latest
        // view is stored.
        if (lastDetectedAnchorView == null) {
            rememberAnchorView(anchorIdentifier, latestView);
            return;
        }
        if (latestView.equals(lastDetectedAnchorView)) return;

        Logger.log("detectAnchorChange(): lastDetectedAnchorView: " + lastDetectedAnchorView);
        Logger.log("detectAnchorChange(): latestView: " + latestView);

        listener.onAnchorViewChanged(latestView);
        rememberAnchorView(anchorIdentifier, latestView);
    }

    /**
     * remove all remembered views.
     */
    public void reset() {
        viewsByIdentifier.clear();
    }

    /**
     * remember the latest anchor view.
     *
     * @param anchorIdentifier identifier of anchor
     * @param latestView       the latest view
     */
    public final void rememberAnchorView(String anchorIdentifier, View latestView) {
        // Clearing first means only one identifier is tracked at a time. Switching identifiers
        // counts as a first sighting.
        viewsByIdentifier.clear();
        // A weak reference keeps the remembered view from holding its screen in memory.
        viewsByIdentifier.put(anchorIdentifier, new WeakReference<>(latestView));
    }

    /**
     * listener listening for anchor changes
     */
    public interface AnchorViewChangeListener {
        void onAnchorViewChanged(View view);
    }
}
