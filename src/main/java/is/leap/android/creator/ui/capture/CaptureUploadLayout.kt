/*
 * A frame view that runs a three-second countdown, then shows one of three exclusive panes for
 * capture progress, success or failure. Every event goes out through
 * CaptureUploadUIInteractionListener: the tick reading 2, the end of the countdown, timer
 * cancellation, and the failure pane's retry and cancel buttons. The owner picks which pane to
 * show, and each show method hides the other panes and the timer text. Detaching from a window
 * runs stopTimer, which cancels the countdown and notifies the listener.
 */
package `is`.leap.android.creator.ui.capture

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import `is`.leap.android.creator.R
import `is`.leap.android.creator.analytics.LeapCreatorObserverGateway
import `is`.leap.android.creator.utils.AppUtils
import `is`.leap.android.creator.utils.hide
import `is`.leap.android.creator.utils.show
import java.util.Date

/**
 * Suppressed because the only constructor takes a listener instead of the standard attribute-set
 * form, so this view can only be built in code.
 */
@SuppressLint("ViewConstructor")
class CaptureUploadLayout(context: Context, private val captureUploadUIInteractionListener: CaptureUploadUIInteractionListener) : FrameLayout(context) {
    interface CaptureUploadUIInteractionListener {
        fun onCancelClicked()
        fun onRetryClicked()
        fun onTimerDone()
        fun onSecondTick()
        fun onTimerCancelled()
    }

    private companion object {
        private const val START_MILLIS = 3000L
        private const val ONE_SEC = 1000L
    }

    /**
     * Inflating with this as root attaches the children to this frame and returns the frame;
     * Kotlin runs initialisers in declaration order, so this is set before init looks up views in
     * it.
     */
    private val uploadLayout: View = LayoutInflater.from(context).inflate(R.layout.wfx_layout_upload_screenshot, this)
    private val timerText: TextView
    private val uploadProgressLayout: RelativeLayout
    private val uploadSuccessLayout: RelativeLayout
    private val uploadErrorLayout: RelativeLayout
    private val textUploadErrorTitle: TextView
    private val textUploadErrorSubTitle: TextView
    private val btnRetry: LinearLayout
    private val btnCancel: LinearLayout
    /**
     * Holds the countdown last started by showTimerUI; stopTimer cancels it and sets it back to
     * null.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopTimer()
        // If a parent is still present after the timer stops, every child of that parent is
        // removed, not only this view.
        if (parent == null) {
            return
        }
        (parent as ViewGroup).removeAllViews()
    }

    fun showTimerUI() {
        uploadProgressLayout.hide()
        uploadSuccessLayout.hide()
        uploadErrorLayout.hide()
        timerText.show()
        // Counts 3000 ms in 1000 ms ticks. Rounding up below, 2999 or 3000 ms left gives 3,
        // so the text reads 3, 2, 1.
        countDownTimer = object : CountDownTimer(START_MILLIS, ONE_SEC) {
            override fun onTick(millisUntilFinished: Long) {
                val timeLeft = (millisUntilFinished + ONE_SEC - 1) / ONE_SEC
                // Example: 1500 ms left gives (1500 + 999) / 1000 = 2; only a tick that reads 2
                // calls onSecondTick.
                if (timeLeft == 2L) {
                    captureUploadUIInteractionListener.onSecondTick()
                }
                timerText.text = timeLeft.toString()
            }

            override fun onFinish() {
                // The listener runs before the text is hidden; in the manager it removes this
                // layout, and stopTimer hides the text as well.
                captureUploadUIInteractionListener.onTimerDone()
                timerText.hide()
            }
        }.start()
    }

    /**
     * Exactly one pane ends up visible, so these calls can come in any order without leaving a
     * stale pane showing.
     */
    fun showUploadProgressUI() {
        uploadProgressLayout.show()
        uploadSuccessLayout.hide()
        uploadErrorLayout.hide()
        timerText.hide()
    }

    fun showScreenShotSuccessUI() {
        uploadProgressLayout.hide()
        uploadSuccessLayout.show()
        uploadErrorLayout.hide()
        timerText.hide()
    }

    fun showScreenShotFailUI() {
        uploadProgressLayout.hide()
        uploadSuccessLayout.hide()
        uploadErrorLayout.show()
        timerText.hide()
    }

    fun hide() {
        uploadProgressLayout.hide()
        uploadSuccessLayout.hide()
        uploadErrorLayout.hide()
        timerText.hide()
    }

    fun stopTimer() {
        countDownTimer?.let {
            it.cancel()
        }
        countDownTimer = null
        // On stop timer
        captureUploadUIInteractionListener.onTimerCancelled()
        this.hide()
    }

    init {
        timerText = uploadLayout.findViewById(R.id.txt_timer)
        uploadProgressLayout = uploadLayout.findViewById(R.id.layout_upload_progress)
        uploadSuccessLayout = uploadLayout.findViewById(R.id.layout_upload_success)
        uploadErrorLayout = uploadLayout.findViewById(R.id.layout_upload_error)
        textUploadErrorTitle = uploadLayout.findViewById(R.id.txt_error_title)
        textUploadErrorSubTitle = uploadLayout.findViewById(R.id.txt_error_sub_title)
        btnRetry = uploadLayout.findViewById(R.id.layout_retry)
        // Each button first sends an analytics event whose keys carry a type prefix, string. or
        // long., and then passes the click to the listener.
        btnRetry.setOnClickListener{
            LeapCreatorObserverGateway.sendEvent(object : HashMap<String, Any>() {
                init {
                    put("string.category", "action")
                    put("string.event_name", "on_button_action_performed")
                    put("string.sdk_name", "leap_creator_sdk")
                    put("string.button_name", "screen_capture_failure_retry_button")
                    put("string.created_at", AppUtils.getTimestampInMilliseconds(Date()))
                    put("long.timestamp", System.currentTimeMillis())
                }
            })
            captureUploadUIInteractionListener.onRetryClicked()
        }
        btnCancel = uploadLayout.findViewById(R.id.layout_cancel)
        btnCancel.setOnClickListener{
            LeapCreatorObserverGateway.sendEvent(object : HashMap<String, Any>() {
                init {
                    put("string.category", "action")
                    put("string.event_name", "on_button_action_performed")
                    put("string.sdk_name", "leap_creator_sdk")
                    put("string.button_name", "screen_capture_failure_cancel_button")
                    put("string.created_at", AppUtils.getTimestampInMilliseconds(Date()))
                    put("long.timestamp", System.currentTimeMillis())
                }
            })
            captureUploadUIInteractionListener.onCancelClicked()
        }
    }
}
