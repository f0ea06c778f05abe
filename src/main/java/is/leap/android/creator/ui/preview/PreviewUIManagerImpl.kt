/*
 * Turns preview requests into icon states on the icon mode manager and shows a toast naming the
 * active project. Tapping the preview icon hides the icon and opens the scanner activity from the
 * current activity. Once a preview is active, the icon becomes a cross. Tapping the cross stops
 * the experience by broadcast, restores the preview options and notifies the stop listener. That
 * listener is a lateinit field, so setPreviewStopListener must run before the cross can be
 * clicked.
 */
package `is`.leap.android.creator.ui.preview

import android.content.Intent
import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.ui.WfxCreatorWindow
import `is`.leap.android.creator.ui.capture.CreatorIconModeLayout
import `is`.leap.android.creator.ui.icon.IconModeManager
import `is`.leap.android.creator.ui.preview.activity.LeapScannerActivity
import `is`.leap.android.creator.ui.toast.ToastLayout
import `is`.leap.android.creator.utils.BroadcastUtils

internal class PreviewUIManagerImpl(
    private val iconModeManager: IconModeManager,
    wfxCreatorWindow: WfxCreatorWindow
) : PreviewUIManager, CreatorIconModeLayout.IconModePreviewCrossClickListener,
    CreatorIconModeLayout.IconModePreviewClickListener {

    private val toastLayout: ToastLayout
    private lateinit var previewStopListener: PreviewStopListener

    init {
        val context = LeapCreatorInternal.getInstance().app
        toastLayout = ToastLayout(context, wfxCreatorWindow)
        iconModeManager.setPreviewClickListener(this)
    }

    override fun startPreviewUI() {
        iconModeManager.showPreviewOptions()
    }

    override fun hidePreviewOptions() {
        iconModeManager.hide()
    }

    override fun showPreviewActiveUI(projectName: String) {
        // The cross listener is attached only here, so a cross shown by showPreviewCross alone
        // depends on an earlier call having attached it.
        iconModeManager.setPreviewCrossClickListener(this)
        iconModeManager.showIconCrossState()
        toastLayout.showPreviewToast(projectName)
    }

    override fun showPreviewCross() {
        iconModeManager.showIconCrossState()
    }

    override fun setPreviewStopListener(previewStopListener: PreviewStopListener) {
        this.previewStopListener = previewStopListener
    }

    override fun onIconPreviewCrossClicked() {
        BroadcastUtils.stopAUIExperience()
        iconModeManager.showPreviewOptions()
        previewStopListener.onPreviewStopped()
    }

    override fun onPreviewIconClicked() {
        startPreview()
    }

    private fun startPreview() {
        iconModeManager.hide()
        val activity = LeapCreatorInternal.getCurrentActivity()
        activity.startActivity(Intent(activity, LeapScannerActivity::class.java))
    }
}
