/*
 * Builds the debugging tools screen and drives one shared status toast. The log switch, the upload
 * button and both upload results all call showLogStatus, and hideLogStatus fades the toast out. At
 * most one auto-hide timer is kept, in toastTimerRunnable, so a newer message cancels an older
 * timer before that timer can hide the new text. onLogUploadSuccess and onLogUploadFailure may be
 * called from any thread, because they switch to the UI thread before touching views.
 */
package `is`.leap.android.creator.ui.debug.home.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import `is`.leap.android.creator.R
import `is`.leap.android.creator.analytics.LeapCreatorObserverGateway
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.networking.ApiState
import `is`.leap.android.creator.ui.debug.developer.DeveloperModeActivity
import `is`.leap.android.creator.ui.debug.home.fragment.NetworkApiFragment
import `is`.leap.android.creator.ui.debug.home.fragment.UserDataFragment
import `is`.leap.android.creator.utils.AppUtils
import `is`.leap.android.creator.utils.show
import `is`.leap.android.logging.LogUtils

import java.io.File
import java.util.Date

/**
 * The creator's debugging tools, opened from the home drawer: the user data and network API
 * sections, log recording and upload of the log database, and the way into developer mode.
 */
class DebugToolsActivity : FragmentActivity() {

    /**
     * Status toast of the log switch and the log upload; ToastHideAnimatorListener hides it.
     */
    lateinit var toastLogStatus: View
    /**
     * The pending auto-hide posted on toastHandler, or null. It is kept so that showLogStatus,
     * hideLogStatus and onDestroy can remove it before it fires.
     */
    var toastTimerRunnable: Runnable? = null

    private lateinit var txtLogStatus: TextView
    private lateinit var btnUploadLogs: Button
    /**
     * Bound to the main looper, so the auto-hide always runs on the UI thread.
     */
    private val toastHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wfx_activity_debug_tools)

        findViewById<TextView>(R.id.txt_toolbar_title)!!.text = getString(R.string.wfx_debugging_tools)
        findViewById<View>(R.id.wfx_img_back)!!.setOnClickListener { finish() }

        toastLogStatus = findViewById(R.id.wfx_toast_log_status)!!
        txtLogStatus = findViewById(R.id.wfx_txt_log_status)!!
        findViewById<View>(R.id.wfx_btn_toast_okay)!!.setOnClickListener {
            LeapCreatorObserverGateway.sendEvent(ToastOkayClickedEvent())
            hideLogStatus()
        }

        val switchRecordLogs = findViewById<Switch>(R.id.switch_record_logs)!!
        // The saved state is set before the listener is attached, so opening the screen neither
        // fires the listener nor shows a toast.
        switchRecordLogs.isChecked = LeapCreatorCache.shouldRecordLogsInDb
        switchRecordLogs.setOnCheckedChangeListener { _, isChecked ->
            // The core watches this preference and starts or stops recording at once.
            LeapCreatorCache.enableRecordingLogsInDb(isChecked)
            showLogStatus(
                getString(if (isChecked) R.string.wfx_log_recording_enabled else R.string.wfx_log_recording_disabled),
                autoHide = false
            )
        }

        btnUploadLogs = findViewById(R.id.btn_upload_logs)!!
        btnUploadLogs.setOnClickListener { uploadLogs() }

        findViewById<View>(R.id.btn_developer_mode)!!.setOnClickListener {
            startActivity(Intent(this, DeveloperModeActivity::class.java))
        }

        // Restored fragments are kept on recreation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_user_data, UserDataFragment())
                .replace(R.id.fragment_container_network_api, NetworkApiFragment())
                .commit()
        }
    }

    /**
     * Uploads the log database from a fresh HandlerThread; the result comes back through
     * UploadLogResultHandler on that thread.
     */
    private fun uploadLogs() {
        val startTime = Date()
        LeapCreatorObserverGateway.sendEvent(UploadLogStartedEvent(startTime))
        // The button stays disabled until a result method re-enables it, which keeps a second
        // upload from starting while one is running.
        btnUploadLogs.isEnabled = false
        showLogStatus(getString(R.string.wfx_uploading_logs), autoHide = false)

        // The path is resolved on the main thread, before the work is posted.
        val logFile = File(LogUtils.getLogDbPath(applicationContext))
        val handlerThread = HandlerThreadFactory()
        val dbUploadApi = DbUploadApiFactory()
        AppUtils.getHandler(handlerThread).post {
            dbUploadApi.uploadLogFile(logFile, UploadLogResultHandler(startTime.time, this))
            // quitSafely lets messages already queued on the thread run before the thread stops.
            handlerThread.quitSafely()
        }
    }

    fun onLogUploadSuccess(fileId: String) {
        // runOnUiThread runs the block at once when already on the main thread, and posts it
        // otherwise.
        runOnUiThread {
            btnUploadLogs.isEnabled = true
            showLogStatus(getString(R.string.wfx_logs_uploaded, fileId), autoHide = true)
        }
    }

    fun onLogUploadFailure(state: ApiState.Error) {
        runOnUiThread {
            btnUploadLogs.isEnabled = true
            // A null data gives an empty detail in the failure text.
            showLogStatus(getString(R.string.wfx_logs_upload_failed, state.data.orEmpty()), autoHide = true)
        }
    }

    private fun showLogStatus(message: String, autoHide: Boolean) {
        // The old timer and any running fade are stopped first, so neither can hide or dim the new
        // message once it shows.
        toastTimerRunnable?.let { toastHandler.removeCallbacks(it) }
        toastTimerRunnable = null
        toastLogStatus.animate().cancel()
        txtLogStatus.text = message
        // A cancelled fade may have left the toast partly transparent.
        toastLogStatus.alpha = 1f
        toastLogStatus.show()
        if (autoHide) {
            val runnable = Runnable { hideLogStatus() }
            toastTimerRunnable = runnable
            // With autoHide the toast starts to fade 4000 ms after the message is shown.
            toastHandler.postDelayed(runnable, 4000)
        }
    }

    private fun hideLogStatus() {
        toastTimerRunnable?.let { toastHandler.removeCallbacks(it) }
        // The toast fades to transparent over 300 ms. ToastHideAnimatorListener is given this
        // activity and hides the view.
        toastLogStatus.animate()
            .alpha(0f)
            .setDuration(300)
            .setListener(ToastHideAnimatorListener(this))
    }

    override fun onDestroy() {
        // Removes the pending timer so hideLogStatus does not run after the activity is destroyed.
        toastTimerRunnable?.let { toastHandler.removeCallbacks(it) }
        super.onDestroy()
    }
}
