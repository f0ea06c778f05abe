/*
 * Builds fade and translation animators and plays them as one set, by handing each call to
 * AnimationHelper after narrowing the Long durations and delays to Int.
 */
package `is`.leap.android.creator.utils

import android.animation.Animator
import android.view.View
import android.view.animation.Interpolator
import `is`.leap.android.aui.overlay.assist.listener.AnimatorAdapter
import `is`.leap.android.aui.util.AnimationHelper

/**
 * The creator's animation helpers, built on the UI module's AnimationHelper. Durations and delays
 * are in milliseconds; a null interpolator or listener is left unset.
 */
object AnimUtils {

    fun getAlphaAnimator(
        view: View,
        valueFrom: Float,
        valueTo: Float,
        duration: Long,
        interpolator: Interpolator?,
        delay: Long,
        listener: Animator.AnimatorListener?
    ): Animator {
        // toInt keeps only the low 32 bits, so a duration or delay above Int.MAX_VALUE does not
        // arrive unchanged.
        return AnimationHelper.fade(view, valueFrom, valueTo, duration.toInt(), interpolator, delay.toInt(), listener)
    }

    /**
     * values are the translationX keyframes in order, for example 0f, 200f slides the view 200 px
     * to the right.
     */
    fun getTranslationXAnimator(
        view: View,
        duration: Long,
        interpolator: Interpolator?,
        delay: Long,
        listener: Animator.AnimatorListener?,
        vararg values: Float
    ): Animator {
        // The spread operator passes the keyframes on as AnimationHelper's own vararg.
        return AnimationHelper.translateX(view, duration.toInt(), interpolator, delay.toInt(), listener, *values)
    }

    fun getTranslationYAnimator(
        view: View,
        duration: Long,
        interpolator: Interpolator?,
        delay: Long,
        listener: Animator.AnimatorListener?,
        vararg values: Float
    ): Animator {
        return AnimationHelper.translateY(view, duration.toInt(), interpolator, delay.toInt(), listener, *values)
    }

    /**
     * Plays the animators together and starts them at once.
     */
    fun executeAnimations(
        duration: Long,
        interpolator: Interpolator?,
        animators: Array<Animator>,
        listener: AnimatorAdapter?
    ) {
        // Only the duration, interpolator, animators and listener come from the caller. The two
        // arguments between them are always null and 0.
        AnimationHelper.playAnimatorSet(duration.toInt(), interpolator, animators, null, 0, listener)
    }
}
