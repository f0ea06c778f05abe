/*
 * Builds and starts Android animations on views. translate starts a view animation at once, while
 * translateX, translateY, scale and fade only configure and return ObjectAnimators. The caller
 * starts those or passes them to playAnimatorSet, which groups them in an AnimatorSet, applies an
 * optional duration, interpolator, delay and listener, and starts it. Null interpolators and
 * listeners and non-positive delays are skipped, leaving the framework defaults.
 */
package is.leap.android.aui.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.util.Property;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;

public class AnimationHelper
{
    /**
     * Translate view with animation duration, interpolator and animation listener
     *
     */
    public static void translate(View view, float startX, float endX, int duration, Interpolator interpolator,
                                 Animation.AnimationListener animationListener)
    {
        // Zero start and end Y keep the movement horizontal.
        translate(view, startX, endX, 0, 0, duration, interpolator, animationListener);
    }

    /**
     * Translate view with animation duration, interpolator and animation listener
     *
     */
    public static void translate(View view, float startX, float endX, float startY, float endY, int duration,
                                 Interpolator interpolator, Animation.AnimationListener animationListener)
    {
        // A TranslateAnimation only moves where the view is drawn; its layout position and touch
        // area stay where they were.
        TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);

        animation.setDuration((long) duration);
        animation.setInterpolator(interpolator);

        if (animationListener != null) {
            animation.setAnimationListener(animationListener);
        }

        // Starts at once and returns nothing, so progress is only reported through the listener.
        view.startAnimation(animation);
    }

    /**
     * Translate view horizontal with animation duration, interpolator and animation listener
     *
     */
    public static ObjectAnimator translateX(View view, int duration, Interpolator interpolator, int startDelay,
                                            Animator.AnimatorListener animationListener, float... values)
    {
        // TRANSLATION_X is an offset from the layout position, so 0 puts the view back where
        // layout placed it.
        return animateProperty(view, View.TRANSLATION_X, duration, interpolator, startDelay, animationListener,
                values);
    }

    /**
     * Translate view vertical with animation duration, interpolator and animation listener
     *
     */
    public static ObjectAnimator translateY(View view, int duration, Interpolator interpolator, int startDelay,
                                            Animator.AnimatorListener animationListener, float... values)
    {
        return animateProperty(view, View.TRANSLATION_Y, duration, interpolator, startDelay, animationListener,
                values);
    }

    /**
     * Animate a float property of a view with animation duration, interpolator and animation listener
     *
     */
    private static ObjectAnimator animateProperty(View view, Property<View, Float> property, int duration,
                                                  Interpolator interpolator, int startDelay, Animator.AnimatorListener animationListener,
                                                  float... values)
    {
        // With a single value the animator runs from the property's current value to it; with
        // several it passes through each in turn.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, values);

        // Duration is always applied here, even when zero, unlike playAnimatorSet, which skips
        // non-positive durations.
        animator.setDuration((long) duration);

        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }

        if (startDelay > 0) {
            animator.setStartDelay((long) startDelay);
        }

        if (animationListener != null) {
            animator.addListener(animationListener);
        }

        // Returned unstarted; the caller must start it or add it to a set.
        return animator;
    }


    /**
     * Scale a view with animation duration, interpolator and animation listener
     *
     */
    public static ObjectAnimator scale(View view, float startX, float endX, float startY, float endY, int duration,
                                       Interpolator interpolator, int startDelay, Animator.AnimatorListener animationListener)
    {

        // Both axes share one animator, so they stay in step under a single duration, delay and
        // listener.
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, startX, endX);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, startY, endY);

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
        animator.setDuration((long) duration);

        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }

        if (startDelay > 0) {
            animator.setStartDelay((long) startDelay);
        }

        if (animationListener != null) {
            animator.addListener(animationListener);
        }

        return animator;
    }

    /**
     * Fade visibility on a view with specified animation duration, interpolator and animation listener
     *
     */
    public static ObjectAnimator fade(View view, float start, float end, int duration, Interpolator interpolator,
                                      int startDelay, Animator.AnimatorListener animationListener)
    {
        // Animates alpha only; visibility is not changed, so a view faded to 0 still takes up
        // layout space and receives touches.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, start, end);
        objectAnimator.setDuration((long) duration);

        if (interpolator != null) {
            objectAnimator.setInterpolator(interpolator);
        }

        if (startDelay > 0) {
            objectAnimator.setStartDelay((long) startDelay);
        }

        if (animationListener != null) {
            objectAnimator.addListener(animationListener);
        }

        return objectAnimator;
    }

    // Static Animator Set Helper Functions

    /**
     * Composes an animator play together and play sequential set with specific duration, interpolator and animation
     * listener
     *
     */
    public static void playAnimators(int duration, Animator[] animators, Animator[] sequentialAnimators,
                                     AnimatorAdapter animatorAdapter)
    {
        // Uses a linear interpolator and no start delay; the started set is not returned, so the
        // caller cannot cancel it through this method.
        playAnimatorSet(duration, new LinearInterpolator(), animators, sequentialAnimators, 0, animatorAdapter);
    }

    /**
     * Plays an animatorSet together and plays a sequential set with specific duration, interpolator
     * and animation listener
     *
     */
    public static AnimatorSet playAnimatorSet(int duration, Interpolator interpolator, Animator[] animators,
                                              Animator[] sequentialAnimators, long startDelay, AnimatorAdapter animatorAdapter)
    {

        AnimatorSet animatorSet = new AnimatorSet();

        // A positive duration on an AnimatorSet overrides each child's own duration; zero or less
        // keeps the children's durations.
        if (duration > 0) {
            animatorSet.setDuration((long) duration);
        }

        if (interpolator != null) {
            // The set's interpolator is applied to every child animation.
            animatorSet.setInterpolator(interpolator);
        }

        if (animators != null) {
            animatorSet.playTogether(animators);
        }

        // Neither call links the two groups, so when both arrays are given, the together group and
        // the first sequential animator start with the set.
        if (sequentialAnimators != null) {
            animatorSet.playSequentially(sequentialAnimators);
        }

        if (animatorAdapter != null) {
            // The adapter receives the set's own start, end and cancel events, not those of each
            // child.
            animatorSet.addListener(animatorAdapter);
        }

        if (startDelay > 0) {
            animatorSet.setStartDelay(startDelay);
        }

        // Started before returning, so the caller gets a running set it can cancel or end.
        animatorSet.start();

        return animatorSet;
    }

}
