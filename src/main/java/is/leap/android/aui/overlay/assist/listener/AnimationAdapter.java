/*
 * Lets a subclass handle only the start and end of a view Animation; repeat events are ignored by
 * default.
 */
package is.leap.android.aui.overlay.assist.listener;

import android.view.animation.Animation;

public abstract class AnimationAdapter implements Animation.AnimationListener {
    public abstract void onAnimationStart(Animation animation);

    public void onAnimationRepeat(Animation animation) {

    }

    public abstract void onAnimationEnd(Animation animation);
}
