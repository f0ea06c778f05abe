/*
 * Runs the screenshot flow by reacting to icon and countdown events and calling the capture
 * manager. A camera icon click puts the icon in its cross state, adds a centered countdown layout
 * and shows a toast. When the countdown ends, the icon is hidden, a fresh layout replaces the old
 * one and capture starts. Capture callbacks switch that layout between its progress, success and
 * failure panes. All paths share the single captureUploadLayout field: removeCaptureLayout stops
 * its timer, closes it and clears the field.
 */
package `is`.leap.android.creator.ui.capture

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.ui.WfxCreatorWindow
import `is`.leap.android.creator.ui.icon.IconModeManager
import `is`.leap.android.creator.ui.toast.ToastLayout

internal class CaptureUIManagerImpl(
    private val iconModeManager: IconModeManager,
    private val captureManager: CaptureManager,
    private val wfxCreatorWindow: WfxCreatorWindow
) :
    CaptureUIManager,
    CaptureUploadLayout.CaptureUploadUIInteractionListener,
    CreatorIconModeLayout.IconModeCaptureCrossClickListener,
    CreatorIconModeLayout.IconModeCameraClickListener {

    /**
     * Null after removeCaptureLayout until getOrCreateCaptureLayout builds a new one; the capture
     * callbacks read it through ?. so they skip their updates once it is cleared.
     */
    private var captureUploadLayout: CaptureUploadLayout? = null
    private val toastLayout = ToastLayout(LeapCreatorInternal.getInstance().app, wfxCreatorWindow)

    init {
        // On Max options Icon Camera click
        iconModeManager.setCameraClickListener(this)
    }

    /**
     * stopTimer reports onTimerCancelled back to this class, so removing the layout also hides the
     * toast.
     */
    private fun removeCaptureLayout() {
        captureUploadLayout?.let {
            it.stopTimer()
            wfxCreatorWindow.close(it)
        }
        captureUploadLayout = null
    }

    private fun addCaptureLayoutToWindow(layout: CaptureUploadLayout) {
        Handler(Looper.getMainLooper()).post {
            wfxCreatorWindow.add(layout, false)
        }
    }

    private fun addCaptureLayoutToWindowInWrapContent() {
        // The instance is fetched before posting, so the posted add uses this layout even if the
        // field is replaced before the runnable runs.
        val captureLayout = getOrCreateCaptureLayout()
        Handler(Looper.getMainLooper()).post {
            wfxCreatorWindow.add(captureLayout, true, Gravity.CENTER)
        }
    }

    private fun getOrCreateCaptureLayout(): CaptureUploadLayout {
        if (captureUploadLayout == null) {
            captureUploadLayout = CaptureUploadLayout(LeapCreatorInternal.getInstance().app, this)
            return captureUploadLayout!!
        }
        return captureUploadLayout as CaptureUploadLayout
    }

    override fun showCaptureUI() {
        iconModeManager.showCameraOptions()
    }

    override fun hideCaptureUI() {
        captureManager.stop()
        removeCaptureLayout()
        iconModeManager.hide()
        toastLayout.hideToast()
    }

    // On Capture Upload UI
    override fun onCancelClicked() {
        removeCaptureLayout()
        iconModeManager.showCameraOptions()
    }

    override fun onRetryClicked() {
        val layout = getOrCreateCaptureLayout()
        addCaptureLayoutToWindow(layout)
        layout.showTimerUI()
    }

    /**
     * Fires when the countdown reads 2, clearing the capturing toast before the screenshot is
     * taken.
     */
    override fun onSecondTick() {
        toastLayout.hideToast()
    }

    override fun onTimerCancelled() {
        // On hide Capturing SS Toast
        toastLayout.hideToast()
    }

    override fun onTimerDone() {
        iconModeManager.hide()
        removeCaptureLayout()
        val layout = getOrCreateCaptureLayout()
        addCaptureLayoutToWindow(layout)
        // Each branch posts its view change to the main looper, so it runs on the main thread
        // whatever thread the callback comes from, and it reads the field only when the runnable
        // runs.
        captureManager.capture { captureState ->
            when (captureState) {
                is CaptureState.Loading -> {
                    Handler(Looper.getMainLooper()).post {
                        captureUploadLayout?.showUploadProgressUI()
                    }
                }
                is CaptureState.Success -> {
                    Handler(Looper.getMainLooper()).post {
                        captureUploadLayout?.showScreenShotSuccessUI()
                        // This Handler is created inside a main-thread runnable, so the delayed
                        // removal also runs on the main thread; it removes whichever layout is
                        // current when the 1000 ms are up.
                        Handler().postDelayed({
                            // Hide the upload layout after 1000ms
                            removeCaptureLayout()
                            // Show Camera Icon again
                            iconModeManager.showCameraOptions()
                        }, 1000)
                    }
                }
                is CaptureState.Error -> {
                    Handler(Looper.getMainLooper()).post {
                        // Failure leaves the layout in the window with its retry and cancel
                        // buttons, which lead to onRetryClicked or onCancelClicked.
                        captureUploadLayout?.showScreenShotFailUI()
                    }
                }
            }
        }
    }

    // On Max options Icon Capture cross
    override fun onIconCaptureCrossClicked() {
        iconModeManager.showCameraOptions()
        removeCaptureLayout()
    }

    // On Max options Icon Camera click
    override fun onCameraIconClicked() {
        val captureLayout = getOrCreateCaptureLayout()
        // Update Icon to Capture Cross state
        iconModeManager.showIconCrossState()
        // Set Capture cross click listener
        iconModeManager.setCaptureCrossClickListener(this)
        addCaptureLayoutToWindowInWrapContent()
        // Show Capturing SS Toast
        toastLayout.showCapturingToast()
        // Posted after the window add on the same looper, so the layout is added before its
        // countdown starts updating the text.
        Handler(Looper.getMainLooper()).post {
            captureLayout.showTimerUI()
        }
    }
}
