/*
 * Keeps a weak reference to the activity most recently created or resumed, and forwards lifecycle
 * events to the MasterManager. Creation is always forwarded, but resume and pause are forwarded
 * only while AppConfig.sdkEnabled is true. Pausing clears the reference, so getCurrentActivity
 * returns null between a pause and the next create or resume.
 */
package is.leap.android.creator;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import is.leap.android.creator.managers.MasterManager;

import java.lang.ref.WeakReference;

/**
 * Tracks current running activity
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * current activity weak reference, to avoid memory leak
     */
    private WeakReference<Activity> currentActivityRef;

    /**
     * manager notified of activity lifecycle events
     */
    private MasterManager masterManager;


    /**
     * Instantiates a new activity tracker.
     *
     * @param masterManager the creator master manager instance
     */
    public ActivityTracker(MasterManager masterManager) {
        this.masterManager = masterManager;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Set on creation as well as on resume, so an activity is available before its first
        // resume.
        currentActivityRef = new WeakReference<>(activity);
        masterManager.onActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Stored before the sdkEnabled check, so tracking continues after the sdk is disabled.
        currentActivityRef = new WeakReference<>(activity);

        if (!AppConfig.sdkEnabled) return;

        masterManager.onActivityResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (currentActivityRef == null) return;

        // clear() empties the existing reference object rather than nulling the field, so the null
        // check above only guards a pause that comes before any create or resume.
        currentActivityRef.clear();

        if (!AppConfig.sdkEnabled) return;

        masterManager.onActivityPause();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Gets current activity.
     *
     * @return the current activity
     */
    public Activity getCurrentActivity() {
        return currentActivityRef == null ? null : currentActivityRef.get();
    }


}
