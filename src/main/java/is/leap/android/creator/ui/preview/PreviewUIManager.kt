/*
 * Operations that drive the preview icon states and register the listener for preview stop.
 */
package `is`.leap.android.creator.ui.preview

interface PreviewUIManager {

    fun startPreviewUI()

    fun hidePreviewOptions()

    fun showPreviewActiveUI(projectName: String)

    fun showPreviewCross()

    fun setPreviewStopListener(previewStopListener: PreviewStopListener)
}
