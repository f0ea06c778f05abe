/*
 * Keeps a weak handle on the foreground activity from application lifecycle callbacks and forwards
 * resume and pause events to the MasterManager. Create and resume both record the activity, and
 * pause clears the handle, so getCurrentActivity returns null between a pause and the next create
 * or resume.
 */
package is.leap.android.snap;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import is.leap.android.snap.managers.MasterManager;

import java.lang.ref.WeakReference;

/**
 * Tracks current activity.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Weak, so tracking an activity does not keep it in memory after the system destroys it; it
     * stays null until the first create or resume.
     */
    private WeakReference<Activity> currentActivity;
    private MasterManager masterManager;

    public ActivityTracker(MasterManager masterManager) {

        this.masterManager = masterManager;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {

        currentActivity = new WeakReference<>(activity);
        masterManager.onActivityResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A pause can arrive before this tracker has seen any create or resume.
        if (currentActivity == null) {
            return;
        }
        // Clears the existing reference rather than replacing it, so a later get returns null.
        currentActivity.clear();
        masterManager.onActivityPause();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public void trackActivity(Activity activity) {

        // Treat an activity that is already running as resumed.
        onActivityResumed(activity);
    }

    /**
     * Null when nothing was tracked yet, after a pause, or once the activity has been garbage
     * collected.
     */
    public Activity getCurrentActivity() {
        if (currentActivity == null) {
            return null;
        }
        return currentActivity.get();
    }
}
