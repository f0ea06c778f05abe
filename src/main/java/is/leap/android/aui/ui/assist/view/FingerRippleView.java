/*
 * Shows a looping tap hint: a finger image that shrinks and grows back, with a ripple circle
 * beneath it that expands and fades. init inflates a 100dp container, adds the 70dp RippleView
 * under the finger, and sets the finger's pivot. startAnimation builds the animators and keeps
 * replaying the set from its end callback. stopAnimation hides the views and clears the stored set
 * so that the loop stops.
 */
package is.leap.android.aui.ui.assist.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import is.leap.android.aui.AuiCore;
import is.leap.android.aui.R;
import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.util.AnimationHelper;
import is.leap.android.aui.util.ViewUtils;

/**
 * Animated image of a finger with a pulsing rippling effect.
 */
public class FingerRippleView extends FrameLayout {
    private FrameLayout container;
    private View fingerView;
    private RippleView ripple;
    private AnimatorSet animatorSet;

    public FingerRippleView(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {
        // The container must be inflated before setupView, because setupView adds the ripple into
        // it.
        container = (FrameLayout) AuiCore.getInstance().inflate(R.layout.leap_finger_ripple_layout);
        setClipChildren(false);
        setClipToPadding(false);
        setupView(context);
        fingerView = container.findViewById(R.id.finger_view);
        // With the pivot at the top edge, 18dp in from the left, the finger shrinks toward that
        // point instead of toward its center.
        fingerView.setPivotY(0f);
        fingerView.setPivotX(ViewUtils.toPixels(context, 18));
        addView(container);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        int size = ViewUtils.toPixelsInt(context, 100);
        params.height = size;
        params.width = size;
        container.setLayoutParams(params);
        container.setClipChildren(false);
        container.setClipToPadding(false);
        // The ripple starts out reset, so nothing shows until the first scale-down ends.
        ripple.reset();
    }

    public void setupView(Context context) {
        ripple = new RippleView(context);
        int size = ViewUtils.toPixelsInt(context, 70);
        LayoutParams params = new LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        ripple.setLayoutParams(params);
        // Index 0 places the ripple first among the container's children, so it is drawn beneath
        // the finger.
        container.addView(ripple, 0);
    }

    public void startAnimation() {
        setVisibility(View.VISIBLE);
        fingerView.setVisibility(View.VISIBLE);

        // Scale Down
        ObjectAnimator scaleDownAnim = ObjectAnimator.ofPropertyValuesHolder(fingerView,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.66f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.66f));
        scaleDownAnim.setInterpolator(new FastOutSlowInInterpolator());
        scaleDownAnim.addListener(new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The ripple appears only once the finger has pressed down, which ties the pulse
                // to the tap.
                ripple.show();
            }
        });
        scaleDownAnim.setDuration(300L);
        // Scale Up
        ObjectAnimator scaleUpAnim = ObjectAnimator.ofPropertyValuesHolder(fingerView,
                PropertyValuesHolder.ofFloat("scaleX", 0.66f, 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 0.66f, 1.0f));
        scaleUpAnim.setDuration(300L);
        scaleUpAnim.setInterpolator(new FastOutSlowInInterpolator());

        // 35dp is half of the 70dp ripple size, so the circle grows to exactly fill its view.
        float maxRadius = ViewUtils.toPixels(getContext(), 35);
        ObjectAnimator objectAnimatorRadius = ObjectAnimator.ofFloat(ripple, "radius", 0, maxRadius);
        objectAnimatorRadius.setDuration(900L);
        objectAnimatorRadius.setInterpolator(new FastOutSlowInInterpolator());

        ObjectAnimator rippleFadeAnim = ObjectAnimator.ofFloat(ripple, View.ALPHA, 1, 0);
        rippleFadeAnim.setDuration(750L);
        rippleFadeAnim.setInterpolator(new FastOutSlowInInterpolator());
        // The 150 ms delay plus the 750 ms fade ends at 900 ms, the same moment the radius reaches
        // its maximum.
        rippleFadeAnim.setStartDelay(150L);

        animatorSet = AnimationHelper.playAnimatorSet(-1,
                null, new Animator[]{scaleUpAnim, objectAnimatorRadius, rippleFadeAnim}, new Animator[]{scaleDownAnim, scaleUpAnim},
                200L, new AnimatorAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // reset and replay
                        ripple.reset();
                        // Cleared by stopAnimation, so a cancelled pulse is not replayed.
                        if (null == animatorSet) return;
                        animatorSet.start(); // replay from start
                    }
                });
    }

    public void stopAnimation() {
        setVisibility(View.INVISIBLE);
        ripple.reset();
        fingerView.setVisibility(View.INVISIBLE);
        if (null != animatorSet) {
            // The field is cleared before cancel so that the end callback, if it runs during
            // cancel, finds null.
            AnimatorSet set = animatorSet;
            animatorSet = null;
            set.cancel();
        }
    }
}
