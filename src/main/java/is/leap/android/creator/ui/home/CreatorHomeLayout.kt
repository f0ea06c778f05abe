/*
 * Builds and runs a side drawer dialog for the creator home screen. The drawer is pinned to the
 * left or right edge and holds version info, action buttons, a progress view and an error panel.
 * The constructor inflates the views, wires click and back-key handlers, sizes and aligns the
 * drawer, and registers itself with the config state manager. That registration is cleared on
 * dismiss and restored on show. Config state callbacks switch between the progress, buttons and
 * error views. Each user action logs an event, plays the slide-out animation, dismisses the dialog
 * and only then calls the matching HomeActionListener method.
 */
package `is`.leap.android.creator.ui.home

import android.animation.Animator
import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.R
import `is`.leap.android.creator.analytics.LeapCreatorObserverGateway
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.managers.ConfigStateListener
import `is`.leap.android.creator.managers.ConfigStateManager
import `is`.leap.android.creator.model.state.ConfigState
import `is`.leap.android.aui.overlay.assist.listener.AnimatorAdapter
import `is`.leap.android.creator.ui.shapes.WfxRoundedCornerView
import `is`.leap.android.creator.utils.AnimUtils
import `is`.leap.android.creator.utils.AppUtils
import `is`.leap.android.creator.utils.hide
import `is`.leap.android.creator.utils.show

import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.Date

/**
 * The constructor does all setup, but only if the activity is still reachable through the weak
 * reference. If it is not, dialog stays null, every lateinit view stays unset, and show and
 * dismiss return early without doing anything.
 */
