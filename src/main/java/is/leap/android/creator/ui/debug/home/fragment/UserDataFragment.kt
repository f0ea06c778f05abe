/*
 * Builds a debug screen with two buttons. Each button logs an analytics event through
 * LeapCreatorObserverGateway and then opens another activity. The layout is inflated in
 * onCreateView, and the click listeners are wired in onViewCreated once that view exists. Each
 * click builds a fresh event map whose keys start with "string." or "long.".
 */
package `is`.leap.android.creator.ui.debug.home.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import `is`.leap.android.creator.R
import `is`.leap.android.creator.analytics.LeapCreatorObserverGateway
import `is`.leap.android.creator.ui.debug.projects.activity.ProjectActivity
import `is`.leap.android.creator.ui.debug.userProps.activity.UserPropertiesActivity
import `is`.leap.android.creator.utils.AppUtils
import java.util.Date

class UserDataFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is not attached to the container here; the fragment host adds the returned
        // view.
        return inflater.inflate(R.layout.wfx_fragment_debug_tools_user_data, container, false)
    }

    /**
     * This runs after onCreateView has returned the inflated view, so findViewById can find both
     * buttons here; the !! throws if the layout lacks either id.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.btn_user_properties)!!.setOnClickListener {
            // The event goes out before startActivity, so the click is recorded even if launching
            // the screen throws.
            LeapCreatorObserverGateway.sendEvent(
                object : HashMap<String, Any>() {
                    // The anonymous HashMap subclass fills itself in its init block, so every
                    // click sends a newly built map.
                    init {
                        put("string.category", "action")
                        put("string.event_name", "on_button_action_performed")
                        put("string.sdk_name", "leap_creator_sdk")
                        put("string.button_name", "user_properties_button")
                        // created_at is formatted from a Date by AppUtils, while long.timestamp
                        // holds raw epoch milliseconds; both are read at click time.
                        put("string.created_at", AppUtils.getTimestampInMilliseconds(Date()))
                        put("long.timestamp", System.currentTimeMillis())
                    }
                }
            )
            // The activity is launched with the fragment's context.
            startActivity(Intent(context, UserPropertiesActivity::class.java))
        }

        view.findViewById<View>(R.id.btn_project_frequencies)!!.setOnClickListener {
            LeapCreatorObserverGateway.sendEvent(
                object : HashMap<String, Any>() {
                    init {
                        put("string.category", "action")
                        put("string.event_name", "on_button_action_performed")
                        put("string.sdk_name", "leap_creator_sdk")
                        // Only button_name and the target activity differ from the user-properties
                        // listener.
                        put("string.button_name", "project_attributes_button")
                        put("string.created_at", AppUtils.getTimestampInMilliseconds(Date()))
                        put("long.timestamp", System.currentTimeMillis())
                    }
                }
            )
            // Opens ProjectActivity after the project_attributes_button event is sent.
            startActivity(Intent(context, ProjectActivity::class.java))
        }

    }

}
