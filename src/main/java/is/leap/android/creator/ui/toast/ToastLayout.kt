/*
 * Shows one status message pinned to the top centre through the creator window. A capturing
 * message stays up until hideToast is called, while a preview message hides itself after two
 * seconds through a posted runnable.
 */
package `is`.leap.android.creator.ui.toast

import android.content.Context
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import `is`.leap.android.creator.R
import `is`.leap.android.creator.ui.WfxCreatorWindow
import `is`.leap.android.creator.utils.hide
import `is`.leap.android.creator.utils.isHidden
import `is`.leap.android.creator.utils.show

internal class ToastLayout(context: Context, private val wfxCreatorWindow: WfxCreatorWindow) :
    FrameLayout(context) {
    /**
     * Inflating with this view as root attaches the layout and returns this same view. The
     * initializer of txtStatus forces the lazy value during construction.
     */
    private val toastLayout: View by lazy {
        LayoutInflater.from(context).inflate(R.layout.wfx_status_toast_layout, this)
    }
    private val toastHandler = Handler()
    private val hideToastRunnable = Runnable { hideToast() }
    private val txtStatus: TextView = toastLayout.findViewById(R.id.txt_status)

    private fun showToast() {
        // Cancels any pending timed hide, so an earlier preview timer cannot hide a message shown
        // since.
        toastHandler.removeCallbacks(hideToastRunnable)
        wfxCreatorWindow.add(toastLayout, gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP)
        toastLayout.show()
    }

    fun showCapturingToast() {
        txtStatus.text = context.getString(R.string.wfx_capturing_screen)
        showToast()
    }

    fun showPreviewToast(projectName: String) {
        txtStatus.text = "${context.getString(R.string.wfx_previewing_project)}$projectName"
        showToast()
        toastHandler.postDelayed(hideToastRunnable, 2000)
    }

    fun hideToast() {
        if (toastLayout.isHidden()) {
            return
        }
        toastLayout.hide()
    }
}
