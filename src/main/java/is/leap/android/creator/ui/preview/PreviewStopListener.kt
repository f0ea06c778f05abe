/*
 * Single callback invoked when a running preview is stopped.
 */
package `is`.leap.android.creator.ui.preview

interface PreviewStopListener {

    fun onPreviewStopped()
}
