package `is`.leap.android.creator.ui.debug.home.activity

import android.animation.Animator

import `is`.leap.android.aui.overlay.assist.listener.AnimatorAdapter
import `is`.leap.android.creator.utils.hide

/**
 * Callback function executed to hide the toastLogStatus after the animation
 * is completed.
 */
class ToastHideAnimatorListener(
    private val activity: DebugToolsActivity
) : AnimatorAdapter() {

    /**
     * Hides only once the animation ends, so the toast stays visible during it.
     */
    override fun onAnimationEnd(animation: Animator) {
        activity.toastLogStatus.hide()
        // Drops the runnable reference after hiding so it is not held past the toast.
        activity.toastTimerRunnable = null
    }
}
