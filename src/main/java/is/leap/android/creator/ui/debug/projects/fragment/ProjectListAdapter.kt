/*
 * Shows each ProjectInfo's project name in a single-text list row and passes taps on a row to the
 * caller's callback. A ViewHolder stored in the row view's tag keeps the TextView lookup so it is
 * not repeated when a row is reused.
 */
package `is`.leap.android.creator.ui.debug.projects.fragment

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import `is`.leap.android.creator.R
import `is`.leap.android.creator.model.debug.coreConfig.ProjectInfo

internal class ProjectListAdapter(
    private val context: Activity,
    private val items: List<ProjectInfo>,
    private val onItemClick: (ProjectInfo) -> Unit
): ArrayAdapter<ProjectInfo>(context, R.layout.wfx_list_item_text, items) {

    private class ViewHolder {
        lateinit var txtName: TextView
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        val itemView: View

        if (convertView == null) {
            viewHolder = ViewHolder()
            itemView = LayoutInflater.from(context).inflate(R.layout.wfx_list_item_text, parent, false)
            viewHolder.txtName = itemView.findViewById(R.id.txt_name)!!

            itemView.tag = viewHolder
        } else {
            // Reused rows were inflated by the branch above, which put the holder into the tag, so
            // this cast relies on the adapter's rows coming only from that branch.
            viewHolder = convertView.tag as ViewHolder
            itemView = convertView
        }

        viewHolder.txtName.text = items.get(position).projectParameters.projectName
        // The listener is set again on every bind, so a reused row reports the item now at its
        // position and not the one it first showed.
        itemView.setOnClickListener {
            onItemClick(items[position])
        }

        return itemView
    }
}