class CreatorHomeLayout(
    activityRef: WeakReference<Activity>,
    private val homeActionListener: HomeActionListener,
    isLeftAligned: Boolean,
    configStateManager: ConfigStateManager
) : ConfigStateListener {
    /**
     * Sets which edge the drawer sits on. It decides the rounded corners, the drawer and
     * close-icon gravity, and the direction of the enter and exit slides.
     */
    private var isLeftAligned = false
    private lateinit var wfxLiveLoggingBeacon: View
    private lateinit var wfxLiveLoggingInfo: View

    private lateinit var relinkSampleAppLayout: View

    private lateinit var dialogRoot: FrameLayout
    private lateinit var dialogContent: WfxRoundedCornerView
    /**
     * Stays null when no activity was available at construction. Every use goes through a null
     * check or a safe call.
     */
    private var dialog: HomeDialog? = null
    private lateinit var txtWfxLogo: TextView
    private lateinit var txtAppVersionName: TextView
    private lateinit var txtAppVersionCode: TextView
    private lateinit var txtWfxSdkVersionName: TextView
    private lateinit var layoutError: RelativeLayout
    private lateinit var txtErrorHeader: TextView
    private lateinit var txtErrorDetail: TextView
    private lateinit var screenCapture: LinearLayout
    private lateinit var homeButtonLayout: RelativeLayout
    private lateinit var progressLayout: RelativeLayout
    private lateinit var previewProject: LinearLayout
    private lateinit var debuggingTools: LinearLayout
    private lateinit var imgCross: ImageView

    /**
     * The steps run in a fixed order. The views must be found before text, click listeners and
     * visibility are applied. The dialog must exist before handleBackPress and applyStyle set its
     * key listener and window. applyAlignment needs the layout params created by addView.
     */
    init {
        this.isLeftAligned = isLeftAligned
        val activity = activityRef.get()
        activity?.run {
            dialogRoot = FrameLayout(this)
            dialogContent = WfxRoundedCornerView(this)
            dialogRoot.id = R.id.wfx_creator_dialog_root
            dialogRoot.layoutParams =
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            // Turns off rounding on the two corners that touch the screen edge, so only the inner
            // side of the drawer is rounded.
            if (this@CreatorHomeLayout.isLeftAligned) {
                dialogContent.enableTopLeftCorner = false
                dialogContent.enableBottomLeftCorner = false
            } else {
                dialogContent.enableTopRightCorner = false
                dialogContent.enableBottomRightCorner = false
            }
            // addView with no explicit params gives dialogContent FrameLayout.LayoutParams.
            // applyAlignment, applyStyle and the slide distance later cast or read those params.
            dialogRoot.addView(dialogContent)
            val creatorHomeLayout =
                LayoutInflater.from(this).inflate(R.layout.wfx_creator_home_dialog_layout, dialogContent)
            homeButtonLayout = creatorHomeLayout.findViewById(R.id.layout_home_button)
            progressLayout = creatorHomeLayout.findViewById(R.id.layout_progress)
            layoutError = creatorHomeLayout.findViewById(R.id.layout_error)
            txtErrorHeader = creatorHomeLayout.findViewById(R.id.txt_error_header)
            txtErrorDetail = creatorHomeLayout.findViewById(R.id.txt_error_detail)
            txtWfxLogo = creatorHomeLayout.findViewById(R.id.txt_wfx_logo)
            txtAppVersionName = creatorHomeLayout.findViewById(R.id.txt_app_version_name)
            txtAppVersionCode = creatorHomeLayout.findViewById(R.id.txt_app_version_code)
            txtWfxSdkVersionName = creatorHomeLayout.findViewById(R.id.txt_wfx_sdk_version_name)
            screenCapture = creatorHomeLayout.findViewById(R.id.layout_screen_capture)
            imgCross = creatorHomeLayout.findViewById(R.id.img_cross)
            relinkSampleAppLayout = creatorHomeLayout.findViewById(R.id.layout_relink_sample_app)
            previewProject = creatorHomeLayout.findViewById(R.id.layout_preview_projects)
            debuggingTools = creatorHomeLayout.findViewById(R.id.layout_debugging_tools)
            wfxLiveLoggingInfo = creatorHomeLayout.findViewById(R.id.wfx_live_logging_info)
            wfxLiveLoggingBeacon = creatorHomeLayout.findViewById(R.id.wfx_logging_beacon)
            renderText()
            initClickListeners()
            checkRelinkSampleAppButtonVisibility()
            dialog = HomeDialog(this)
            dialog?.run {
                requestWindowFeatureNoTitle()
                setContentView(dialogRoot)
                setCancelable(true)
                // The listener is removed while the drawer is hidden and restored each time it is
                // shown, so state changes only update a visible dialog.
                setOnDismissListener {
                    configStateManager.setConfigListener(null)
                }
                setOnShowListener {
                    configStateManager.setConfigListener(this@CreatorHomeLayout)
                }
            }
            handleBackPress()
            applyAlignment()
            applyStyle()
            // Registers right away as well as in the show listener, so a state delivered before
            // the first show still reaches the views.
            configStateManager.setConfigListener(this@CreatorHomeLayout)
            handleLiveLoggingBeaconInfoVisibility()
        }
    }

    /**
     * Content and root start invisible with alpha 0. The fade brings the root to full opacity, and
     * the content is made visible only when the fade ends, while the content also slides in from
     * its edge. Distances come from the width set in applyStyle. For a 756 px wide drawer on the
     * left, startX is -756 and the slide ends at 0.
     */
    fun show() {
        val homeDialog = dialog ?: return
        homeDialog.show()
        hideAll()
        showDialogOverlay()
        dialogRoot.alpha = 0f
        val fadeAnim =
            AnimUtils.getAlphaAnimator(
                dialogRoot,
                0f,
                1f,
                180,
                null,
                0,
                object : AnimatorAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        showContent()
                    }
                }
            )
        val startX: Int =
            if (this.isLeftAligned) {
                -dialogContent.layoutParams.width
            } else {
                dialogContent.layoutParams.width
            }
        // Slide the drawer in from its own edge
        val anim =
            AnimUtils.getTranslationXAnimator(
                dialogContent,
                180,
                LinearInterpolator(),
                0,
                null,
                startX.toFloat(),
                0f
            )
        // Both animators run through executeAnimations. Its end listener forces alpha back to 1,
        // so the root ends fully opaque whatever state the fade left it in.
        AnimUtils.executeAnimations(
            220,
            null,
            arrayOf(fadeAnim, anim),
            object : AnimatorAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    dialogRoot.alpha = 1f
                }
            }
        )
    }

    /**
     * Can be called from any thread: a null state is ignored, and all view changes are posted to
     * the main looper. States other than the four handled types change nothing.
     */
    override fun onConfigStateChanged(configState: ConfigState?) {
        if ((configState == null)) {
            return
        }
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            if ((configState is ConfigState.Loading)) {
                progressLayout.show()
                homeButtonLayout.hide()
                layoutError.hide()
            } else if ((configState is ConfigState.Success)) {
                progressLayout.hide()
                homeButtonLayout.show()
                layoutError.hide()
            } else if (configState is ConfigState.Error) {
                // A 401 status gets its own message built with the current API key. Every other
                // Error status falls through to the common error text.
                if (configState.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    val errorHeader =
                        LeapCreatorInternal.getStringFromRes(
                            R.string.wfx_api_key_wrong_error_header,
                            LeapCreatorInternal.getAPIKey()
                        )
                    val error =
                        LeapCreatorInternal.getStringFromRes(
                            R.string.wfx_api_key_wrong_error,
                            LeapCreatorInternal.getAPIKey()
                        )
                    handleConfigFailed(errorHeader, error)
                } else {
                    val errorHeader =
                        LeapCreatorInternal.getStringFromRes(R.string.wfx_common_error_header)
                    val error = LeapCreatorInternal.getStringFromRes(R.string.wfx_common_error)
                    handleConfigFailed(errorHeader, error)
                }
            } else if (configState is ConfigState.Exception) {
                // Exceptions are split only on the missing-internet flag. Any other exception
                // shows the same common error as a non-401 Error.
                if (configState.isInternetNotConnected) {
                    val errorHeader =
                        LeapCreatorInternal.getStringFromRes(R.string.wfx_internet_error_header)
                    val error = LeapCreatorInternal.getStringFromRes(R.string.wfx_internet_error)
                    handleConfigFailed(errorHeader, error)
                } else {
                    val errorHeader =
                        LeapCreatorInternal.getStringFromRes(R.string.wfx_common_error_header)
                    val error = LeapCreatorInternal.getStringFromRes(R.string.wfx_common_error)
                    handleConfigFailed(errorHeader, error)
                }
            }
        }
    }

    /**
     * Does nothing when there is no dialog or it is not showing, so repeated calls are harmless.
     * With withAnim false the dialog closes at once; otherwise it closes when the exit animation
     * ends.
     */
    fun dismiss(withAnim: Boolean = true) {
        val homeDialog = dialog ?: return
        if (!homeDialog.isShowing) {
            return
        }
        if (!withAnim) {
            homeDialog.dismiss()
        } else {
            performExitAnimation(
                object : AnimatorAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        homeDialog.dismiss()
                    }
                }
            )
        }
    }

    /**
     * Only stores the flag. The corner flags and gravities set in the constructor are not applied
     * again, so the change only affects the slide direction of later show and exit animations.
     */
    fun updateAlignment(leftAligned: Boolean) {
        isLeftAligned = leftAligned
    }

    /**
     * Both live-logging views follow the cached flag together: both are shown when logs are
     * recorded to the database, both hidden otherwise.
     */
    private fun handleLiveLoggingBeaconInfoVisibility() {
        if (!LeapCreatorCache.shouldRecordLogsInDb) {
            wfxLiveLoggingInfo.hide()
            wfxLiveLoggingBeacon.hide()
        } else {
            wfxLiveLoggingInfo.show()
            wfxLiveLoggingBeacon.show()
        }
    }

    /**
     * Only ever shows the relink option, never hides it. Outside the sample app it keeps whatever
     * visibility the inflated layout gave it.
     */
    private fun checkRelinkSampleAppButtonVisibility() {
        if (LeapCreatorCache.isLeapSampleApp()) {
            relinkSampleAppLayout.show()
        }
    }

    /**
     * Reacts only to the back key's ACTION_UP, so one press starts one exit animation rather than
     * one on key down and another on key up. The lambda returns false for every key, so it never
     * reports the event as handled.
     */
    private fun handleBackPress() {
        dialog?.setOnKeyListener { dialogInterface, keyCode, event ->
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.action == KeyEvent.ACTION_UP)) {
                performExitAnimation(
                    object : AnimatorAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            dialogInterface.dismiss()
                            homeActionListener.onBackPressed()
                        }
                    }
                )
            }
            return@setOnKeyListener false
        }
    }

    /**
     * Hides both layers before the entrance animation, so the drawer does not flash at its final
     * position for a frame.
     */
    private fun hideAll() {
        dialogContent.visibility = View.INVISIBLE
        dialogRoot.visibility = View.INVISIBLE
    }

    private fun showContent() {
        dialogContent.show()
    }

    /**
     * Puts the drawer into its error state. The progress and home buttons are hidden and the error
     * panel is shown with the given texts, replacing any earlier message.
     */
    private fun handleConfigFailed(headerMsg: String, detailMsg: String) {
        progressLayout.hide()
        homeButtonLayout.hide()
        layoutError.show()
        txtErrorHeader.text = headerMsg
        txtErrorDetail.text = detailMsg
    }

    private fun showDialogOverlay() {
        dialogRoot.show()
    }

    /**
     * Mirror of the entrance. The drawer slides from its current position to one width past its
     * own edge, and the root fades from 1 to 0 after a 180 start delay. The caller's listener is
     * attached to the combined run, and that is where every caller dismisses the dialog.
     */
    private fun performExitAnimation(animatorEndListener: AnimatorAdapter) {
        val fadeAnim =
            AnimUtils.getAlphaAnimator(
                dialogRoot,
                1f,
                0f,
                80,
                null,
                180,
                null
            )
        val endX: Int =
            if (isLeftAligned) {
                -dialogContent.layoutParams.width
            } else {
                dialogContent.layoutParams.width
            }
        // Slide the drawer back out past its own edge
        val anim =
            AnimUtils.getTranslationXAnimator(
                dialogContent,
                180,
                null,
                0,
                null,
                endX.toFloat()
            )
        AnimUtils.executeAnimations(
            260,
            null,
            arrayOf(fadeAnim, anim),
            animatorEndListener
        )
    }

    /**
     * Version name and code come from the cache. The SDK version is written as the fixed text
     * shown here.
     */
    private fun renderText() {
        txtAppVersionName.text = LeapCreatorCache.appVersionName
        txtAppVersionCode.text = LeapCreatorCache.appVersionCode
        txtWfxSdkVersionName.text = "2.2.4"
    }

    private fun initClickListeners() {
        // Making the content clickable means taps inside the drawer are consumed there and do not
        // reach dialogRoot's listener. That listener is the outside-tap close.
        dialogContent.isClickable = true
        // Relinking sends no analytics event, unlike the other actions. It goes straight to the
        // exit animation and then the callback.
        relinkSampleAppLayout.setOnClickListener {
            performExitAnimation(
                object : AnimatorAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        dialog?.dismiss()
                        homeActionListener.onRelinkSampleAppClicked()
                    }
                }
            )
        }
        // A tap on the dimmed area outside the drawer. It logs an outside-click event, which
        // carries no button_name, then exits and reports it to the listener as a back press.
        dialogRoot.setOnClickListener {
            // Every event map shares the same category, sdk_name, created_at and millisecond
            // timestamp. The key prefixes mark the value type, so the timestamp goes under a
            // long-prefixed key.
            val creatorLogMap = object : HashMap<String, Any>() {
                init {
                    put("string.category", "action")
                    put(
                        "string.event_name",
                        "on_outside_click_action_performed"
                    )
                    put(
                        "string.sdk_name",
                        "leap_creator_sdk"
                    )
                    put(
                        "string.created_at",
                        AppUtils.getTimestampInMilliseconds(Date())
                    )
                    put(
                        "long.timestamp",
                        System.currentTimeMillis()
                    )
                }
            }
            LeapCreatorObserverGateway.sendEvent(creatorLogMap)
            performExitAnimation(
                object : AnimatorAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        dialog?.dismiss()
                        homeActionListener.onBackPressed()
                    }
                }
            )
        }
        // The close icon logs a button event and calls onCreatorHomeCrossClicked, not
        // onBackPressed, so the listener can tell it apart from a back press or an outside tap.
        imgCross.setOnClickListener {
            val creatorLogMap = object : HashMap<String, Any>() {
                init {
                    put("string.category", "action")
                    put(
                        "string.event_name",
                        "on_button_action_performed"
                    )
                    put(
                        "string.sdk_name",
                        "leap_creator_sdk"
                    )
                    put("string.button_name", "drawer_close_button")
                    put(
                        "string.created_at",
                        AppUtils.getTimestampInMilliseconds(Date())
                    )
                    put(
                        "long.timestamp",
                        System.currentTimeMillis()
                    )
                }
            }
            LeapCreatorObserverGateway.sendEvent(creatorLogMap)
            performExitAnimation(
                object : AnimatorAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        dialog?.dismiss()
                        homeActionListener.onCreatorHomeCrossClicked()
                    }
                }
            )
        }
        // The listener is called only after the exit animation and dismiss, so the drawer is
        // already gone when the capture callback runs.
        screenCapture.setOnClickListener {
            val creatorLogMap = object : HashMap<String, Any>() {
                init {
                    put("string.category", "action")
                    put(
                        "string.event_name",
                        "on_button_action_performed"
                    )
                    put(
                        "string.sdk_name",
                        "leap_creator_sdk"
                    )
                    put(
                        "string.button_name",
                        "screen_capture_button"
                    )
                    put(
                        "string.created_at",
                        AppUtils.getTimestampInMilliseconds(Date())
                    )
                    put(
                        "long.timestamp",
                        System.currentTimeMillis()
                    )
                }
            }
            LeapCreatorObserverGateway.sendEvent(creatorLogMap)
            performExitAnimation(
                object : AnimatorAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        dialog?.dismiss()
                        homeActionListener.onCaptureScreenClicked()
                    }
                }
            )
        }
        // Same flow as the other buttons: log with a button_name, animate out, dismiss, then call
        // the listener.
        previewProject.setOnClickListener {
            val creatorLogMap = object : HashMap<String, Any>() {
                init {
                    put("string.category", "action")
                    put(
                        "string.event_name",
                        "on_button_action_performed"
                    )
                    put(
                        "string.sdk_name",
                        "leap_creator_sdk"
                    )
                    put(
                        "string.button_name",
                        "preview_project_button"
                    )
                    put(
                        "string.created_at",
                        AppUtils.getTimestampInMilliseconds(Date())
                    )
                    put(
                        "long.timestamp",
                        System.currentTimeMillis()
                    )
                }
            }
            LeapCreatorObserverGateway.sendEvent(creatorLogMap)
            performExitAnimation(
                object : AnimatorAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        dialog?.dismiss()
                        homeActionListener.onPreviewProjectClicked()
                    }
                }
            )
        }
        // Same flow with its own button_name, ending in onDebuggingToolsClicked.
        debuggingTools.setOnClickListener {
            val creatorLogMap = object : HashMap<String, Any>() {
                init {
                    put("string.category", "action")
                    put(
                        "string.event_name",
                        "on_button_action_performed"
                    )
                    put(
                        "string.sdk_name",
                        "leap_creator_sdk"
                    )
                    put(
                        "string.button_name",
                        "debugging_tools_button"
                    )
                    put(
                        "string.created_at",
                        AppUtils.getTimestampInMilliseconds(Date())
                    )
                    put(
                        "long.timestamp",
                        System.currentTimeMillis()
                    )
                }
            }
            LeapCreatorObserverGateway.sendEvent(creatorLogMap)
            performExitAnimation(
                object : AnimatorAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        dialog?.dismiss()
                        homeActionListener.onDebuggingToolsClicked()
                    }
                }
            )
        }
    }

    /**
     * Pins the drawer to its edge and places the close icon on the opposite, inner side. The
     * imgCross cast needs the icon's parent in the inflated layout to be a LinearLayout, or it
     * throws ClassCastException.
     */
    private fun applyAlignment() {
        val gravity = if (isLeftAligned) Gravity.START else Gravity.END
        val params: FrameLayout.LayoutParams =
            dialogContent.layoutParams as FrameLayout.LayoutParams
        params.gravity = gravity
        dialogContent.layoutParams = params
        val imgCrossParams: LinearLayout.LayoutParams =
            imgCross.layoutParams as LinearLayout.LayoutParams
        imgCrossParams.gravity = if (isLeftAligned) Gravity.END else Gravity.START
        imgCross.layoutParams = imgCrossParams
    }

    /**
     * The drawer width is 70% of the screen's short side, for example a 1080 px portrait width
     * gives 756 px. Tablets instead use 70% of 450 dp, which is 630 px at density 2. Assigning the
     * params back applies the new width, which the show and exit slides also use as their
     * distance.
     */
    private fun applyStyle() {
        val context = LeapCreatorInternal.getInstance().app
        val screenShortSide =
            if (AppUtils.isLandscape(context)) {
                AppUtils.getScreenHeight()
            } else {
                AppUtils.getScreenWidth()
            }
        var width =
            (screenShortSide * 0.7f).toInt()
        if (AppUtils.isTablet(context)) {
            width =
                (
                    AppUtils.dpToPxInt(
                        context,
                        450f
                    ) * 0.7f
                    ).toInt()
        }
        val params: FrameLayout.LayoutParams =
            dialogContent.layoutParams as FrameLayout.LayoutParams
        params.width = width
        dialogContent.layoutParams = params
        // The overlay colour goes on the window background, so it dims the app behind the
        // transparent dialogRoot.
        val overlay = ColorDrawable(ContextCompat.getColor(context, R.color.wfx_dialog_overlay))
        dialog?.window?.setBackgroundDrawable(overlay)
        dialog?.setCanceledOnTouchOutside(true)
    }

    /**
     * Every method is called after the exit animation has finished and the dialog has been
     * dismissed. onBackPressed covers both the back key and a tap outside the drawer.
     */
    interface HomeActionListener {
        fun onCaptureScreenClicked()

        fun onPreviewProjectClicked()

        fun onDebuggingToolsClicked()

        fun onCreatorHomeCrossClicked()

        fun onRelinkSampleAppClicked()

        fun onBackPressed()
    }
}
