/*
 * Lists the custom user properties from the creator's core data. The fragment inflates the shared
 * property-list layout, then in onViewCreated binds a PropertyListAdapter over customPropertyList.
 * The adapter is attached only while a host activity exists; without one the list view stays
 * empty.
 */
package `is`.leap.android.creator.ui.debug.userProps.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.R
import `is`.leap.android.creator.ui.debug.userProps.PropertyListAdapter

internal class CustomPropFragment : Fragment() {

    private lateinit var listView: ListView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.wfx_fragment_property_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout must contain list_view; if it does not, the non-null assertion throws here.
        listView = view.findViewById(R.id.list_view)!!

        val leapCoreData = LeapCreatorInternal.getInstance().leapCoreData
        val propertyList = leapCoreData.customPropertyList
        activity?.let {
            // The trailing lambda is empty, so whatever the adapter invokes it for does nothing in
            // this screen.
            val adapter = PropertyListAdapter(it, propertyList){}

            listView.adapter = adapter
            adapter.notifyDataSetChanged()
        }
    }
}
