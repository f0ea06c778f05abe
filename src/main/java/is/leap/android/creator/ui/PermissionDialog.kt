/*
 * Builds and shows a modal bottom sheet that asks the user for a permission, using the platform
 * version to pick the message and the positive-button label. The constructor builds a FrameLayout
 * root holding a rounded-corner card with an inflated layout, and wraps it in a non-cancelable
 * HomeDialog. It then hides the views so that a later show() can fade the root in and slide the
 * card up. Both buttons report to the PermissionClickListener and then dismiss the dialog. If the
 * activity has already been collected when the object is built, nothing is created and show()
 * returns at once.
 */
package `is`.leap.android.creator.ui

import android.animation.Animator
import android.app.Activity
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.R
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.aui.overlay.assist.listener.AnimatorAdapter
import `is`.leap.android.creator.ui.home.HomeDialog
import `is`.leap.android.creator.ui.shapes.WfxRoundedCornerView
import `is`.leap.android.creator.utils.AnimUtils
import `is`.leap.android.creator.utils.AppUtils
import `is`.leap.android.creator.utils.isVisible
import `is`.leap.android.creator.utils.show
import java.lang.ref.WeakReference

internal class PermissionDialog(
    activityRef: WeakReference<Activity>,
    private val permissionClickListener: PermissionClickListener

) {

    /**
     * Full-screen backdrop set as the dialog's content view; its visibility is what show() checks
     * to decide whether to animate.
     */
    private lateinit var dialogRoot: FrameLayout
    private lateinit var dialogContent: WfxRoundedCornerView
    /**
     * Stays null when the activity reference was already cleared, so show() and dismiss() then do
     * nothing.
     */
    private var dialog: HomeDialog? = null
    private lateinit var txtHeading: TextView
    private lateinit var txtSubtitle : TextView
    private lateinit var btnLeft: Button
    private lateinit var btnRight : Button

    init {
        // Every lateinit field is set only inside this block, so a cleared reference leaves them
        // unset.
        activityRef.get()?.let {activity->
            dialogRoot        = FrameLayout(activity)
            dialogContent     = WfxRoundedCornerView(activity)

            dialogContent.apply {
                elevation = AppUtils.dpToPxInt(activity,10f).toFloat()
                cornerRadius = AppUtils.dpToPxInt(activity,24f).toFloat()
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            dialogRoot.apply {
                id               = R.id.wfx_permission_dialog_root
                layoutParams     = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }

            // Only the top corners are rounded, because the card sits against the bottom edge of
            // the screen.
            dialogContent.enableTopLeftCorner = true
            dialogContent.enableTopRightCorner = true
            dialogContent.enableBottomLeftCorner = false
            dialogContent.enableBottomRightCorner = false

            dialogRoot.addView(dialogContent)

            // Inflating with dialogContent as parent attaches the layout directly to the card.
            val permissionLayout = LayoutInflater.from(activity).inflate(R.layout.wfx_overlay_permission_dialog_layout, dialogContent)

            txtHeading = permissionLayout.findViewById(R.id.header_text)
            txtSubtitle = permissionLayout.findViewById(R.id.subtitle_text_1)
            btnLeft  = permissionLayout.findViewById(R.id.btn_left)
            btnRight = permissionLayout.findViewById(R.id.btn_right)

            dialog = HomeDialog(activity).apply {
                requestWindowFeatureNoTitle()
                setContentView(dialogRoot)
                setCancelable(false)
            }

            // Both views start INVISIBLE so that show() sees the root as not visible and runs its
            // entrance animation.
            hideContent()

            btnLeft.setOnClickListener {
                permissionClickListener.onNegativeClicked()
                dismiss()
            }

            btnRight.setOnClickListener {
                permissionClickListener.onPositiveClicked(activity)
                dismiss()
            }

            // Up to API 29 (Q) the copy says "continue"; from API 30 on, the button points to
            // settings, with matching subtitle text.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                txtSubtitle.setText(R.string.wfx_message_api_10_and_below)
                btnRight.setText(R.string.wfx_continue)
            } else {
                btnRight.setText(R.string.wfx_settings)
                txtSubtitle.setText(R.string.wfx_message_api_11_and_above)
            }

            applyAlignment()
            applyStyle()
        }
    }

    private fun applyAlignment() {

            // The cast depends on dialogContent having been added to the FrameLayout root, whose
            // addView replaces plain ViewGroup params with FrameLayout params.
            val contentLayoutParams = dialogContent.layoutParams as FrameLayout.LayoutParams
            contentLayoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER
            dialogContent.layoutParams = contentLayoutParams

    }

    private fun hideContent() {
        dialogRoot.visibility = View.INVISIBLE
        dialogContent.visibility = View.INVISIBLE
    }

    private fun showDialogOverlay() {
        dialogRoot.show()
    }

    private fun showContent() {
        dialogContent.show()
    }

    private fun applyStyle() {
        val contentLayoutParams = dialogContent.layoutParams as FrameLayout.LayoutParams
        updateContentSize(contentLayoutParams)
    }

    /**
     * Edits the params object in place. In landscape the width becomes the cached screen height.
     * On tablets it becomes 450 dp, and because that check runs second it wins when both apply.
     */
    private fun updateContentSize(contentLayoutParams: FrameLayout.LayoutParams) {
        val ctx = LeapCreatorInternal.getInstance().app
        if (AppUtils.isLandscape(ctx)) {
            contentLayoutParams.width  = LeapCreatorCache.screenHeight
        }
        if (AppUtils.isTablet(ctx)) {
            contentLayoutParams.width  = AppUtils.dpToPxInt(ctx, 450f)
        }
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    fun show() {

        // Returns early when construction was skipped because the activity was gone.
        val dialogTmp = dialog ?: return

        if (!dialogTmp.isShowing) {
            // Skips the entrance when the root is already visible, so that repeated calls do not
            // restart the animation.
            if (!dialogRoot.isVisible()) {

                dialogTmp.show()
                showDialogOverlay()

                // Alpha is reset to 0 after the root is made visible so it can fade in from fully
                // transparent.
                dialogRoot.alpha = 0f

                val rootAlphaUpAnimator = AnimUtils.getAlphaAnimator(
                    view = dialogRoot,
                    valueFrom = 0f,
                    valueTo = 1f,
                    duration = 180,
                    interpolator = null,
                    delay = 0,
                    listener = object : AnimatorAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // The card only turns visible once the backdrop fade ends.
                            showContent()
                        }
                    }
                )

                // The card slides from one card-height below its final spot up to 0. For example,
                // a 600 px card starts 600 px lower.
                val contentMoveYUpAnimator = AnimUtils.getTranslationYAnimator(
                    view = dialogContent,
                    duration = 180,
                    interpolator = LinearInterpolator(),
                    delay = 0,
                    listener = null,
                    dialogContent.height.toFloat(), 0f
                )

                AnimUtils.executeAnimations(
                    duration = 220,
                    interpolator = null,
                    arrayOf<Animator>(rootAlphaUpAnimator, contentMoveYUpAnimator),
                    object : AnimatorAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Pins alpha to fully opaque once the combined animation ends.
                            dialogRoot.alpha = 1f
                        }
                    }
                )

            }
        }
    }

    interface PermissionClickListener {

        fun onPositiveClicked(activity: Activity)

        fun onNegativeClicked()
    }
}
