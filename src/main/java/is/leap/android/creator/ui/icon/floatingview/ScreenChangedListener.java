package is.leap.android.creator.ui.icon.floatingview;

import android.graphics.Rect;

/**
 * FloatingViewManager implements this and passes itself to FullscreenObserverView.
 */
interface ScreenChangedListener {
    /**
     * Called when the screen layout changes.
     *
     * @param windowRect Setting value of window
     * @param visibility System UI visibility flags, or -1 if they are not known
     */
    void onScreenChanged(Rect windowRect, int visibility);
}
