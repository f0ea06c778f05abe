/*
 * Turns a list of UserProperty items into list rows, each row showing a property's name and its
 * value in the two text views of one inflated layout. getView inflates a row only when no recycled
 * view is offered and keeps that row's two TextViews in a ViewHolder. On every call it rebinds the
 * text, the text sizes and the click callback, so a reused row never keeps another position's
 * data.
 */
package `is`.leap.android.creator.ui.debug.userProps

import android.app.Activity
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import `is`.leap.android.creator.R
import `is`.leap.android.creator.model.debug.UserProperty

internal class PropertyListAdapter(
    private val context: Activity,
    private val items: List<UserProperty>,
    private val onItemClick: (UserProperty) -> Unit
) : ArrayAdapter<UserProperty>(context, R.layout.wfx_list_item_text_value, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // ViewHolder Object
        val viewHolder: ViewHolder
        // Only a freshly inflated row pays for the two findViewById lookups; a recycled row reuses
        // the holder built when it was first inflated.
        val itemView: View =
            if (convertView == null) {
                viewHolder = ViewHolder()
                val inflater = LayoutInflater.from(context)
                inflater.inflate(R.layout.wfx_list_item_text_value, parent, false).apply {
                    viewHolder.txtName = findViewById(R.id.txt_name)!!
                    viewHolder.txtValue = findViewById(R.id.txt_value)!!

                    // Cache the viewHolder object inside the fresh view
                    tag = viewHolder
                }
            } else {
                // View is being recycled, retrieve the viewHolder object from tag
                viewHolder = convertView.tag as ViewHolder
                convertView
            }

        // Populate all the data from the items
        val currentItem = items[position]
        viewHolder.txtName.run {
            text = currentItem.name
            // Sizes are given in scaled pixels on every bind, so the 15 for the name and the 13
            // for the value follow the user's font scale.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        }
        viewHolder.txtValue.run {
            text = currentItem.value
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        }

        // The listener is set again on each bind because a recycled view would otherwise keep the
        // click for the position it showed before; the lambda reads items[position] when tapped.
        itemView.setOnClickListener { onItemClick(items[position]) }
        return itemView
    }

    // ViewHolder class
    private class ViewHolder {
        lateinit var txtName: TextView
        lateinit var txtValue: TextView
    }
}
