/*
 * Base Animator listener where only onAnimationEnd must be written; start, cancel and repeat do
 * nothing, so subclasses override just what they need.
 */
package is.leap.android.aui.overlay.assist.listener;

import android.animation.Animator;

public abstract class AnimatorAdapter implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {

    }

    public abstract void onAnimationEnd(Animator animation);

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
