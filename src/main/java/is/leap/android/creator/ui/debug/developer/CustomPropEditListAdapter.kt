package `is`.leap.android.creator.ui.debug.developer

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText

import `is`.leap.android.creator.R
import `is`.leap.android.creator.model.debug.UserProperty

/**
 * Editable key/value rows over the list passed in: typing writes straight into the row's
 * UserProperty, and the remove button hands the property to onRemoveClick.
 */
internal class CustomPropEditListAdapter(
    private val context: Activity,
    private val items: ArrayList<UserProperty>,
    private val onRemoveClick: (UserProperty) -> Unit
) : ArrayAdapter<UserProperty>(context, R.layout.wfx_list_item_custom_prop_edit, items) {

    private class ViewHolder {
        lateinit var editKey: EditText
        lateinit var editValue: EditText
        lateinit var btnRemove: View
        /**
         * The property the row shows; null while the row is being rebound, so setText does not
         * write the old text into the new property.
         */
        var item: UserProperty? = null
    }

    private abstract class AfterTextChanged : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        val itemView: View
        if (convertView == null) {
            viewHolder = ViewHolder()
            itemView = LayoutInflater.from(context).inflate(R.layout.wfx_list_item_custom_prop_edit, parent, false)
            viewHolder.editKey = itemView.findViewById(R.id.edit_prop_key)!!
            viewHolder.editValue = itemView.findViewById(R.id.edit_prop_value)!!
            viewHolder.btnRemove = itemView.findViewById(R.id.btn_remove_prop)!!
            // One watcher per field for the row's lifetime; it writes into whichever item the row
            // holds.
            viewHolder.editKey.addTextChangedListener(object : AfterTextChanged() {
                override fun afterTextChanged(s: Editable?) {
                    viewHolder.item?.key = s?.toString().orEmpty()
                }
            })
            viewHolder.editValue.addTextChangedListener(object : AfterTextChanged() {
                override fun afterTextChanged(s: Editable?) {
                    viewHolder.item?.value = s?.toString().orEmpty()
                }
            })
            itemView.tag = viewHolder
        } else {
            itemView = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        val currentItem = items[position]
        viewHolder.item = null
        viewHolder.editKey.setText(currentItem.key)
        viewHolder.editValue.setText(currentItem.value)
        viewHolder.item = currentItem
        viewHolder.btnRemove.setOnClickListener { onRemoveClick(currentItem) }
        return itemView
    }
}
