/*
 * Drives one CreatorIconModeLayout, shown as a floating window view through FloatingViewManager
 * with the app from LeapCreatorInternal. Each show method first re-adds the layout at its
 * remembered or default position. It then refreshes the logging beacon and sets the layout's mode
 * and bottom control. As the FloatingViewListener, the class rounds all corners when a drag
 * starts. On an alignment change it updates the corners, then forwards the change to the
 * registered listener.
 */
package `is`.leap.android.creator.ui.icon

import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.R
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.ui.capture.CreatorIconModeLayout
import `is`.leap.android.creator.ui.icon.floatingview.FloatingViewListener
import `is`.leap.android.creator.ui.icon.floatingview.FloatingViewManager

internal class IconModeManagerImpl: IconModeManager, FloatingViewListener {

    /**
     * Built once with the manager, so every show call reuses this single layout instance.
     */
    private val creatorIconModeLayout = CreatorIconModeLayout(LeapCreatorInternal.getInstance().app, R.drawable.ic_wfx_camera)
    private val floatingViewManager = FloatingViewManager(LeapCreatorInternal.getInstance().app, this)

    private var isLeftAligned = false
    private var iconAlignmentChangeListener: CreatorIconModeLayout.IconAlignmentChangeListener? = null

    /**
     * One shared Options object is mutated before each add rather than rebuilt.
     */
    private val options = FloatingViewManager.Options()
    init {
        // The same literal is the lookup key in addIconModeToWindow. Keep the two in step, or the
        // saved position is never found.
        options.tag = "IconMode"
    }

    /**
     * A saved point for the tag wins. Otherwise the icon starts at the right edge, 20% down. For
     * example, a 1080x2400 screen gives x=1080, y=480, with only the left corners rounded.
     */
    private fun addIconModeToWindow() {
        val savedPosition = floatingViewManager.viewTagToPointMap["IconMode"]
        if (savedPosition != null) {
            options.floatingViewX = savedPosition.x
            options.floatingViewY = savedPosition.y
        } else {
            options.floatingViewX = LeapCreatorCache.screenWidth
            options.floatingViewY = (LeapCreatorCache.screenHeight * 0.2).toInt()
            creatorIconModeLayout.roundOnlyLeftCorners()
        }
        // Copied on every add, so a flag set through setIconAlignment affects placement only at
        // the next show call.
        options.isLeftAligned = isLeftAligned
        floatingViewManager.addViewToWindow(creatorIconModeLayout, options)
    }

    /**
     * Corners change at once; the stored flag is used for placement on the next
     * addIconModeToWindow.
     */
    override fun setIconAlignment(isLeftAligned: Boolean) {
        this.isLeftAligned = isLeftAligned
        creatorIconModeLayout.updateLayoutCorners(isLeftAligned)
    }

    override fun showRestState() {
        addIconModeToWindow()
        creatorIconModeLayout.handleLoggingBeaconVisibility()
        creatorIconModeLayout.setToRestMode()
    }

    override fun showIconCrossState() {
        addIconModeToWindow()
        creatorIconModeLayout.handleLoggingBeaconVisibility()
        creatorIconModeLayout.setToIconOptionsMode()
        creatorIconModeLayout.setIconModeBottomToCross()
    }

    override fun showCameraOptions() {
        addIconModeToWindow()
        creatorIconModeLayout.handleLoggingBeaconVisibility()
        creatorIconModeLayout.setToIconOptionsMode()
        creatorIconModeLayout.setIconModeBottomToCapture()
    }

    override fun showPreviewOptions() {
        addIconModeToWindow()
        creatorIconModeLayout.handleLoggingBeaconVisibility()
        creatorIconModeLayout.setToIconOptionsMode()
        creatorIconModeLayout.setIconModeBottomToPreview()
    }

    /**
     * The layout keeps its listeners and mode; a later show call adds it back to the window.
     */
    override fun hide() {
        floatingViewManager.removeAllViewToWindow()
    }

    /**
     * The capture-cross and preview-cross listeners exclude each other. Setting one clears the
     * other, so a cross tap reaches only the most recently registered kind.
     */
    override fun setCaptureCrossClickListener(captureCrossClickListener: CreatorIconModeLayout.IconModeCaptureCrossClickListener) {
        creatorIconModeLayout.iconModeCaptureCrossClickListener = captureCrossClickListener
        creatorIconModeLayout.iconModePreviewCrossClickListener = null
    }

    override fun setPreviewCrossClickListener(previewCrossClickListener: CreatorIconModeLayout.IconModePreviewCrossClickListener) {
        creatorIconModeLayout.iconModeCaptureCrossClickListener = null
        creatorIconModeLayout.iconModePreviewCrossClickListener = previewCrossClickListener
    }

    override fun setCameraClickListener(cameraClickListener: CreatorIconModeLayout.IconModeCameraClickListener) {
        creatorIconModeLayout.iconModeCameraClickListener = cameraClickListener
    }

    override fun setHomeClickListener(wfxHomeClickListener: CreatorIconModeLayout.IconModeHomeClickListener) {
        creatorIconModeLayout.iconModeHomeClickListener = wfxHomeClickListener
    }

    /**
     * Held here instead of on the layout, because alignment changes arrive from
     * FloatingViewManager through onAlignmentChanged.
     */
    override fun setIconAlignmentChangeListener(iconAlignmentChangeListener: CreatorIconModeLayout.IconAlignmentChangeListener) {
        this.iconAlignmentChangeListener = iconAlignmentChangeListener
    }

    override fun setPreviewClickListener(previewIconClickListener: CreatorIconModeLayout.IconModePreviewClickListener) {
        creatorIconModeLayout.iconModePreviewClickListener = previewIconClickListener
    }

    override fun onTouchFinished(isFinishing: Boolean, x: Int, y: Int) {

    }

    override fun onDragStarted() {
        creatorIconModeLayout.roundAllCorners()
    }

    /**
     * The layout is switched before the listener runs, so the callback sees the icon already on
     * its new side.
     */
    override fun onAlignmentChanged(isLeftAligned: Boolean, x: Int, y: Int) {
        creatorIconModeLayout.changeAlignment(isLeftAligned)
        iconAlignmentChangeListener?.onIconAlignmentChanged(isLeftAligned, x, y)
    }
}
