/*
 * Capture outcomes passed to callbacks: loading, success, or error with optional text.
 */
package `is`.leap.android.creator.ui.capture

sealed class CaptureState {
    object Loading : CaptureState()
    object Success : CaptureState()
    data class Error(val data: String?) : CaptureState()
}
