/*
 * Shows a hint view that slides across the screen in a set swipe direction, over and over, fading
 * in before each slide and out at its end. setSwipeDirection must be called before positionAround
 * and startAnimation for the offset and the loop to happen. With no direction, the hint is only
 * centred on the anchor and never slides. The loop is one AnimatorSet kept in a field and
 * restarted from its own end listener; dismiss, hide and resetView cancel it through
 * stopHintAnimation.
 */
package is.leap.android.aui.ui.assist.presenter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.ui.assist.view.SwipeHintView;
import is.leap.android.aui.util.AnimationHelper;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.DismissAction;

public class SwipeHintOverlay extends OverlayViewPresenter {
    private SwipeHintView hintView;
    private String swipeDirection;
    private AnimatorSet hintAnimator;

    public SwipeHintOverlay(Activity activity, View containerView) {
        super(activity, containerView);
        // hintView must exist before dismiss(false), because the dismiss override resets it.
        setUpHint(activity);
    }

    private void startHintAnimation() {
        // Returns while a loop is already running, so no second loop starts. It also returns
        // without a direction, or, through createSlideAnimator, with an unknown one.
        if (swipeDirection == null || swipeDirection.isEmpty() ||
                (hintAnimator != null && hintAnimator.isRunning())) {
            return;
        }

        hintView.reset();

        ObjectAnimator slide = createSlideAnimator();
        if (slide == null) {
            return;
        }

        // The hint is shown again each time the slide begins, after the reset done before each
        // pass.
        slide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {
                hintView.show();
            }
        });

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(hintView, "alpha", 0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.setInterpolator(new FastOutSlowInInterpolator());

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(hintView, "alpha", 1f, 0f);
        fadeOut.setDuration(150);
        fadeOut.setInterpolator(new FastOutSlowInInterpolator());
        // The 850 ms delay plus the 150 ms fade ends at 1000 ms, matching the slide, when both
        // start together.
        fadeOut.setStartDelay(850);

        Animator[] together = new Animator[] {
                slide,
                fadeOut
        };

        // slide is in both arrays: fadeIn's 300 ms comes first, then slide and fadeOut run side by
        // side.
        Animator[] sequential = new Animator[] {
                fadeIn,
                slide
        };

        long startDelay = 300L;
        // Restarts the set on every end to loop the hint
        hintAnimator = AnimationHelper.playAnimatorSet(-1, null, together, sequential, startDelay, new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // On each end the hint is reset. A null field means stopHintAnimation ran, so the
                // loop stops instead of restarting. Restarting replays the same animators, so a
                // later direction change only applies to a new loop.
                hintView.reset();
                if (hintAnimator == null) {
                    return;
                }

                hintAnimator.start();
            }
        });
    }

    /**
     * The slide distance is half the screen width on both axes, e.g. 540 px on a 1080 px screen
     * for SWIPE_UP as well as SWIPE_RIGHT. swipeDirection must not be null here, because switching
     * on a null String throws; startHintAnimation checks first.
     */
    private ObjectAnimator createSlideAnimator() {
        float halfWidth = AuiState.screenWidth / 2f;
        ObjectAnimator slide = null;
        String swipeDirection = this.swipeDirection;
        switch (swipeDirection) {
            case "SWIPE_RIGHT":
                slide = ObjectAnimator.ofPropertyValuesHolder(hintView, PropertyValuesHolder.ofFloat("translationX", 0f, halfWidth));
                break;
            case "SWIPE_LEFT":
                slide = ObjectAnimator.ofPropertyValuesHolder(hintView, PropertyValuesHolder.ofFloat("translationX", 0f, -halfWidth));
                break;
            case "SWIPE_UP":
                slide = ObjectAnimator.ofPropertyValuesHolder(hintView, PropertyValuesHolder.ofFloat("translationY", 0f, -halfWidth));
                break;
            case "SWIPE_DOWN":
                slide = ObjectAnimator.ofPropertyValuesHolder(hintView, PropertyValuesHolder.ofFloat("translationY", 0f, halfWidth));
                break;
        }

        if (slide == null) {
            return null;
        }

        TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();
        slide.setInterpolator(interpolator);
        slide.setDuration(1000L);
        return slide;
    }

    /**
     * The field is cleared before cancel because AnimatorSet.cancel also calls onAnimationEnd,
     * whose restart check then sees null.
     */
    private void stopHintAnimation() {
        hintView.reset();
        if (hintAnimator != null) {
            AnimatorSet animator = hintAnimator;
            hintAnimator = null;
            animator.cancel();
        }
    }

    public void setUpHint(Activity activity) {
        hintView = new SwipeHintView(activity);
        dismiss(false);
        attachView();
    }

    @Override
    public View getTargetView() {
        return hintView;
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {

    }

    /**
     * The 100 dp hint is centered on anchorRect, then moved a quarter screen width against the
     * swipe. With a 1080 px screen it starts 270 px before the center and the 540 px slide ends
     * 270 px past it.
     */
    @Override
    public void positionAround(Rect fromRect, Rect anchorRect, String alignment) {
        Context context = getContext();
        int sizePx = ViewUtils.toPixelsInt(context, 100.0f);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) hintView.getLayoutParams();
        int centerX = sizePx / 2;
        int centerY = sizePx / 2;
        layoutParams.topMargin = anchorRect.centerY() - centerY;
        layoutParams.leftMargin = anchorRect.centerX() - centerX;

        String swipeDirection = this.swipeDirection;
        // Without a direction, only the centring margins are written to the params object; no size
        // or gravity is set.
        if (swipeDirection == null || swipeDirection.isEmpty()) {
            return;
        }

        // Start the hint offset against the swipe direction
        int distance = AuiState.screenWidth / 2;
        int offset = distance / 2;
        switch (swipeDirection) {
            case "SWIPE_RIGHT":
                layoutParams.leftMargin -= offset;
                break;
            case "SWIPE_LEFT":
                layoutParams.leftMargin += offset;
                break;
            case "SWIPE_UP":
                layoutParams.topMargin += offset;
                break;
            case "SWIPE_DOWN":
                layoutParams.topMargin -= offset;
                break;
        }

        // The params object came from the view, so the margin edits above are already on it;
        // setLayoutParams requests a new layout.
        layoutParams.width = sizePx;
        layoutParams.height = sizePx;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        hintView.setLayoutParams(layoutParams);
    }

    @Override
    public void dismiss(boolean animate) {
        super.dismiss(animate);
        stopHintAnimation();
    }

    @Override
    public void hide() {
        super.hide();
        stopHintAnimation();
    }

    @Override
    public void startAnimation() {
        // The hint is shown before the loop starts, even when no loop can start because there is
        // no direction.
        super.startAnimation();
        hintView.show();
        startHintAnimation();
    }

    @Override
    public void resetView() {
        super.resetView();
        stopHintAnimation();
    }

    /**
     * Takes effect at the next positionAround or new loop; a running loop keeps its existing
     * slide.
     */
    public void setSwipeDirection(String swipeDirection) {
        this.swipeDirection = swipeDirection;
    }
}
