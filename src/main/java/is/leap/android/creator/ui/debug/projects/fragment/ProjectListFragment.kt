/*
 * Lists the projects returned by the core data and, when one is tapped, opens a detail screen for
 * that project. onViewCreated sets the toolbar title, asks for the project list through a
 * callback, and wires the activity's back button. The callback builds the adapter on the UI
 * thread. Tapping a project and pressing back each send an analytics event before moving to the
 * detail screen or closing the activity.
 */
package `is`.leap.android.creator.ui.debug.projects.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.R
import `is`.leap.android.creator.analytics.LeapCreatorObserverGateway
import `is`.leap.android.creator.model.debug.coreConfig.ProjectInfo
import `is`.leap.android.creator.utils.AppUtils
import java.util.Date

internal class ProjectListFragment: Fragment() {

    private lateinit var txtToolbarTitle: TextView
    private lateinit var listView: ListView

    /**
     * The list arrives through a callback, so the adapter is set through runOnUiThread. If the
     * fragment has no activity at that point, nothing is shown.
     */
    private fun onProjectFetchedFromPrefs(projectList: List<ProjectInfo>) {
        activity?.runOnUiThread {
            val listViewAdapter = activity?.let {
                ProjectListAdapter(it, projectList) { projectInfo -> onProjectClicked(projectInfo) }
            }
            listView.adapter = listViewAdapter
        }
    }

    private fun onProjectClicked(projectInfo: ProjectInfo) {
        val bundle = Bundle()
        // The detail fragment gets the chosen project from its arguments under this key.
        bundle.putParcelable("projectInfo", projectInfo)

        val projectDetailFragment = ProjectDetailFragment()

        LeapCreatorObserverGateway.sendEvent(hashMapOf<String, Any>().apply {
            put("string.category", "action")
            put("string.event_name", "on_button_action_performed")
            put("string.sdk_name", "leap_creator_sdk")
            put("string.button_name", "project_attributes_project_button")
            put("string.project_name", projectInfo.projectParameters.projectName)
            put("string.created_at", AppUtils.getTimestampInMilliseconds(Date()))
            put("long.timestamp", System.currentTimeMillis())
        })

        projectDetailFragment.arguments = bundle

        // Swaps the list container for the detail screen and adds the change to the back stack, so
        // pressing back returns to the list. If fragmentManager is null, the fragment is not
        // attached and no transaction runs.
        fragmentManager?.beginTransaction()?.apply {
            setCustomAnimations(R.animator.enter_anim, R.animator.exit_anim)
            replace(R.id.fragment_container_project_list, projectDetailFragment)
            addToBackStack(null)
            commit()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.wfx_fragment_project_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Set the toolbar title text.
        txtToolbarTitle = requireActivity().findViewById(R.id.txt_toolbar_title)!!
        txtToolbarTitle.text = getString(R.string.wfx_projects)

        // The list is not loaded here. It reaches the ListView only when the callback calls
        // onProjectFetchedFromPrefs.
        val leapCoreData = LeapCreatorInternal.getInstance().leapCoreData
        leapCoreData.getProjectList { onProjectFetchedFromPrefs(it) }

        listView = view.findViewById(R.id.list_view)!!

        //Attach the on click listener to the back button.
        val wfxBackBtn: View = requireActivity().findViewById(R.id.wfx_img_back)!!
        // The back button belongs to the activity's toolbar, not this fragment's layout. Pressing
        // it finishes the whole activity instead of popping back to an earlier screen.
        wfxBackBtn.setOnClickListener {
            LeapCreatorObserverGateway.sendEvent(hashMapOf<String, Any>().apply {
                put("string.category", "action")
                put("string.event_name", "on_button_action_performed")
                put("string.sdk_name", "leap_creator_sdk")
                put("string.button_name", "project_attributes_back_button")
                put("string.created_at", AppUtils.getTimestampInMilliseconds(Date()))
                put("long.timestamp", System.currentTimeMillis())
            })
            activity?.finish()
        }
    }
}
