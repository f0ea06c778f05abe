package `is`.leap.android.creator.managers

import android.app.Activity

/**
 * Interface for receiving Activity lifecycle callbacks
 */
internal interface ActivityCallback {
    /**
     * The activity may be null, so implementations must handle a missing activity.
     */
    fun onActivityResume(activity: Activity?)
    fun onActivityPause()
}
