/*
 * Contract for showing and hiding the whole screenshot capture interface.
 */
package `is`.leap.android.creator.ui.capture

interface CaptureUIManager {
    fun showCaptureUI()
    fun hideCaptureUI()
}
