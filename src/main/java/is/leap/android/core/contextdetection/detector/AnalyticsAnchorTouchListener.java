/*
 * Callback receiving the identifier of an anchor touched for analytics.
 */
package is.leap.android.core.contextdetection.detector;

public interface AnalyticsAnchorTouchListener {
    void onAnalyticsAnchorTouched(String anchorId);
}
