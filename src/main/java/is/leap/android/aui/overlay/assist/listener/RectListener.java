package is.leap.android.aui.overlay.assist.listener;

import android.graphics.Rect;

/**
 * Receives changes to the viewport and the anchor, and the anchor's position when it lies
 * outside the safe area.
 */
public interface RectListener {
    void onViewportChanged(Rect viewportRect);
    void onAnchorChanged(Rect anchorRect);
    void onAnchorOutOfView(int relativePosition, int direction, Rect anchorRect);
}
