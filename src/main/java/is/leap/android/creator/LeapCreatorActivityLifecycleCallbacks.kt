/*
 * Tracks the current activity through application lifecycle callbacks, and forwards resume and
 * pause events to CreatorManager when creator mode is enabled. On resume it refreshes the cached
 * screen size before handing the activity to the manager. On pause it drops the held activity, so
 * currentActivity only reflects an activity between its create or resume and the next pause.
 */
package `is`.leap.android.creator

import android.app.Activity
import android.app.Application
import android.os.Bundle

import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.managers.CreatorManager
import `is`.leap.android.creator.utils.AppUtils

import java.lang.ref.WeakReference

internal class LeapCreatorActivityLifecycleCallbacks(private val creatorManager: CreatorManager) :
    Application.ActivityLifecycleCallbacks {
    /**
     * Held weakly so that a finished activity can still be garbage collected. Create and resume
     * replace it, and pause clears it.
     */
    private var activityRef: WeakReference<Activity>? = null

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        LeapCreatorLogger.debugScreenCapture("onActivityCreated(): ${activity.javaClass.canonicalName}")
        activityRef = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {
        // This is set before the enabled check, so currentActivity is tracked even when creator
        // mode is off.
        activityRef = WeakReference(activity)
        LeapCreatorLogger.debugScreenCapture("onActivityResumed(): ${activity.javaClass.canonicalName}")
        if(!LeapCreatorCache.isLeapCreatorEnabled) return
        // The cache is refreshed on every resume, before onActivityResume, so it holds this
        // activity's dimensions by the time the manager is called.
        LeapCreatorCache.screenHeight = AppUtils.getScreenHeightWithoutNavBar(activity)
        LeapCreatorCache.screenWidth = AppUtils.getScreenWidth(activity)
        creatorManager.onActivityResume(activity)

    }

    override fun onActivityPaused(activity: Activity) {
        LeapCreatorLogger.debugScreenCapture("onActivityPaused(): ${activity.javaClass.canonicalName}")
        // clear() empties the reference itself, so currentActivity reads null from a pause until
        // the next create or resume.
        activityRef?.clear()
        if(!LeapCreatorCache.isLeapCreatorEnabled) return
        creatorManager.onActivityPause()
    }

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
    /**
     * This is null when nothing has been recorded, after a pause, or once the activity has been
     * collected.
     */
    val currentActivity: Activity?
        get() = activityRef?.get()
}
