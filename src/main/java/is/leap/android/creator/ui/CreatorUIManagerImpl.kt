/*
 * Drives the floating creator UI through a small state machine held in wfxCreatorState. The state
 * starts at REST and moves to HOME, CAPTURE, PREVIEW or PREVIEWING as home-screen, icon and
 * preview callbacks arrive. Activity lifecycle calls go through the same state: a pause hides the
 * UI that belongs to the current state, and a resume redraws it through handleCreatorState, after
 * first checking overlay permission on API 23 and up. The constructor registers this object as
 * listener on the icon and preview managers, so their clicks and stop events come back here. The
 * home layout is rebuilt against the current activity each time it is shown, and it takes the last
 * icon alignment.
 */
package `is`.leap.android.creator.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.R
import `is`.leap.android.creator.analytics.LeapCreatorObserverGateway
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.managers.ConfigStateManager
import `is`.leap.android.creator.model.state.WfxCreatorState
import `is`.leap.android.creator.ui.capture.CaptureUIManager
import `is`.leap.android.creator.ui.capture.CreatorIconModeLayout
import `is`.leap.android.creator.ui.debug.home.activity.DebugToolsActivity
import `is`.leap.android.creator.ui.home.CreatorHomeLayout
import `is`.leap.android.creator.ui.icon.IconModeManager
import `is`.leap.android.creator.ui.preview.PreviewStopListener
import `is`.leap.android.creator.ui.preview.PreviewUIManager
import `is`.leap.android.creator.ui.preview.activity.LeapScannerActivity
import `is`.leap.android.creator.utils.AppUtils
import `is`.leap.android.creator.utils.BroadcastUtils
import java.lang.ref.WeakReference
import java.util.Date

