/*
 * Callbacks a presenter uses to report fetch start, config success and failure messages.
 */
package `is`.leap.android.creator.ui.preview.presenter

interface ScannerView {
    fun onFetchStarted()
    fun onFetchConfigSuccessful(previewConfig: String)
    fun onConfigFailure(message: String)
}
