/*
 * Shows a floating icon-mode widget: a rounded container with a home button and a bottom action
 * button whose current drawable (camera, preview or dismiss) decides what a click on it means.
 * Each click first sends an analytics event through LeapCreatorObserverGateway, then goes to
 * whichever nullable listener matches the clicked view id and, for the bottom button, the current
 * drawableBottom. Callers switch the bottom action with the setIconModeBottomTo methods, which
 * keep drawableBottom and the shown image in step. They flip sides with changeAlignment, which
 * reshapes the corners and puts the logging beacon on the side opposite the content. The beacon
 * follows LeapCreatorCache.shouldRecordLogsInDb.
 */
package `is`.leap.android.creator.ui.capture

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import `is`.leap.android.creator.R
import `is`.leap.android.creator.analytics.LeapCreatorObserverGateway
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.ui.shapes.WfxRoundedCornerView
import `is`.leap.android.creator.utils.AppUtils
import `is`.leap.android.creator.utils.hide
import `is`.leap.android.creator.utils.show
import java.util.Date

/**
 * drawableBottom serves both as the shown image and as the key for click handling and event
 * naming, so only the camera, preview and dismiss drawables trigger a listener; any other value
 * logs "none" and does nothing.
 */
class CreatorIconModeLayout(context: Context, @DrawableRes var drawableBottom: Int) :
    FrameLayout(context), View.OnClickListener {

    private val iconModeBottomImg: ImageView
    private val wfxHomeImg: ImageView
    private val btnWfxHome: FrameLayout
    private val viewDivider: View
    private val wfxLoggingBeacon: View

    private val iconModeBottomLayout: View
    private val root: WfxRoundedCornerView

    var iconModePreviewCrossClickListener: IconModePreviewCrossClickListener? = null
    var iconModeCaptureCrossClickListener: IconModeCaptureCrossClickListener? = null
    var iconModePreviewClickListener: IconModePreviewClickListener? = null
    var iconModeCameraClickListener: IconModeCameraClickListener? = null
    var iconModeHomeClickListener: IconModeHomeClickListener? = null


    fun changeAlignment(leftAligned: Boolean) {
        updateLayoutCorners(leftAligned)
    }

    /**
     * Views are looked up only after the layout is inflated into this view, and the bottom image
     * starts with the drawable passed to the constructor.
     */
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.wfx_icon_mode_layout, this)

        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )

        root = findViewById<WfxRoundedCornerView>(R.id.wfx_id_icon_root)

        btnWfxHome = findViewById<FrameLayout>(R.id.layout_creator_wfx_home).apply {
            setOnClickListener(this@CreatorIconModeLayout)
        }

        wfxLoggingBeacon = findViewById<View>(R.id.wfx_logging_beacon)

        wfxHomeImg = findViewById<ImageView>(R.id.img_creator_home_icon)

        viewDivider = findViewById<View>(R.id.view_divider)

        iconModeBottomLayout = findViewById<View>(R.id.layout_creator_icon_mode_bottom).apply {
            setOnClickListener(this@CreatorIconModeLayout)
        }

        iconModeBottomImg = findViewById<ImageView>(R.id.img_creator_icon_mode_bottom).apply {
            setImageResource(drawableBottom)
        }

        handleLoggingBeaconVisibility()
    }

    private fun showLoggingBeacon() {
        wfxLoggingBeacon.visibility = VISIBLE
    }

    private fun hideLoggingBeacon() {
        wfxLoggingBeacon.visibility = GONE
    }

    /**
     * The cast works only if the beacon carries FrameLayout params, otherwise it throws
     * ClassCastException; assigning the params back makes the view lay itself out again.
     */
    private fun alignBeaconOnLeft() {
        val wfxLoggingBeaconLayoutParams =
            wfxLoggingBeacon.layoutParams as LayoutParams
        wfxLoggingBeaconLayoutParams.gravity = Gravity.START
        wfxLoggingBeacon.layoutParams = wfxLoggingBeaconLayoutParams
    }

    private fun alignBeaconOnRight() {
        val wfxLoggingBeaconLayoutParams =
            wfxLoggingBeacon.layoutParams as LayoutParams
        wfxLoggingBeaconLayoutParams.gravity = Gravity.END
        wfxLoggingBeacon.layoutParams = wfxLoggingBeaconLayoutParams
    }

    /**
     * Same pattern as the beacon, applied to the rounded root container so it hugs the chosen
     * edge.
     */
    private fun alignContentOnRight() {
        val wfxIconModeContentLayoutParams = root.layoutParams as LayoutParams
        wfxIconModeContentLayoutParams.gravity = Gravity.END
        root.layoutParams = wfxIconModeContentLayoutParams
    }

    private fun alignContentOnLeft() {
        val wfxIconModeContentLayoutParams = root.layoutParams as LayoutParams
        wfxIconModeContentLayoutParams.gravity = Gravity.START
        root.layoutParams = wfxIconModeContentLayoutParams
    }

    private fun roundOnlyRightCorners() {
        root.enableTopRightCorner = true
        root.enableBottomRightCorner = true
        root.enableTopLeftCorner = false
        root.enableBottomLeftCorner = false
    }

    /**
     * Half alpha plus a null listener makes the home button look and act inert; enableWfxIconClick
     * restores both.
     */
    private fun disabledWfxIconClick() {
        wfxHomeImg.alpha = 0.5f
        btnWfxHome.setOnClickListener(null)
    }

    private fun enableWfxIconClick() {
        wfxHomeImg.alpha = 1f
        btnWfxHome.setOnClickListener(this)
    }

    /**
     * The cache flag is read only when this runs, so callers must call it again after the flag
     * changes for the beacon to update.
     */
    fun handleLoggingBeaconVisibility() {
        if (LeapCreatorCache.shouldRecordLogsInDb.not())
            hideLoggingBeacon()
        else
            showLoggingBeacon()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (parent == null) return
        // Clears the whole host container once this layout leaves the window
        (parent as ViewGroup).removeAllViews()
    }

    /**
     * Rest mode leaves only the home button visible; setToIconOptionsMode shows the divider and
     * bottom button again.
     */
    fun setToRestMode() {
        viewDivider.hide()
        iconModeBottomLayout.hide()
    }

    fun setToIconOptionsMode() {
        viewDivider.show()
        iconModeBottomLayout.show()
    }

    /**
     * drawableBottom is set before the image so that later clicks and event names follow the new
     * state; the capture and preview setters re-enable the home button, while the dismiss setter
     * disables it.
     */
    fun setIconModeBottomToCapture() {
        drawableBottom = R.drawable.ic_wfx_camera
        iconModeBottomImg.setImageResource(drawableBottom)
        enableWfxIconClick()
    }

    fun setIconModeBottomToPreview() {
        drawableBottom = R.drawable.ic_wfx_preview
        iconModeBottomImg.setImageResource(drawableBottom)
        enableWfxIconClick()
    }

    fun setIconModeBottomToCross() {
        drawableBottom = R.drawable.ic_wfx_dismiss
        iconModeBottomImg.setImageResource(drawableBottom)
        disabledWfxIconClick()
    }

    /**
     * For example, true places content at START, rounds only the right corners and moves the
     * beacon to END; false mirrors all three.
     */
    fun updateLayoutCorners(isLeftAligned: Boolean) {
        if (isLeftAligned) {
            roundOnlyRightCorners()
            alignContentOnLeft()
            alignBeaconOnRight()
        } else {
            roundOnlyLeftCorners()
            alignContentOnRight()
            alignBeaconOnLeft()
        }
    }

    /**
     * The analytics event goes out for every click, even ids that match no branch, and the button
     * name is computed before any listener runs, so it reflects the state at tap time.
     */
    override fun onClick(v: View) {

        // An anonymous HashMap subclass fills itself in its init block; created_at is a formatted
        // timestamp from AppUtils, and long.timestamp holds raw epoch milliseconds.
        LeapCreatorObserverGateway.sendEvent(
            object : HashMap<String, Any>() {
                init {
                    put("string.category", "action")
                    put("string.event_name", "on_button_action_performed")
                    put("string.sdk_name", "leap_creator_sdk")
                    put("string.button_name", getButtonIconName(v.id))
                    put(
                        "string.created_at",
                        AppUtils.getTimestampInMilliseconds(Date())
                    )
                    put("long.timestamp", System.currentTimeMillis())
                }
            }
        )

        when (v.id) {
            R.id.layout_creator_wfx_home -> {
                iconModeHomeClickListener?.onWfxHomeClicked()
                return
            }

            R.id.layout_creator_icon_mode_bottom -> {
                when (drawableBottom) {
                    R.drawable.ic_wfx_camera -> {
                        iconModeCameraClickListener?.onCameraIconClicked()
                    }

                    R.drawable.ic_wfx_preview -> {
                        iconModePreviewClickListener?.onPreviewIconClicked()
                    }

                    // Both cross listeners are notified in turn, and any that are null are
                    // skipped.
                    R.drawable.ic_wfx_dismiss -> {
                        iconModeCaptureCrossClickListener?.onIconCaptureCrossClicked()
                        iconModePreviewCrossClickListener?.onIconPreviewCrossClicked()
                    }
                }
            }
        }
    }

    /**
     * For example, the home id with logging on gives "creator_wfx_home_icon_live_logging", the
     * bottom id while it shows the preview drawable gives "creator_preview_icon", and any other id
     * gives "none".
     */
    fun getButtonIconName(id: Int): String {
        return when (id) {
            R.id.layout_creator_wfx_home -> {
                if (LeapCreatorCache.shouldRecordLogsInDb)
                    "creator_wfx_home_icon_live_logging"
                else
                    "creator_wfx_home_icon"
            }

            R.id.layout_creator_icon_mode_bottom -> {
                when (drawableBottom) {
                    R.drawable.ic_wfx_camera -> "creator_camera_icon"
                    R.drawable.ic_wfx_preview -> "creator_preview_icon"
                    R.drawable.ic_wfx_dismiss -> "creator_dismiss_icon"
                    else -> "none"
                }
            }

            else -> "none"
        }
    }

    /**
     * Unlike updateLayoutCorners, this rounds all four corners and leaves content and beacon
     * gravity as they are.
     */
    fun roundAllCorners() {
        root.enableTopLeftCorner = true
        root.enableTopRightCorner = true
        root.enableBottomRightCorner = true
        root.enableBottomLeftCorner = true
    }

    fun roundOnlyLeftCorners() {
        root.enableTopRightCorner = false
        root.enableBottomRightCorner = false
        root.enableTopLeftCorner = true
        root.enableBottomLeftCorner = true
    }

    /**
     * No field of this class holds this listener and no method here calls it.
     */
    interface IconAlignmentChangeListener {
        fun onIconAlignmentChanged(isLeftAligned: Boolean, x: Int, y: Int)
    }

    interface IconModeCameraClickListener {
        fun onCameraIconClicked()
    }

    interface IconModePreviewClickListener {
        fun onPreviewIconClicked()
    }

    interface IconModeCaptureCrossClickListener {
        fun onIconCaptureCrossClicked()
    }

    interface IconModePreviewCrossClickListener {
        fun onIconPreviewCrossClicked()
    }

    interface IconModeHomeClickListener {
        fun onWfxHomeClicked()
    }
}
