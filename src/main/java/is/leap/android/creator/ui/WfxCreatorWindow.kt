/*
 * Puts views into a system overlay window above other apps and takes them out again. A single
 * WindowManager.LayoutParams object is built once with overlay flags. Every add() call rewrites
 * its size and gravity before that same object is passed to addView or updateViewLayout. Any
 * WindowManager failure in add() or close() is logged and not thrown.
 */
package `is`.leap.android.creator.ui

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import `is`.leap.android.creator.LeapCreatorLogger

internal class WfxCreatorWindow(private val context: Context) {
    private val windowManager: WindowManager by lazy { context.getSystemService(Context.WINDOW_SERVICE) as WindowManager }
    private var gravity = Gravity.TOP or Gravity.START
    private val params: WindowManager.LayoutParams

    init {
        // From API 26 (O) on, overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            WindowManager.LayoutParams.TYPE_PHONE

        // NO_LIMITS lets the window extend past the screen bounds. NOT_TOUCH_MODAL passes touches
        // outside it to the windows behind. NOT_FOCUSABLE keeps key input with the underlying app.
        val flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

        params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type, flags, PixelFormat.TRANSLUCENT).apply {
            this.gravity = this@WfxCreatorWindow.gravity
        }
    }

    /**
     * Wrap-content uses the caller's gravity. Match-parent ignores it and centers the window.
     */
    private fun getParams(isWrapContent: Boolean, gravity: Int): WindowManager.LayoutParams {
        if (isWrapContent) {
            params.width = WindowManager.LayoutParams.WRAP_CONTENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            params.gravity = gravity
        } else {
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            params.gravity = Gravity.CENTER
        }
        return params
    }

    fun add(view: View,
            isWrapContent: Boolean = true,
            gravity: Int = Gravity.TOP or Gravity.START) {
        try {
            // A view with no window token and no parent is added as new. A view that is already
            // attached only has its layout updated.
            if (view.windowToken == null) {
                if (view.parent == null) {
                    windowManager.addView(view, getParams(isWrapContent, gravity))
                } else {
                    windowManager.updateViewLayout(view, getParams(isWrapContent, gravity))
                }
            } else {
                windowManager.updateViewLayout(view, getParams(isWrapContent, gravity))
            }
        } catch (e: Exception) {
            LeapCreatorLogger.d("open(): Exception: ", e.toString())
        }
    }

    fun close(view: View?) {
        if (view == null) return
        try {
            windowManager.removeView(view)
            view.invalidate()
            // After removal from the window, the view is also detached from a ViewGroup parent if
            // it still has one.
            val parent = view.parent ?: return
            (parent as ViewGroup).removeView(view)

        } catch (e: Exception) {
            LeapCreatorLogger.d("close(): Exception: ", e.toString())
        }
    }
}
