/*
 * Moves a view under the finger within margin-bounded limits, then on release settles it, slides
 * it to the callback's rest X, or treats the touch as a click. ACTION_DOWN records the view's
 * start position and the finger-to-view offset and posts a long-press flag setter on the main
 * thread. ACTION_MOVE repositions the view at once and, while snapping is on, reports state codes
 * to the callback. ACTION_UP chooses an ending from the moved and long-press flags, and reset
 * clears gesture state and cancels the pending long-press. Bounds come from setters and are read
 * on every move.
 */
package is.leap.android.aui.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import is.leap.android.aui.config.AssistConfig;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.AppExecutors;

public class DragTouchListener implements View.OnTouchListener {

    /**
     * Pixels of travel from the DOWN position beyond which a gesture counts as a drag rather than
     * a tap.
     */
    private static final float TOUCH_THRESHOLD = 5f;
    private final DragCallback callback;
    private final AppExecutors executors;
    private final int viewSize;
    private View target;
    /**
     * Difference between the view's position and the raw finger position at DOWN, so the grabbed
     * point stays under the finger instead of the view's corner jumping to it.
     */
    private float offsetY = 0, offsetX = 0;
    private float downY = -1, downX = -1;
    private boolean moved = false, horizontal, longPressed = false, snapping = false;
    /**
     * Screen size from AssistConfig until the setters replace it; both clamps read these on every
     * event.
     */
    private int parentHeight = AssistConfig.screenHeight, parentWidth = AssistConfig.screenWidth;
    private int minX, minY;

    public DragTouchListener(DragCallback callback, AppExecutors executors, int viewSize) {
        this.callback = callback;
        this.executors = executors;
        this.viewSize = viewSize;
    }

    /**
     * The upper bound uses parentHeight alone, while the lower bound is offset by minY.
     */
    private float clampY(View view, MotionEvent event) {
        float newY = event.getRawY() + offsetY;
        int margin = ViewUtils.dpToPx(view.getContext(), 20f);
        // For example, 20dp at density 2 gives margin 40. With minY 0, parentHeight 2000 and viewSize
        // 100, y stays within 40..1860.
        if (newY <= minY + margin) newY = minY + margin;
        if (newY >= parentHeight - viewSize - margin)
            newY = parentHeight - viewSize - margin;
        return newY;
    }

    private float clampX(View view, MotionEvent event) {
        float newX = event.getRawX() + offsetX;
        int margin = ViewUtils.dpToPx(view.getContext(), 20f);
        // Horizontal mode bounds the view's left edge; with minX 0, parentWidth 1000, viewSize 100
        // and margin 40, x stays within 40..860.
        if (horizontal) {
            if (newX <= minX + margin) newX = minX + margin;
            if (newX >= minX + parentWidth - viewSize - margin)
                newX = minX + parentWidth - viewSize - margin;
        } else {
            // keeps the view's centre within the horizontal bounds
            if (newX - offsetX - viewSize / 2f <= minX + margin)
                newX = minX + offsetX + margin + viewSize / 2f;
            if (newX - offsetX >= minX + parentWidth - (viewSize / 2f) - margin)
                newX = offsetX + (minX + parentWidth - (viewSize / 2f) - margin);
        }
        return newX;
    }

    /**
     * A zero-duration animation, so the view lands on the target position immediately.
     */
    private void moveTo(View view, float y, float x) {
        animateTo(view, y, x, 0);
    }

    private void animateTo(View view, float y, float x, int duration) {
        view.animate().x(x).y(y).setDuration(duration).start();
    }

    /**
     * Runs after the system long-press timeout unless reset removes it first; it only sets the
     * flag that MOVE and UP read.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
        }
    };

    public void setParentWidth(int parentWidth) {
        this.parentWidth = parentWidth;
    }

    public void setParentHeight(int parentHeight) {
        this.parentHeight = parentHeight;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Start position kept for the threshold test in MOVE and the unchanged-position
                // test in UP.
                downY = v.getY();
                downX = v.getX();
                moved = false;
                offsetY = v.getY() - event.getRawY();
                offsetX = v.getX() - event.getRawX();
                executors.mainThread().postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                float currentY = event.getRawY() + offsetY;
                float currentX = event.getRawX() + offsetX;
                // Travel of more than 5px on either axis sets moved. A downY of -1 means no DOWN
                // has arrived since the last reset.
                if (downY != -1 && (currentY > downY + TOUCH_THRESHOLD || currentY < downY - TOUCH_THRESHOLD
                        || currentX > downX + TOUCH_THRESHOLD || currentX < downX - TOUCH_THRESHOLD))
                    moved = true;
                // The view follows every MOVE, even below the threshold.
                moveTo(v, clampY(v, event), clampX(v, event));
                if (snapping) {
                    // Code 1 while in the snap zone takes precedence over code 3 for a long press
                    // outside it.
                    if (callback.isInSnapZone())
                        callback.onStateChanged(1);
                    else if (longPressed)
                        callback.onStateChanged(3);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (longPressed || moved) {
                    if (moved) {
                        callback.onDragEnd();
                        // A drag dropped in the snap zone ends with code 0 and a jump to the rest
                        // position, returning before the slide-back below.
                        if (snapping && callback.isInSnapZone()) {
                            callback.onStateChanged(0);
                            moveTo(v, callback.getRestY(), callback.getRestX());
                            reset();
                            return true;
                        }
                    }
                    if (snapping)
                        callback.onStateChanged(2);
                    float y = clampY(v, event);
                    // Unclamped X, used only to check whether the view left its start; the
                    // animation itself targets the rest X.
                    float x = event.getRawX() + offsetX;
                    // No animation when the release point equals the start exactly.
                    if (x != downX || y != downY) {
                        animateTo(v, y, callback.getRestX(), 400);
                    }
                } else {
                    // A tap keeps the clamped Y, jumps X to the rest position, then clicks the
                    // target.
                    moveTo(v, clampY(v, event), callback.getRestX());
                    if (snapping)
                        callback.onStateChanged(2);
                    // Once defaulted to the touched view, the target stays set for later taps.
                    if (target == null) target = v;
                    target.performClick();
                }
                reset();
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return false;
        }
        return false;
    }

    /**
     * Clears gesture flags and the pending long-press; offsets, bounds and snapping are left
     * unchanged.
     */
    public void reset() {
        longPressed = false;
        moved = false;
        downY = -1;
        downX = -1;
        executors.stopMainRunnable(longPressRunnable);
    }

    /**
     * Jumps straight to the rest position and clears any gesture in progress.
     */
    public void snapBack(View itemView) {
        moveTo(itemView, callback.getRestY(), callback.getRestX());
        reset();
    }

    public void setSnapping(boolean snapping) {
        this.snapping = snapping;
    }

    public void setTarget(View target) {
        this.target = target;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public void setMinX(int minX) {
        this.minX = minX;
    }

    public void setMinY(int minY) {
        this.minY = minY;
    }

    public interface DragCallback {
        void onStateChanged(int state);

        boolean isInSnapZone();

        void onDragEnd();

        float getRestY();

        float getRestX();
    }
}
