/*
 * Describes where an event happened: either a native anchor view, held weakly so this object does
 * not keep the view alive, or a string identifier for a web anchor.
 */
package is.leap.android.core.data.model;

import android.view.View;

import java.lang.ref.WeakReference;

public class LeapEventContext {

    private WeakReference<View> anchorViewRef;
    public String webAnchorViewIdentifier;
    public boolean isAnalyticsTouchTracking;

    public LeapEventContext(View anchorView, boolean isAnalyticsTouchTracking) {
        this.anchorViewRef = new WeakReference<>(anchorView);
        this.isAnalyticsTouchTracking = isAnalyticsTouchTracking;
    }

    public LeapEventContext(String webAnchorViewIdentifier, boolean isAnalyticsTouchTracking) {
        this.webAnchorViewIdentifier = webAnchorViewIdentifier;
        this.isAnalyticsTouchTracking = isAnalyticsTouchTracking;
    }

    /**
     * Null when built from a web identifier or once the view has been garbage-collected.
     */
    public View getAnchorView() {
        return this.anchorViewRef == null ? null : this.anchorViewRef.get();
    }
}
