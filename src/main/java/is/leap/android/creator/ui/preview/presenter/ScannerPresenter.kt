/*
 * Contract for starting a preview config fetch and cancelling pending work.
 */
package `is`.leap.android.creator.ui.preview.presenter

interface ScannerPresenter {
    fun fetchPreviewConfig(apiKey: String, previewId: String, appVersionName: String)
    fun stop()
}
