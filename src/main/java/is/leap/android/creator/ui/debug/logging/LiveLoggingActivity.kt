/*
 * Shows stored log entries in a list, starting with one page of up to 50 entries and scrolling to
 * the last row. Pulling down while the list sits at its top fetches the next page, using the
 * current row count as the offset, and appends it. Submitting the filter dialog stores the chosen
 * types and sort order, then replaces the list with a fresh page from offset 0. Later refreshes
 * reuse those stored choices. The scroll listener turns the swipe layout on only while the first
 * row is fully visible.
 */
package `is`.leap.android.creator.ui.debug.logging

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.ListView

import `is`.leap.android.creator.LeapCreatorLogger
import `is`.leap.android.creator.R
import `is`.leap.android.creator.ui.debug.logging.filter.LiveLogFilterDialog
import `is`.leap.android.creator.ui.debug.logging.refresh.WfxSwipeRefreshLayout
import `is`.leap.android.logging.LogUtils

class LiveLoggingActivity : Activity() {

    private lateinit var wfxSwipeRefreshLayout: WfxSwipeRefreshLayout
    private lateinit var liveLogFilterDialog: LiveLogFilterDialog
    private lateinit var listViewLiveLogging: ListView
    private lateinit var liveLogAdapter: LiveLogAdapter

    /**
     * Page size for every fetch; because refresh offsets come from the row count, a short page
     * shifts the next offset by fewer rows.
     */
    private val fetchLimit = 50

    /**
     * The filter's last submitted choice; refreshes page through the same types and order.
     */
    private var logTypes: List<String>? = null
    /**
     * Passed to refresh fetches and replaced only when the filter is submitted.
     */
    private var sortBy = "ASC"

    private fun addRefreshListener() {
        wfxSwipeRefreshLayout.setOnRefreshListener {
            wfxSwipeRefreshLayout.isRefreshing = true
            // The offset is the number of rows already shown: after 50 rows the fetch starts at
            // row 50, so the refresh appends the following page rather than rereading the first.
            val newLogsList = LogUtils.fetchLogList(applicationContext, listViewLiveLogging.count, fetchLimit, logTypes, sortBy)
            liveLogAdapter.addToItems(newLogsList)
            liveLogAdapter.notifyDataSetChanged()
            // The fetch runs synchronously inside the listener, so the spinner is cleared as soon
            // as the adapter is updated.
            wfxSwipeRefreshLayout.isRefreshing = false
        }
    }

    private fun addScrollListener() {
        listViewLiveLogging.setOnScrollListener(object : AbsListView.OnScrollListener {
            // The layout is touched only when the computed state differs from this cached one, so
            // repeated scroll callbacks do not reset it.
            private var scrollEnabled = false
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}

            // Enable or disable the swipe refresh layout depending
            // on if the first item is showing.
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // The view is not scrolled if the first item is shown and its top is not above the list
                val topRowVerticalPosition = if (listViewLiveLogging.childCount == 0) 0
                else listViewLiveLogging.getChildAt(0).top
                // Example: the first item is visible but its top is at -12 px, so the result is
                // false and pull-to-refresh stays off until the row is fully back in view.
                val newScrollEnabled = firstVisibleItem == 0 && topRowVerticalPosition >= 0
                if (scrollEnabled != newScrollEnabled) {
                    wfxSwipeRefreshLayout.isEnabled = newScrollEnabled
                    scrollEnabled = newScrollEnabled
                }
            }
        })
    }

    private fun getLiveLogFilterDialog(): LiveLogFilterDialog {
        return LiveLogFilterDialog(this, object : LiveLogFilterDialog.FilterListener {
            override fun onSubmitClicked(logTypes: List<String>, sortBy: String) {
                LeapCreatorLogger.debugInit("logTypes: " + logTypes + " sortBy: " + sortBy)
                this@LiveLoggingActivity.logTypes = logTypes
                this@LiveLoggingActivity.sortBy = sortBy
                // The fetch restarts at offset 0, and setItems replaces the rows instead of
                // appending, so old unfiltered rows are dropped.
                val newLogsList = LogUtils.fetchLogList(applicationContext, 0, fetchLimit, logTypes, sortBy)
                liveLogAdapter.setItems(newLogsList)
                liveLogAdapter.notifyDataSetChanged()
            }

        })
    }

    private fun scrollListViewToBottom() {
        // Posting delays the selection until the list has handled the newly set adapter.
        listViewLiveLogging.post {
            listViewLiveLogging.setSelection(liveLogAdapter.count - 1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wfx_activity_live_logging)
        listViewLiveLogging = findViewById<View>(R.id.wfx_list_view_live_logging) as ListView

        wfxSwipeRefreshLayout = findViewById<View>(R.id.wfx_swipe_refresh_layout) as WfxSwipeRefreshLayout
        liveLogFilterDialog = getLiveLogFilterDialog()
        findViewById<View>(R.id.wfx_id_btn_filter)!!.setOnClickListener { liveLogFilterDialog.show() }

        val fetchLogList = LogUtils.fetchLogList(applicationContext, 0, fetchLimit)
        // Called from onCreate on the UI thread, so this runs at once and the adapter exists
        // before the refresh listener can use it.
        runOnUiThread {
            liveLogAdapter = LiveLogAdapter(this, fetchLogList)
            listViewLiveLogging.adapter = liveLogAdapter
            scrollListViewToBottom()
        }
        findViewById<View>(R.id.wfx_btn_close)!!.setOnClickListener { finish() }

        addRefreshListener()
        addScrollListener()
    }

    override fun onPause() {
        super.onPause()
        // The filter dialog closes whenever the activity is paused, so it must be reopened with
        // the filter button.
        liveLogFilterDialog.dismiss()
    }

}
