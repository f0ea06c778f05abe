/*
 * Shows log entries as list rows, one row per entry. Rows are built from the `items` field and not
 * from the list passed to `ArrayAdapter`. `getView` reuses each row's views through a holder kept
 * in the row's tag. It fills in a coloured bracketed title, a message with its markers replaced,
 * and a formatted timestamp. `setItems` and `addToItems` swap or grow `items`, and neither one
 * asks the list view to redraw.
 */
package `is`.leap.android.creator.ui.debug.logging

import android.app.Activity
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import `is`.leap.android.creator.R
import `is`.leap.android.creator.utils.AppUtils
import `is`.leap.android.creator.utils.hide
import `is`.leap.android.creator.utils.show
import `is`.leap.android.logging.model.WfxLogEntry
import java.util.Date

/**
 * `items` can be reassigned, but the superclass keeps only the first list, so `getCount` and
 * `getView` read this field.
 */
class LiveLogAdapter(private val context : Activity, private var items : List<WfxLogEntry>) : ArrayAdapter<WfxLogEntry>(context,R.layout.wfx_activity_live_logging,items)  {


    private class ViewHolder {
        lateinit var txtLogTitle : TextView
        lateinit var txtLogMsg : TextView
        lateinit var txtLogTimeStamp : TextView
    }

    /**
     * Replaces every marker with a symbol, so "step [PASS]" becomes "step ✅"; text without a
     * marker comes back unchanged.
     */
    private fun getModifiedMessage(message: String): String {
        var modifiedMsg = message
        run {
            modifiedMsg = if (message.contains("[PASS]")) {
                modifiedMsg.replace("[PASS]", "✅")
            } else {
                modifiedMsg
            }
            modifiedMsg = if (message.contains("[FAIL]")) {
                modifiedMsg.replace("[FAIL]", "❌")
            } else {
                modifiedMsg
            }
        }
        return modifiedMsg
    }

    /**
     * Joins bracketed parts in a fixed order and colours the first one or two. For type "Public"
     * and sdk "web", the title is "[Public][web]", with spans over 0–8 and 8–13.
     */
    private fun getTitle(currentItem: WfxLogEntry): SpannableString {
        var title = "["+currentItem.type+"]"

        if (currentItem.subType != null) {
            title += "[" + currentItem.subType + "]"
        }

        if (currentItem.type == "Public") {
            title += "[" + currentItem.sdk + "]"
        }

        if (currentItem.title != null) {
            title += "[" + currentItem.title + "]"
        }

        if (currentItem.subTitle != null) {
            title += "[" + currentItem.subTitle + "]"
        }
        val spannable = SpannableString(title)
        var span = ForegroundColorSpan(Color.parseColor("#8341EF"))
        // Throws if `type` is null; the span covers "[type]", which is the type's length plus two.
        spannable.setSpan(span, 0, currentItem.type!!.length + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // When `subType` is set, it gets the second colour, and a Public sdk part stays
        // uncoloured.
        if (currentItem.subType != null) {
            span = ForegroundColorSpan(Color.parseColor("#9C8CFF"))
            spannable.setSpan(span, currentItem.type!!.length + 2, currentItem.type!!.length + 3 + currentItem.subType!!.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        else if (currentItem.type == "Public") {
            span = ForegroundColorSpan(Color.parseColor("#9C8CFF"))
            spannable.setSpan(span, currentItem.type!!.length + 2, currentItem.type!!.length + 3 + currentItem.sdk!!.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return spannable
    }

    fun setItems(items: List<WfxLogEntry>) {
        this.items = items
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        lateinit var viewHolder: ViewHolder
        var itemView = convertView
        if (convertView == null) {
            viewHolder = ViewHolder()
            val inflater = LayoutInflater.from(context)
            itemView = inflater.inflate(R.layout.wfx_item_log, parent, false)
            viewHolder.txtLogTitle = itemView.findViewById(R.id.wfx_txt_log_title)!!
            viewHolder.txtLogMsg = itemView.findViewById(R.id.wfx_txt_log_message)!!
            viewHolder.txtLogTimeStamp = itemView.findViewById(R.id.wfx_txt_log_timestamp)!!
            itemView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }
        val currentItem = items[position]

        viewHolder.txtLogTitle.text = getTitle(currentItem)

        val message = currentItem.message
        // A null or empty message hides the field, so the else branch must show it again on
        // recycled rows.
        if(message.isNullOrEmpty()) {
            viewHolder.txtLogMsg.hide()
        } else {
            viewHolder.txtLogMsg.text = getModifiedMessage(message)
            viewHolder.txtLogMsg.show()
        }

        viewHolder.txtLogTimeStamp.text = AppUtils.getTimestampInMillis(Date(currentItem.timestamp))

        return itemView!!
    }

    fun addToItems(fetchLogList: List<WfxLogEntry>) {
        // Builds a new combined list and leaves the old one unchanged.
        items = items + fetchLogList
    }
}
