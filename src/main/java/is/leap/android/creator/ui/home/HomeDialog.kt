/*
 * A full-screen translucent dialog without a title bar, whose window paints system bar backgrounds
 * and leaves the status bar transparent.
 */
package `is`.leap.android.creator.ui.home

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AndroidRuntimeException
import android.view.Window
import android.view.WindowManager

open class HomeDialog(context: Context) : Dialog(
        context,
        android.R.style.Theme_Translucent_NoTitleBar
) {
    init {
        var dialogWindow: Window? = window
        if (dialogWindow != null) {
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        dialogWindow = window
        // statusBarColor only exists from API 21, and it only shows because of the
        // system-bar-background flag added above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && dialogWindow != null) {
            dialogWindow.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Android only accepts this before content is set; a late call throws AndroidRuntimeException,
     * which is swallowed so the dialog keeps its current title state.
     */
    fun requestWindowFeatureNoTitle() {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        } catch (e: AndroidRuntimeException) {
            // Ignored when the feature can no longer be requested.
        }
    }
}
