package is.leap.android.aui.overlay.assist.listener;

import android.graphics.Rect;

/**
 * Receives changes to the viewport, the anchor and the content size.
 */
public interface RectListener {
    void onViewportChanged(Rect viewportRect);
    void onAnchorChanged(Rect anchorRect);
    void onSizeChanged(int w, int h, Rect rect);
}
