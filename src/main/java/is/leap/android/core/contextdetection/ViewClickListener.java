package is.leap.android.core.contextdetection;

import is.leap.android.core.data.model.LeapContext;

/**
 * Told when the user clicks a view (native or web) that a detected context is bound to.
 */
public interface ViewClickListener {

    void onViewClicked(LeapContext context, boolean isAnalyticsTouchTracking);
}
