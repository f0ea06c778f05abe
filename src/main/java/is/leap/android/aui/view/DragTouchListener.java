/*
 * Lets a view be dragged by touch, moving it with ViewPropertyAnimator to the finger position
 * clamped inside a width-by-height area with a 20 dp margin, and reports drags, snapping and
 * numeric states to a DragCallback. ACTION_DOWN records the start position and the grab offset and
 * schedules a long-press flag on the main thread. ACTION_MOVE marks a drag once the view would
 * move more than 5 px and makes the view follow the finger. ACTION_UP ends a drag or long press,
 * or otherwise treats the gesture as a click on target. reset clears this per-gesture state and
 * cancels the pending long-press runnable, and it runs at the end of every ACTION_UP and
 * ACTION_CANCEL.
 */
package is.leap.android.aui.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;

import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.AppExecutors;

public class DragTouchListener implements View.OnTouchListener {

    /**
     * Difference between the view's position and the finger's raw screen position at ACTION_DOWN,
     * so the view keeps the same grab point while it moves.
     */
    private float dragOffsetY = 0;
    private float dragOffsetX = 0;

    /**
     * -1 means no gesture is in progress, and ACTION_MOVE then never flags a drag.
     */
    private float downY = -1;
    private float downX = -1;

    private boolean dragging = false;
    private boolean longPressed = false;

    private final AppExecutors executors;
    private final DragCallback callback;
    /**
     * Posted on ACTION_DOWN with the system long-press timeout and cancelled by reset, so
     * longPressed turns true only if the finger stays down that long.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
        }
    };

    /**
     * Bounds used by clamping, defaulting to the screen size in AuiState. size is used as the
     * view's extent on both axes.
     */
    private int height = AuiState.screenHeight, width = AuiState.screenWidth;
    private int size;
    private boolean snapEnabled = false;
    private boolean horizontal;

    private View target;

    public DragTouchListener(final DragCallback callback, final AppExecutors executors, final int size) {
        this.callback = callback;
        this.executors = executors;
        this.size = size;
    }

    /**
     * Keeps the view's top within [padding, height - size - padding]. For example, height 1000,
     * size 100 and padding 40 px give y in [40, 860].
     */
    private float clampY(final View view, final MotionEvent event) {
        float y = event.getRawY() + dragOffsetY;
        final int padding = ViewUtils.toPixelsInt(view.getContext(), 20.0F);

        if (y <= padding) {
            y = padding;
        }

        final float maxY = height - size - padding;

        if (y >= maxY) {
            y = maxY;
        }

        return y;
    }

    private float clampX(final View view, final MotionEvent event) {
        float x = event.getRawX() + dragOffsetX;

        final int padding = ViewUtils.toPixelsInt(view.getContext(), 20.0F);

        // In horizontal mode the view's left edge is clamped to [padding, width - size - padding].
        if (horizontal) {
            if (x <= padding) {
                x = padding;
            }

            final float maxX = width - size - padding;

            if (x >= maxX) {
                x = maxX;
            }
        } else {
            // Otherwise the raw finger x (x minus the offset) is kept within [padding + size/2,
            // width - size/2 - padding], and the offset is then added back. For example, width
            // 1000, size 100 and padding 40 give a raw x in [90, 910].
            if (x - dragOffsetX - size / 2f <= padding) {
                x = dragOffsetX + padding + (size / 2f);
            }

            final float maxX = width - (size / 2f) - (float) padding;

            if (x - dragOffsetX >= maxX) {
                x = dragOffsetX + maxX;
            }
        }

        return x;
    }

    private void animateTo(final View view, final float y, final float x) {
        animateTo(view, y, x, 0);
    }

    /**
     * Duration 0 is used while following the finger. 400 ms is used when settling after a release.
     */
    private void animateTo(final View view, final float y, final float x, final int time) {
        final ViewPropertyAnimator animator = view.animate();

        animator.x(x).y(y).setDuration(time).start();
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = view.getY();
                downX = view.getX();
                dragging = false;
                dragOffsetY = view.getY() - event.getRawY();
                dragOffsetX = view.getX() - event.getRawX();

                executors.mainThread().postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                // The unclamped position is used here, so the 5 px drag test follows the finger
                // even at the edges.
                final float y = event.getRawY() + dragOffsetY;
                final float x = event.getRawX() + dragOffsetX;

                // Movement of more than 5 px on either axis counts as a drag.
                if (downY != -1 && (y > downY + 5 || y < downY - 5 || x > downX + 5 || x < downX - 5)) {
                    dragging = true;
                }

                animateTo(view, clampY(view, event), clampX(view, event));

                // With snapping on, each move reports state 1 while the callback wants a snap,
                // otherwise state 3 once the long press has fired.
                if (snapEnabled) {
                    if (callback.shouldSnap()) {
                        callback.onStateChanged(1);
                    } else if (longPressed) {
                        callback.onStateChanged(3);
                    }
                }

                return true;
            // Falls through to return false after clearing the gesture state.
            case MotionEvent.ACTION_CANCEL: {
                reset();
                break;
            }
            case MotionEvent.ACTION_UP: {
                final boolean wasDragging = dragging;

                if (longPressed || wasDragging) {
                    boolean snap = false;

                    if (wasDragging) {
                        callback.onDragEnd();

                        if (snapEnabled) {
                            snap = callback.shouldSnap();
                        }
                    }

                    // On a snap the view jumps to the callback's snap point and state 0 is
                    // reported.
                    if (snap) {
                        callback.onStateChanged(0);
                        animateTo(view, callback.getSnapY(), callback.getSnapX());
                        reset();
                    } else {
                        if (snapEnabled) {
                            callback.onStateChanged(2);
                        }

                        float clampY = clampY(view, event);
                        final float releaseX = event.getRawX() + dragOffsetX;

                        // The view settles over 400 ms at the clamped y and the callback's snap x,
                        // but only if the raw release point differs from the start.
                        if (releaseX != downX || clampY != downY) {
                            animateTo(view, clampY, callback.getSnapX(), 400);
                        }

                        reset();
                    }
                } else {
                    // Neither a drag nor a long press counts as a tap: the view is placed at the
                    // clamped y and snap x, and a click is performed.
                    float clampY = clampY(view, event);

                    animateTo(view, clampY, callback.getSnapX());

                    if (snapEnabled) {
                        callback.onStateChanged(2);
                    }

                    // The first tapped view becomes the default click target and stays until
                    // setTarget replaces it.
                    if (target == null) {
                        target = view;
                    }

                    target.performClick();

                    reset();
                }

                return true;
            }
        }

        return false;
    }

    public void reset() {
        longPressed = false;
        dragging = false;
        downY = -1;
        downX = -1;
        executors.stopMainRunnable(longPressRunnable);
    }

    /**
     * Moves the view straight to the callback's snap point and clears any gesture in progress.
     */
    public void snapToEdge(final View view) {
        animateTo(view, callback.getSnapY(), callback.getSnapX());
        reset();
    }

    public void setSnapEnabled(final boolean enabled) {
        this.snapEnabled = enabled;
    }

    public void setTarget(final View target) {
        this.target = target;
    }

    public void setHorizontal(final boolean horizontal) {
        this.horizontal = horizontal;
    }

    /**
     * onStateChanged receives the codes used in onTouch: 0 after a snap on release, 1 during a
     * move while shouldSnap is true, 2 on release without a snap, and 3 during a long-pressed
     * move.
     */
    public interface DragCallback {
        void onDragEnd();

        boolean shouldSnap();

        float getSnapX();

        float getSnapY();

        void onStateChanged(final int state);
    }
}
