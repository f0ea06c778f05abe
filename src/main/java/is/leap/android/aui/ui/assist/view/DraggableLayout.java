/*
 * A FrameLayout whose child can be dragged along one axis, using ViewDragHelper, with the allowed
 * direction set by DraggableLayoutParams.mode (0 up, 1 down, 2 right to left, 3 left to right).
 * Touch events go to the helper, and the DragCallback clamps each move to that direction. On
 * release the child is either reported as dismissed to the SwipeActionListener with the mode, or
 * settled back to the params offsets, with computeScroll driving that settle frame by frame.
 * animateSlide plays a separate exit animation and then notifies the CompletionListener. setParams
 * must be called before the first drag, since every callback reads params.
 */
package is.leap.android.aui.ui.assist.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.state.AuiState;

public class DraggableLayout extends FrameLayout {

    private int minFlingVelocity; // minimum fling velocity in pixels/second
    private ViewDragHelper viewDragHelper;
    private DraggableLayoutParams params;
    private SwipeActionListener swipeActionListener;
    private CompletionListener completionListener;

    public DraggableLayout(Context context) {
        super(context);
        init(context);
    }

    public DraggableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DraggableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Sensitivity for detecting the start of a drag, higher values are more sensitive
        viewDragHelper = ViewDragHelper.create(this, 0.125f, new DragCallback());
        // The scaled minimum fling velocity is used only in onViewReleased, where it decides
        // whether a release counts as a fling and so which dismiss threshold applies.
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setSwipeActionListener(SwipeActionListener swipeActionListener) {
        this.swipeActionListener = swipeActionListener;
    }

    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The helper sees events during interception so it can start a drag over children, while
        // the interception result itself is left to FrameLayout's default.
        viewDragHelper.processTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        viewDragHelper.processTouchEvent(ev);
        // Returning true keeps the rest of the gesture coming here, so the helper receives the
        // move and up events it needs.
        return true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // continueSettling advances the settle started in onViewReleased, and re-posting an
        // invalidation keeps computeScroll running every frame until the child reaches its resting
        // offsets.
        if (viewDragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * The class that controls the dragging of the view.
     */
    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return true;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Limit drag to left or right to be in line with the orientation.
            if (params.mode == 2) {
                // In mode 2 only leftward drags are allowed, so a positive left is clamped to 0
                // (for example, left 30 becomes 0 while left -30 passes through).
                if (left > 0) {
                    return 0; //disable drag, cannot pass zero x offset
                }
            } else if (params.mode == 3) {
                if (left < 0) {
                    return 0;
                }
            }
            // The vertical modes pin the child horizontally at offsetX, whatever the finger does.
            if (params.mode == 1
                    || params.mode == 0) {
                return params.offsetX;
            }
            return left;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Limit drag to top or bottom to be in line with the orientation.
            if (params.mode == 0) {
                // Upward only: with offsetY 40, a drag to top 90 returns 40, while a drag to top
                // -100 passes through.
                return Math.min(top, params.offsetY);
            } else if (params.mode == 1) {
                return Math.max(top, params.offsetY);
            }
            // The horizontal modes keep the child's top fixed at 0.
            return 0;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            if ((params.mode == 2)
                    || (params.mode == 3)) {
                return getWidth();
            }
            return params.offsetX;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return child.getHeight();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Decides whether the released view is dismissed or put back in place.
            boolean dismiss = false;
            // Example for mode 1 with a height of 1200: a slow release dismisses once the child's
            // top passes 600, and a downward fling dismisses once it passes 400.
            switch (params.mode) {
                case 1: // swiping down
                    if (yvel > minFlingVelocity) {
                        dismiss = releasedChild.getTop() > getHeight() / 3;
                    } else {
                        dismiss = releasedChild.getTop() > getHeight() / 2;
                    }
                    break;
                case 0: // swiping up
                    if (Math.abs(yvel) < minFlingVelocity) {
                        dismiss = releasedChild.getBottom() < getHeight() / 3;
                    } else {
                        dismiss = releasedChild.getBottom() < getHeight() / 2;
                    }
                    break;
                case 2: // swiping from right to left
                    if (xvel < -minFlingVelocity) {
                        // During a leftward fling, any leftward shift of the child's right edge
                        // from the layout's width is enough to dismiss.
                        dismiss = releasedChild.getRight() < getWidth();
                    } else {
                        dismiss = releasedChild.getRight() < getWidth() / 3;
                    }
                    break;
                case 3: // swiping from left to right
                    if (xvel > minFlingVelocity) {
                        dismiss = releasedChild.getLeft() > getWidth() / 6;
                    } else {
                        dismiss = releasedChild.getLeft() > getWidth() / 3;
                    }
                    break;
                default:
                    break;
            }
            // A dismissal is only reported when a listener is set, otherwise the child settles
            // back to offsetX and offsetY and computeScroll finishes the motion.
            if (dismiss && swipeActionListener != null) {
                swipeActionListener.onSwipe(params.mode);
            } else {
                // Settle the view back to its original position
                viewDragHelper.settleCapturedViewAt(params.offsetX, params.offsetY);
                invalidate();
            }
        }
    }

    public void animateSlide(int direction) {
        Property<View, Float> property = null;
        float points[] = null;
        long duration = 0L;
        if (direction == 2) { // sliding out to the left
            property = View.TRANSLATION_X;
            points = new float[]{0, -getWidth()};
            duration = 300;
        } else if (direction == 3) { // sliding out to the right
            property = View.TRANSLATION_X;
            // The slide to the right starts with the layout's right edge at the screen edge and
            // ends with it fully off screen.
            points = new float[]{AuiState.screenWidth - getWidth(), AuiState.screenWidth};
            duration = 300;
        } else if (direction == 0) { // sliding up
            property = View.TRANSLATION_Y;
            // With a single value, ObjectAnimator animates from the current translation to twice
            // the screen height, which is far enough to clear the screen.
            points = new float[]{-AuiState.screenHeight * 2};
            duration = 200;
        } else if (direction == 1) { // sliding down
            property = View.TRANSLATION_Y;
            points = new float[]{AuiState.screenHeight * 2};
            duration = 200;
        }
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, property, points);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.setDuration(duration);
        objectAnimator.addListener(new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The completion callback fires when the slide ends, and is skipped if no listener
                // is set.
                if (completionListener != null) {
                    completionListener.onCompleted();
                }
            }
        });
        objectAnimator.start();
    }

    public interface SwipeActionListener {
        void onSwipe(int direction);
    }

    public interface CompletionListener {
        void onCompleted();
    }

    /**
     * Holds the drag mode and the resting offsets the child settles back to when a release does
     * not dismiss.
     */
    public static class DraggableLayoutParams {

        public int mode;
        public int offsetY = 0;
        public int offsetX = 0;
    }

    public void setParams(DraggableLayoutParams params) {
        this.params = params;
    }
}
