/*
 * Shows each FilterType as a checkbox row and keeps the checked type strings in one set. After
 * every toggle it reports the whole selection to the listener. A row's checked state is read from
 * the set, not kept in the view, so recycled rows always show the right state for their item.
 */
package `is`.leap.android.creator.ui.debug.logging.filter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox

import `is`.leap.android.creator.R
import `is`.leap.android.creator.model.debug.FilterType

class FilterTypeAdapter(private val context: Context, private var items: List<FilterType>, private val filterChangeListener: FilterChangeListener) :
        ArrayAdapter<FilterType>(context, R.layout.wfx_list_item_checkbox, items) {

    /**
     * Each type appears at most once, and the reported list follows hash order, not item order.
     */
    private val logTypeSet: HashSet<String> = HashSet()

    private class ViewHolder {
        lateinit var logTypeCheckBox: CheckBox
    }

    private fun handleFilterLogTypeClicked(filterType: FilterType, checked: Boolean) {
        if (checked) logTypeSet.add(filterType.type)
        else logTypeSet.remove(filterType.type)
        // The full selection is sent on every change, and unchecking the last box sends an empty
        // list.
        filterChangeListener.onFilterChanged(logTypeSet.toList())
    }

    interface FilterChangeListener {
        fun onFilterChanged(logTypes: List<String>)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        val view: View
        if (convertView == null) {
            viewHolder = ViewHolder()
            view = LayoutInflater.from(context).inflate(R.layout.wfx_list_item_checkbox, parent, false)
            viewHolder.logTypeCheckBox = view.findViewById(R.id.wfx_id_checkbox)!!
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }
        val item = items[position]
        viewHolder.logTypeCheckBox.text = item.text
        // The listener is cleared first; otherwise setting isChecked on a recycled row would fire
        // the previous item's listener and add or remove the wrong type.
        viewHolder.logTypeCheckBox.setOnCheckedChangeListener(null)
        viewHolder.logTypeCheckBox.isChecked = logTypeSet.contains(item.type)
        viewHolder.logTypeCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            handleFilterLogTypeClicked(item, isChecked)
        }
        return view
    }

}
