/*
 * Hosts the user-properties debug screen. It shows the user ID from the core data, and two toggle
 * buttons switch one fragment container between the default and custom property lists, with the
 * default list shown first. Every tap that acts, including back, first sends an analytics map
 * through LeapCreatorObserverGateway. Selection state lives only in the two buttons' isSelected
 * flags, which the click handlers check to ignore taps on the button already chosen.
 */
package `is`.leap.android.creator.ui.debug.userProps.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.R
import `is`.leap.android.creator.analytics.LeapCreatorObserverGateway
import `is`.leap.android.creator.ui.debug.userProps.fragment.CustomPropFragment
import `is`.leap.android.creator.ui.debug.userProps.fragment.DefaultPropertiesFragment
import `is`.leap.android.creator.utils.AppUtils
import java.util.Date
import java.util.HashMap

internal class UserPropertiesActivity : FragmentActivity() {

    /**
     * Swaps whatever fragment is in the list container for the given one, with enter and exit
     * animations; commit schedules the transaction, so the new fragment appears after it runs, not
     * when this method returns.
     */
    private fun replaceFragment(fragment: Fragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(
            R.animator.enter_anim,
            R.animator.exit_anim
        )

        fragmentTransaction.replace(R.id.fragment_container_list, fragment)
        fragmentTransaction.commit()
    }

    /**
     * A new fragment is built on each switch, so the list state of the fragment it replaces is not
     * carried over.
     */
    private fun onBtnDefaultClicked() {
        val defaultPropFragment = DefaultPropertiesFragment()
        replaceFragment(defaultPropFragment)
    }

    private fun onBtnCustomClicked() {
        val customPropFragment = CustomPropFragment()
        replaceFragment(customPropFragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wfx_activity_user_props)
        val txtToolbarTitle = findViewById<TextView>(R.id.txt_toolbar_title)!!
        txtToolbarTitle.text = getString(R.string.wfx_user_properties)

        val wfxBackBtn = findViewById<View>(R.id.wfx_img_back)!!
        val btnCustom = findViewById<Button>(R.id.btn_custom)!!
        val btnDefault = findViewById<Button>(R.id.btn_default)!!
        // Default starts selected to match the DefaultPropertiesFragment installed at the end of
        // onCreate, so a first tap on Default is ignored.
        btnDefault.isSelected = true

        val txtUserID = findViewById<TextView>(R.id.txt_user_id)!!
        // The user ID is read once here and is not refreshed while the screen stays open.
        txtUserID.text = LeapCreatorInternal.getInstance().leapCoreData.leapUserIdFromCore

        btnCustom.setOnClickListener {
            // A tap on the button already selected does nothing: no event is sent and the fragment
            // is not recreated.
            if (btnCustom.isSelected) {
                return@setOnClickListener
            }

            // Clearing the other button before selecting this one keeps exactly one of the two
            // selected.
            if (btnDefault.isSelected)
                btnDefault.isSelected = false
            btnCustom.isSelected = true

            val eventTrackForHash: MutableMap<String, Any>
            // Keys carry a type prefix such as string. or long., and the map holds both a
            // created_at value from AppUtils and a raw millisecond timestamp; the anonymous
            // HashMap subclass fills itself in its initializer.
            eventTrackForHash = object : HashMap<String, Any>() {
                init {
                    put(
                        "string.category",
                        "action"
                    )
                    put(
                        "string.event_name",
                        "on_button_action_performed"
                    )
                    put(
                        "string.sdk_name",
                        "leap_creator_sdk"
                    )
                    put(
                        "string.button_name",
                        "user_properties_custom_button"
                    )
                    put(
                        "string.created_at",
                        AppUtils.getTimestampInMilliseconds(Date())
                    )
                    put(
                        "long.timestamp",
                        System.currentTimeMillis()
                    )
                }
            }
            // The event is sent before the fragment switch is scheduled.
            LeapCreatorObserverGateway.sendEvent(eventTrackForHash)

            onBtnCustomClicked()
        }


        btnDefault.setOnClickListener {
            if (btnDefault.isSelected) {
                return@setOnClickListener
            }

            if (btnCustom.isSelected)
                btnCustom.isSelected = false
            btnDefault.isSelected = true

            val eventTrackForHash: MutableMap<String, Any>
            // Same event shape as the Custom handler, with only button_name differing.
            eventTrackForHash = object : HashMap<String, Any>() {
                init {
                    put("string.category", "action")
                    put(
                        "string.event_name",
                        "on_button_action_performed"
                    )
                    put("string.sdk_name", "leap_creator_sdk")
                    put(
                        "string.button_name",
                        "user_properties_default_button"
                    )
                    put("string.created_at", AppUtils.getTimestampInMilliseconds(Date()))
                    put("long.timestamp", System.currentTimeMillis())
                }
            }
            LeapCreatorObserverGateway.sendEvent(eventTrackForHash)

            onBtnDefaultClicked()
        }

        // Back has no selection guard, so every tap sends its event and then finishes the
        // activity.
        wfxBackBtn.setOnClickListener {
            val eventTrackForHash: MutableMap<String, Any>
            eventTrackForHash = object : HashMap<String, Any>() {
                init {
                    put("string.category", "action")
                    put(
                        "string.event_name",
                        "on_button_action_performed"
                    )
                    put("string.sdk_name", "leap_creator_sdk")
                    put(
                        "string.button_name",
                        "user_properties_back_button"
                    )
                    put("string.created_at", AppUtils.getTimestampInMilliseconds(Date()))
                    put("long.timestamp", System.currentTimeMillis())
                }
            }
            LeapCreatorObserverGateway.sendEvent(eventTrackForHash)

            finish()
        }

        // This runs on every onCreate, including recreation after a configuration change, so it
        // replaces any fragment the manager restored with a fresh default list. The button
        // selection is also reset to Default.
        val userPropFragment = DefaultPropertiesFragment()
        replaceFragment(userPropFragment)
    }
}
