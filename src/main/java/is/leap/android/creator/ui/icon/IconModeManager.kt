/*
 * Controls the floating creator icon. The show methods move it between rest, cross, camera-capture
 * and preview states, and hide takes it off screen. The setters pass the icon's tap and
 * alignment-change callbacks to the caller, typed by the nested listener interfaces of
 * CreatorIconModeLayout.
 */
package `is`.leap.android.creator.ui.icon

import `is`.leap.android.creator.ui.capture.CreatorIconModeLayout

internal interface IconModeManager {

    fun setIconAlignment(isLeftAligned: Boolean)

    fun showRestState()
    fun showIconCrossState()
    fun showCameraOptions()
    fun showPreviewOptions()
    fun hide()

    fun setCaptureCrossClickListener(captureCrossClickListener: CreatorIconModeLayout.IconModeCaptureCrossClickListener)
    fun setPreviewCrossClickListener(previewCrossClickListener: CreatorIconModeLayout.IconModePreviewCrossClickListener)
    fun setCameraClickListener(cameraClickListener: CreatorIconModeLayout.IconModeCameraClickListener)
    fun setHomeClickListener(wfxHomeClickListener: CreatorIconModeLayout.IconModeHomeClickListener)

    fun setIconAlignmentChangeListener(iconAlignmentChangeListener: CreatorIconModeLayout.IconAlignmentChangeListener)
    fun setPreviewClickListener(previewIconClickListener: CreatorIconModeLayout.IconModePreviewClickListener)
}
