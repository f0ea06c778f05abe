/*
 * Builds a read-only list of label/value rows from the ProjectInfo argument and from the live
 * values the core holds, and shows them with PropertyListAdapter. Dashboard settings come straight
 * from projectParameters and projectData. Device values are read from LeapCreatorInternal's
 * leapCoreData, and only when the related setting is present. A missing value shows as "NA". While
 * shown, the fragment takes over the activity's toolbar title and back button.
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
import `is`.leap.android.creator.data.getAffirmativeValueFromBoolean
import `is`.leap.android.creator.data.getReadableBoolean
import `is`.leap.android.creator.model.debug.UserProperty
import `is`.leap.android.creator.model.debug.coreConfig.ProjectInfo
import `is`.leap.android.creator.ui.debug.userProps.PropertyListAdapter

/**
 * Shows one project's attributes as the dashboard set them next to what the core recorded on this
 * device. Takes the project as the "projectInfo" argument.
 */
internal class ProjectDetailFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.wfx_fragment_project_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without the argument the list stays empty and the toolbar is unchanged.
        val projectInfo: ProjectInfo = arguments?.getParcelable("projectInfo") ?: return

        // These views belong to the activity's layout. The !! throws if the activity has none.
        requireActivity().findViewById<TextView>(R.id.txt_toolbar_title)!!.text =
            projectInfo.projectParameters.projectName
        // Back returns to the project list, which sets its own back action again.
        requireActivity().findViewById<View>(R.id.wfx_img_back)!!.setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        val listView: ListView = view.findViewById(R.id.list_view)!!
        // The lambda passed to the adapter is empty, so nothing happens through it for these rows.
        listView.adapter = PropertyListAdapter(requireActivity(), getAttributes(projectInfo)) {}
    }

    /**
     * The label is passed as both the first and the last UserProperty argument. A null value
     * becomes "NA", so every row has text.
     */
    private fun attribute(label: String, type: String, value: String?): UserProperty =
        UserProperty(label, type, value ?: "NA", label)

    private fun getAttributes(projectInfo: ProjectInfo): List<UserProperty> {
        val leapCoreData = LeapCreatorInternal.getInstance().leapCoreData
        val parameters = projectInfo.projectParameters
        val data = projectInfo.projectData
        // This is null when startScreenProps is absent, and the null is passed on to the core
        // lookups.
        val connectedProjects = data.startScreenProps?.connectedProjectedSet
        val attributes = ArrayList<UserProperty>()

        attributes.add(attribute("Project Type", "String", parameters.projectType))
        attributes.add(attribute("Deployment Type", "String", parameters.formattedDeploymentType))
        attributes.add(attribute("Priority", "String", parameters.priority))
        attributes.add(attribute("Project Id", "String", data.id))
        // An empty locale string shows as "NA".
        attributes.add(attribute("Locale", "String", data.locale.ifEmpty { null }))

        data.trigger?.let {
            attributes.add(attribute("Trigger", "String", it.type))
            // A null delay shows as "NA".
            attributes.add(attribute("Trigger Delay (s)", "Long", it.delay?.toString()))
        }

        data.triggerFrequency?.let {
            attributes.add(attribute("Trigger Frequency", "String", it.getReadableType()))
            // Only frequencies that end on the device have a value to show from it.
            if (it.isValueOnDeviceRequired()) {
                val completed = leapCoreData.isTriggerCompletedOnDevice(it.type, data.id, connectedProjects)
                attributes.add(attribute("Trigger Completed On Device", "Boolean", getAffirmativeValueFromBoolean(completed)))
            }
        }

        data.flowTerminationFrequency?.let {
            attributes.add(attribute("Termination", it.propertyType, it.propertyName))
            attributes.add(attribute("Termination Value On Dashboard", it.propertyType, it.propertyValueOnDashboard))
            // isAssist and the connected projects go to the core together with the frequency
            // itself.
            val valueOnDevice = leapCoreData.getPropertyValueOnDevice(projectInfo.isAssist, data.id, connectedProjects, it)
            attributes.add(attribute("Termination Value On Device", it.propertyType, valueOnDevice))
        }

        data.startScreenProps?.let {
            attributes.add(attribute("Auto Start", "Boolean", getReadableBoolean(it.autoStart)))
            attributes.add(attribute("Icon", "Boolean", getReadableBoolean(it.iconEnabled)))
            attributes.add(attribute("Drag To Dismiss Icon", "Boolean", getReadableBoolean(it.isDragDismissEnabled)))
            // The comparison treats null as false, so the device lookup is skipped for both null
            // and false.
            if (it.isDragDismissEnabled == true) {
                val dismissed = leapCoreData.isProjectDismissedByDraggingIcon(data.id)
                attributes.add(attribute("Dismissed By Dragging Icon", "Boolean", getAffirmativeValueFromBoolean(dismissed)))
            }
            // Example: {"a","b"} shows as "a, b". An empty or null set shows as "NA".
            attributes.add(attribute("Connected Projects", "String", it.connectedProjectedSet?.joinToString(", ")?.ifEmpty { null }))
        }
        // Rows keep the order in which they were added, so the dashboard values come before the
        // values on the device.
        return attributes
    }
}
