package is.leap.android.creator.ui.icon.floatingview;

/**
 * FloatingViewManager calls onDragStarted on every ACTION_MOVE, not only the first one.
 */
public interface FloatingViewListener {
    /**
     * Called when FloatingView starts being dragged.
     */
    void onDragStarted();

    /**
     * Called when touching the FloatingView has finished.
     *
     * @param isFinishing Whether the FloatingView is in the finishing state
     * @param x Floating coordinate x-axis
     * @param y Floating coordinate y-axis
     */
    void onTouchFinished(boolean isFinishing, int x, int y);

    void onAlignmentChanged(boolean isLeftAlign, int x, int y);
}
