/*
 * Takes over a downward pull from its scrolling child and fires a refresh when the finger lifts
 * far enough down. onInterceptTouchEvent watches the gesture while the child owns it and claims it
 * once the finger moves down past the touch slop. onTouchEvent then measures the pull from
 * initialDownY on release. The progress indicator is added in init, so getTarget skips it to find
 * the list. isRefreshing changes only through its setter, and while it is true every touch is left
 * to the child.
 */
package `is`.leap.android.creator.ui.debug.logging.refresh

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * Pull-to-refresh around one scrolling child (the first child from XML). A downward drag of at
 * least [refreshDistance] that starts while the child is scrolled to its top calls the listener.
 * While isRefreshing is true a progress indicator shows at the top.
 */
class WfxSwipeRefreshLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    fun interface OnRefreshListener {
        fun onRefresh()
    }

    private var onRefreshListener: OnRefreshListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * 64 dp in pixels. At density 2.75 this is 176 px.
     */
    private val refreshDistance = 64 * resources.displayMetrics.density
    private var initialDownY = 0f
    private var isBeingDragged = false

    private val progressIndicator = ProgressBar(context).apply {
        visibility = View.GONE
    }

    init {
        // A 40 dp square, centred at the top.
        val size = (40 * resources.displayMetrics.density).toInt()
        addView(progressIndicator, LayoutParams(size, size, Gravity.CENTER_HORIZONTAL or Gravity.TOP))
    }

    var isRefreshing: Boolean = false
        set(value) {
            field = value
            progressIndicator.visibility = if (value) View.VISIBLE else View.GONE
            // Keeps the indicator above the list, which is inflated after it.
            if (value) progressIndicator.bringToFront()
        }

    fun setOnRefreshListener(listener: OnRefreshListener?) {
        onRefreshListener = listener
    }

    private fun getTarget(): View? {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child !== progressIndicator) return child
        }
        return null
    }

    /**
     * True while the list can still scroll toward its top. Without a target this gives false.
     */
    private fun canChildScrollUp(): Boolean = getTarget()?.canScrollVertically(-1) ?: false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning false leaves the event with the child.
        if (!isEnabled || isRefreshing || canChildScrollUp()) {
            isBeingDragged = false
            return false
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                initialDownY = ev.y
                isBeingDragged = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Only downward movement counts, so an upward drag is never intercepted.
                if (ev.y - initialDownY > touchSlop) isBeingDragged = true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> isBeingDragged = false
        }
        return isBeingDragged
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled || isRefreshing) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                initialDownY = ev.y
                // Returning true on a down that no child consumed keeps the rest of the gesture
                // coming here.
                return true
            }
            MotionEvent.ACTION_MOVE -> return true
            MotionEvent.ACTION_UP -> {
                // Example: a down at y=100 and an up at y=300 at density 2 give a pull of 200
                // against 128, so onRefresh is called.
                val pulled = ev.y - initialDownY
                isBeingDragged = false
                if (pulled >= refreshDistance) {
                    onRefreshListener?.onRefresh()
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> isBeingDragged = false
        }
        return false
    }
}
