/*
 * Binds each ValidationEndPoint to a list row showing its name and a status icon chosen from its
 * ApiState, and passes row clicks to a callback. Rows are recycled: a row is inflated only when
 * the ListView offers none, and its looked-up views are kept in a ViewHolder stored as the row's
 * tag.
 */
package `is`.leap.android.creator.ui.debug.home.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import `is`.leap.android.creator.R
import `is`.leap.android.creator.model.debug.ApiState
import `is`.leap.android.creator.model.debug.ValidationEndPoint

internal class NetworkApiListAdapter(
    private val context: Activity,
    private val items: ArrayList<ValidationEndPoint>,
    private val onItemClick: (ValidationEndPoint) -> Unit
) : ArrayAdapter<ValidationEndPoint>(context, R.layout.wfx_list_item_network_api_info, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder

        // A recycled row already carries its ViewHolder in its tag, so the view lookups run only
        // once per inflated row.
        if (convertView == null) {
            viewHolder = ViewHolder()
            viewHolder.run {
                view = LayoutInflater
                    .from(context)
                    .inflate(R.layout.wfx_list_item_network_api_info, parent, false)
                txtApiTitle = view.findViewById(R.id.txt_api_name)!!
                imgApiStatus = view.findViewById(R.id.img_api_status)!!
                view.tag = viewHolder
            }
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }
        val currentItem = items[position]
        viewHolder.run {
            txtApiTitle.text = currentItem.name
        }
        viewHolder.run {
            // apiState is read from the list at each bind, so a state changed in place shows once
            // notifyDataSetChanged rebinds the row.
            when (items[position].apiState) {
                ApiState.ERROR -> imgApiStatus.setImageResource(R.drawable.ic_wfx_error)
                ApiState.SUCCESS -> imgApiStatus.setImageResource(R.drawable.ic_wfx_done)
                ApiState.LOADING -> imgApiStatus.setImageResource(R.drawable.ic_wfx_progress)
            }
        }
        // The listener is replaced at every bind so a recycled row reports its current position.
        // The state is checked at tap time, so a row still LOADING ignores taps.
        view.setOnClickListener {
            if (items[position].apiState == ApiState.LOADING) {
                return@setOnClickListener
            }
            onItemClick(items[position])
        }
        return view
    }

    /**
     * Holds the two child views of one inflated row so rebinding skips findViewById.
     */
    private class ViewHolder {
        lateinit var txtApiTitle: TextView
        lateinit var imgApiStatus: ImageView
    }
}
