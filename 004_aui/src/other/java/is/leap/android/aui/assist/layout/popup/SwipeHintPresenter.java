/*
 * Plays a looping swipe-gesture hint: a 100 dp square AssistView is placed near an anchor
 * rectangle and repeatedly slides in the configured direction while fading in and out.
 * setSwipeDirection must supply SWIPE_UP, SWIPE_DOWN, SWIPE_LEFT or SWIPE_RIGHT before show,
 * because the loop does not start for a null, empty or unrecognised direction. The hintAnimatorSet
 * field is shared state: the loop's end listener restarts the set while the field is non-null, and
 * cancelHintLoop nulls it to stop the loop. setActive, hide and prepareView all call
 * cancelHintLoop. layoutAround offsets the start point by half the slide distance against the
 * swipe, so the gesture crosses the anchor center.
 */
package is.leap.android.aui.assist.layout.popup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import is.leap.android.aui.d.AssistConfig;
import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.g.AnimationUtils2;
import is.leap.android.aui.g.ViewUtils;
import is.leap.android.aui.ui.assist.view.AssistView;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.util.StringUtils;

public class SwipeHintPresenter extends
        AnchoredPopup {

    private AssistView assistView;
    private String swipeDirection;
    /**
     * Holds the running hint loop. It is non-null from startHintLoop until cancelHintLoop clears
     * it.
     */
    private AnimatorSet hintAnimatorSet;

    public SwipeHintPresenter(Activity activity, View parent, String contentLabel) {
        super(activity, parent);

        initView(activity, contentLabel);
    }

    private void startHintLoop() {
        // Returning early when a set is already running keeps repeated show calls from stacking a
        // second loop on the same view.
        if (swipeDirection == null || swipeDirection.isEmpty() ||
                (hintAnimatorSet != null && hintAnimatorSet.isRunning())) {
            return;
        }

        assistView.resetHint();

        final ObjectAnimator animatorSlide = createSlideAnimator();
        if (animatorSlide == null) {
            return;
        }

        // The listener fires each time the slide starts, including every restart of the set, so
        // startHint is called once per loop.
        animatorSlide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                assistView.startHint();
            }
        });

        final ObjectAnimator alphaAnimation =
                ObjectAnimator.ofFloat(assistView, "alpha", 0f, 1f)
                        .setDuration(
                                300);
        alphaAnimation.setInterpolator(new FastOutSlowInInterpolator());
        final ObjectAnimator alphaAnimationReverse =
                ObjectAnimator.ofFloat(assistView, "alpha", 1f, 0f)
                        .setDuration(
                                150);
        alphaAnimationReverse.setInterpolator(new FastOutSlowInInterpolator());
        // An 850 ms delay plus a 150 ms fade-out totals 1000 ms, the same length as the slide
        // built in createSlideAnimator.
        alphaAnimationReverse.setStartDelay(850);

        final int duration = 300;

        hintAnimatorSet = AnimationUtils2.playAnimators(-1, null,
                new Animator[]{animatorSlide, alphaAnimationReverse},
                new Animator[]{alphaAnimation, animatorSlide}, duration, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        assistView.resetHint();
                        // cancelHintLoop() clears this field, which is what stops the restart below
                        // and ends the loop.
                        if (hintAnimatorSet == null) {
                            // Animation is already removed
                            return;
                        }
                        // Restarting the same set from its own end callback is what makes the hint
                        // repeat.
                        hintAnimatorSet.start();
                    }
                });


    }

    /**
     * Builds a 1000 ms slide over the full getSlideDistance(). Up and left are negative
     * translations.
     */
    private ObjectAnimator createSlideAnimator() {
        float distance = getSlideDistance();

        final ObjectAnimator objectAnimator;

        // A null direction never reaches this switch because startHintLoop rejects it first. Any
        // other unrecognised value falls to default and yields null.
        switch (swipeDirection) {
            case "SWIPE_UP":
                objectAnimator =
                        ObjectAnimator.ofPropertyValuesHolder(assistView, PropertyValuesHolder
                                .ofFloat("translationY", 0, -distance));
                break;
            case "SWIPE_DOWN":
                objectAnimator =
                        ObjectAnimator.ofPropertyValuesHolder(assistView, PropertyValuesHolder
                                .ofFloat("translationY", 0, distance));
                break;
            case "SWIPE_RIGHT":
                objectAnimator =
                        ObjectAnimator.ofPropertyValuesHolder(assistView, PropertyValuesHolder
                                .ofFloat("translationX", 0, distance));
                break;
            case "SWIPE_LEFT":
                objectAnimator =
                        ObjectAnimator.ofPropertyValuesHolder(assistView, PropertyValuesHolder
                                .ofFloat("translationX", 0, -distance));
                break;
            default:
                objectAnimator = null;
                break;

        }

        if (objectAnimator != null) {
            objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            objectAnimator.setDuration(1000);
        }

        return objectAnimator;
    }

    private int getSlideDistance() {
        int distance;

        // In landscape the distance is half of 350 dp, for example 700 px / 2 = 350 px at density
        // 2. In portrait it is half of the tablet or phone size from AssistConfig.
        if (ViewUtils.isLandscape(getContext())) {
            distance =
                    (int) (ViewUtils.dpToPxFloat(getContext(), 350) / 2f);
        } else {
            if (isTablet()) {
                distance =AssistConfig.tabletSize;
            } else {
                distance = AssistConfig.phoneSize;
            }
            distance /= 2;
        }
        return distance;
    }

    private void cancelHintLoop() {
        assistView.resetHint();

        if (hintAnimatorSet != null) {
            // The field is cleared before cancel because cancelling an AnimatorSet fires its end
            // callback, and that callback restarts the set unless it finds the field null.
            final AnimatorSet runningSet = hintAnimatorSet;
            hintAnimatorSet = null;
            runningSet.cancel();
        }
    }

    public void initView(Activity activity, String label) {
        assistView = new AssistView(activity);
        // assistView is assigned first because the overridden setActive calls cancelHintLoop,
        // which dereferences it.
        setActive(false);
        attachContentToAnchor();
        ViewUtils.setContentLabel(assistView, label);
    }

    @Override
    public View getContentView() {
        return assistView;
    }

    @Override
    public void applyDismissAction(DismissAction action) {

    }

    @Override
    public void layoutAround(Rect container, Rect anchor, String alignmentValue) {
        // The existing params are cast, not replaced, so the view must already hold
        // FrameLayout.LayoutParams, or the cast throws.
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) assistView.getLayoutParams();

        final int size = ViewUtils.dpToPx(getContext(), 100f);
        final int halfSize = size / 2;

        // The square is centered on the anchor. At density 2 the size is 200 px, so an anchor
        // centered at (300,500) gives topMargin 400 and leftMargin 200 before the directional
        // shift.
        lp.topMargin = anchor.centerY() - halfSize;
        lp.leftMargin = anchor.centerX() - halfSize;

        // With a distance of 200, SWIPE_UP starts 100 px below the anchor center. The 200 px
        // slide then ends 100 px above it.
        final int distance = getSlideDistance();

        // Shift the hint against the swipe direction so the movement ends on the anchor
        switch (StringUtils.isNullOrEmpty(swipeDirection) ? "" : swipeDirection) {
            // A null or empty direction is mapped to an empty string before the switch, since
            // switching on a null String throws NullPointerException. No case matches it, so the
            // hint stays centered.
            case "SWIPE_UP":
                lp.topMargin += distance / 2;
                break;
            case "SWIPE_DOWN":
                lp.topMargin -= distance / 2;
                break;
            case "SWIPE_LEFT":
                lp.leftMargin += distance / 2;
                break;
            case "SWIPE_RIGHT":
                lp.leftMargin -= distance / 2;
                break;
        }

        lp.width = size;
        lp.height = size;
        lp.gravity = Gravity.START | Gravity.TOP;
        assistView.setLayoutParams(lp);

        scrollToAvoid(anchor);
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // The loop is cancelled on every call, whether the popup is being activated or
        // deactivated.
        cancelHintLoop();
    }

    @Override
    public void hide() {
        super.hide();
        cancelHintLoop();
    }

    @Override
    public void show() {
        super.show();
        // The hint is started directly and then the loop is started, and the loop's slide listener
        // starts the hint again on each pass.
        assistView.startHint();

        startHintLoop();
    }

    @Override
    public void prepareView() {
        super.prepareView();
        cancelHintLoop();
    }

    public void setSwipeDirection(String swipeDirection) {
        // The new value is read by the next layoutAround and startHintLoop. A loop that is already
        // running keeps the slide animator it was built with.
        this.swipeDirection = swipeDirection;
    }
}