internal class CreatorUIManagerImpl(
    private val captureUIManager: CaptureUIManager,
    private val iconModeManager: IconModeManager,
    private val previewUIManager: PreviewUIManager,
    private val configStateManager: ConfigStateManager
) : CreatorUIManager, CreatorIconModeLayout.IconModeHomeClickListener,
    CreatorIconModeLayout.IconAlignmentChangeListener, CreatorHomeLayout.HomeActionListener,
    PreviewStopListener, PermissionDialog.PermissionClickListener {

    /**
     * Replaced on each show by updatedHomeLayoutWithCurrentActivity and null until home is first
     * opened, so every use goes through a safe call.
     */
    private var creatorHomeLayout: CreatorHomeLayout? = null

    private var wfxCreatorState: WfxCreatorState = WfxCreatorState.REST
    /**
     * Last side reported by the icon, starting on the left; each new home layout is built with it
     * so home opens on the icon's side.
     */
    private var isLeftAligned = true

    init {
        iconModeManager.setHomeClickListener(this)
        iconModeManager.setIconAlignmentChangeListener(this)
        // Pushes the initial left alignment to the icon so the icon and later home layouts agree
        // before any drag.
        iconModeManager.setIconAlignment(isLeftAligned)
        previewUIManager.setPreviewStopListener(this)
    }

    override fun start() {
        // Below API 23 overlays need no runtime permission, so the icon shows at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && !Settings.canDrawOverlays(LeapCreatorInternal.getInstance().app)) {
            // The dialog holds the activity only weakly; its buttons call back into
            // onPositiveClicked or onNegativeClicked on this object.
            val permissionDialog = PermissionDialog(WeakReference(LeapCreatorInternal.getCurrentActivity()), this)
            permissionDialog.show()
        } else {
            // show rest state.
            iconModeManager.showRestState()
        }
    }

    override fun onActivityResume(activity: Activity?) {
        // Until overlay permission is granted, each resume shows the dialog again and returns
        // before any creator UI is drawn; once it is granted, the resume falls through to
        // handleCreatorState.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(LeapCreatorInternal.getInstance().app)) {
                val permissionDialog = PermissionDialog(WeakReference(activity), this)
                permissionDialog.show()
                return
            }
        }

        // ignore if leap activity is resumed.
        if (AppUtils.isLeapActivity(activity)) {
            // No overlay is drawn for screens that AppUtils.isLeapActivity accepts, and the state
            // is left as it is, so the next resume of another screen restores the same UI.
            return
        }

        // show icon based on state.
        handleCreatorState()
    }

    /**
     * Hides the creator UI of the current state when an activity is paused.
     */
    override fun onActivityPause() {
        // Only hides the UI and keeps the state, so onActivityResume can redraw exactly what was
        // showing.
        when (wfxCreatorState) {
            WfxCreatorState.HOME -> {
                // dismiss creator home.
                creatorHomeLayout?.dismiss(false)
            }
            WfxCreatorState.REST -> {
                iconModeManager.hide()
            }
            WfxCreatorState.CAPTURE -> {
                captureUIManager.hideCaptureUI()
            }
            WfxCreatorState.PREVIEW -> {
                previewUIManager.hidePreviewOptions()
            }
            WfxCreatorState.PREVIEWING -> {
                previewUIManager.hidePreviewOptions()
            }
        }
    }

    /**
     * PREVIEWING differs from PREVIEW in two ways: a resume shows only the preview cross, and a
     * stop from this state sends a cancel event.
     */
    override fun onPreviewConfigReceived(projectName: String) {
        wfxCreatorState = WfxCreatorState.PREVIEWING
        previewUIManager.showPreviewActiveUI(projectName)
    }

    override fun onWfxHomeClicked() {
        // hide capture UI in any case.
        captureUIManager.hideCaptureUI()

        // Example from PREVIEWING: capture UI hidden, preview options hidden, AUI experience
        // stopped, then a fresh home layout is built, shown, and the state becomes HOME. In HOME
        // itself the else branch hides nothing extra.
        when (wfxCreatorState) {
            WfxCreatorState.REST -> {
                iconModeManager.hide()
            }
            WfxCreatorState.CAPTURE -> {
                captureUIManager.hideCaptureUI()
            }
            WfxCreatorState.PREVIEW -> {
                previewUIManager.hidePreviewOptions()
                BroadcastUtils.stopAUIExperience()
            }
            WfxCreatorState.PREVIEWING -> {
                previewUIManager.hidePreviewOptions()
                BroadcastUtils.stopAUIExperience()
            }
            else -> {
            }
        }

        // show home
        updatedHomeLayoutWithCurrentActivity()
        // The layout is rebuilt just before showing, so it binds to the activity that is current
        // at click time.
        creatorHomeLayout?.show()
        wfxCreatorState = WfxCreatorState.HOME
    }

    override fun onCaptureScreenClicked() {
        // stop AUI experience
        BroadcastUtils.stopAUIExperience()
        creatorHomeLayout?.dismiss()
        wfxCreatorState = WfxCreatorState.CAPTURE
        captureUIManager.showCaptureUI()
    }

    override fun onPreviewProjectClicked() {
        wfxCreatorState = WfxCreatorState.PREVIEW
        creatorHomeLayout?.dismiss()
        previewUIManager.startPreviewUI()
    }

    override fun onDebuggingToolsClicked() {
        // Resetting to REST means the rest icon shows when the user comes back to a host screen
        // from the debug activity.
        wfxCreatorState = WfxCreatorState.REST
        creatorHomeLayout?.dismiss()
        iconModeManager.hide()

        val intent = Intent(LeapCreatorInternal.getInstance().app, DebugToolsActivity::class.java)
        // The new-task flag is needed because the activity is started from the application
        // context, not from an activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        LeapCreatorInternal.getInstance().app.startActivity(intent)
    }

    override fun onCreatorHomeCrossClicked() {
        // show rest state of icon
        wfxCreatorState = WfxCreatorState.REST
        iconModeManager.showRestState()
    }


    override fun onRelinkSampleAppClicked() {
        // Resetting to REST means the rest icon shows on the next host-screen resume; unlike
        // onDebuggingToolsClicked, the home layout and icon are not hidden here.
        wfxCreatorState = WfxCreatorState.REST
        val intent = Intent(LeapCreatorInternal.getInstance().app, LeapScannerActivity::class.java)
        // The three extras hand help links to the scanner screen under fixed keys.
        intent.putExtra(
            "connectSampleAppDocLink",
            "https://support.example/mobile/docs/how-to-connect-to-the-sample-app"
        )
        intent.putExtra(
            "previewDeviceDocLink",
            "https://support.example/mobile/docs/preview-projects-on-a-device"
        )
        intent.putExtra(
            "generateQrHelp",
            "https://support.example/mobile/docs/generate-qr-secret-to-connect-with-emulator"
        )
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        LeapCreatorInternal.getInstance().app.startActivity(intent)
    }

    /**
     * Back on the home screen acts like its cross: the state returns to REST and the rest icon
     * shows.
     */
    override fun onBackPressed() {
        onCreatorHomeCrossClicked()
    }

    /**
     * Only the side is kept; x and y are not used by this class.
     */
    override fun onIconAlignmentChanged(isLeftAligned: Boolean, x: Int, y: Int) {
        this.isLeftAligned = isLeftAligned

        // if creator home is currently showing update its alignment as well.
        creatorHomeLayout?.updateAlignment(isLeftAligned)
    }

    override fun onPreviewStopped() {
        // The cancel event is sent only when a running preview stops; from any other state the
        // stop just moves the state to PREVIEW.
        if (wfxCreatorState == WfxCreatorState.PREVIEWING) {
            // Each key is prefixed with the type of the value stored under it, string or long.
            LeapCreatorObserverGateway.sendEvent(object :
                HashMap<String, Any?>() {
                init {
                    put("string.category", "action")
                    put("string.event_name", "on_project_preview_cancelled")
                    put("string.sdk_name", "leap_creator_sdk")
                    put("string.created_at", AppUtils.getTimestampInMilliseconds(Date()))
                    put("long.timestamp", System.currentTimeMillis())
                }
            })
        }
        // After any stop the next resume shows the preview options on the icon.
        wfxCreatorState = WfxCreatorState.PREVIEW
    }

    override fun onPositiveClicked(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            intent.data = Uri.parse("package:" + LeapCreatorCache.packageName)
            // The result for request code 0 is not handled here; permission is checked again in
            // onActivityResume when the user returns.
            activity.startActivityForResult(intent, 0)
        }
    }

    /**
     * Declining only shows a toast, and the dialog comes back on the next resume while permission
     * is still missing.
     */
    override fun onNegativeClicked() {
        Toast.makeText(
            LeapCreatorInternal.getInstance().app,
            R.string.wfx_message_permission_not_granted,
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Shows the creator UI matching the current state.
     */
    private fun handleCreatorState() {
        when (wfxCreatorState) {
            WfxCreatorState.HOME -> {
                // The icon is hidden while home is open, and the layout is rebuilt because the old
                // one may point at the paused activity.
                iconModeManager.hide()
                updatedHomeLayoutWithCurrentActivity()
                creatorHomeLayout?.show()
            }
            WfxCreatorState.REST -> {
                iconModeManager.showRestState()
            }
            WfxCreatorState.CAPTURE -> {
                iconModeManager.showCameraOptions()
            }
            WfxCreatorState.PREVIEW -> {
                iconModeManager.showPreviewOptions()
            }
            WfxCreatorState.PREVIEWING -> {
                previewUIManager.showPreviewCross()
            }
        }
    }

    /**
     * Recreates the creator home layout for the current activity.
     */
    private fun updatedHomeLayoutWithCurrentActivity() {
        // Each call replaces the previous instance without dismissing it. The new one reports to
        // this manager as HomeActionListener and opens on the side held in isLeftAligned.
        creatorHomeLayout = CreatorHomeLayout(
            WeakReference(LeapCreatorInternal.getCurrentActivity()),
            this,
            isLeftAligned,
            configStateManager
        )
    }
}
