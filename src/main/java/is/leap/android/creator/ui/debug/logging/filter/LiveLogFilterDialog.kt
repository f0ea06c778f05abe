package `is`.leap.android.creator.ui.debug.logging.filter

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.ListView
import android.widget.RadioGroup

import `is`.leap.android.creator.R
import `is`.leap.android.creator.model.debug.FilterType

/**
 * Lets the user pick the log types to show and the timestamp order. The choice reaches the
 * listener only on submit; no type checked means every type.
 */
class LiveLogFilterDialog(
    private val activity: Activity,
    private val filterListener: FilterListener
) : FilterTypeAdapter.FilterChangeListener {

    interface FilterListener {
        fun onSubmitClicked(logTypes: List<String>, sortBy: String)
    }

    /**
     * The types the logs are written with (012 entries from the core, UI and creator).
     */
    private val filterTypes = listOf(
        FilterType("App", "App"),
        FilterType("Finder", "Finder"),
        FilterType("Network", "Network"),
        FilterType("Output", "Output"),
        FilterType("Public", "Public methods")
    )

    private var selectedLogTypes: List<String> = emptyList()

    private val dialog: Dialog by lazy { buildDialog() }

    private fun buildDialog(): Dialog {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.wfx_dialog_live_log_filter)
        val listView = dialog.findViewById<ListView>(R.id.wfx_list_view_filter_type)!!
        listView.adapter = FilterTypeAdapter(activity, filterTypes, this)
        val sortGroup = dialog.findViewById<RadioGroup>(R.id.wfx_radio_group_sort)!!
        dialog.findViewById<View>(R.id.wfx_btn_submit)!!.setOnClickListener {
            val sortBy = if (sortGroup.checkedRadioButtonId == R.id.wfx_radio_sort_desc) "DESC" else "ASC"
            filterListener.onSubmitClicked(selectedLogTypes, sortBy)
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.wfx_btn_cancel)!!.setOnClickListener { dialog.dismiss() }
        return dialog
    }

    override fun onFilterChanged(logTypes: List<String>) {
        selectedLogTypes = logTypes
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
