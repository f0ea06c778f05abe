/*
 * Watches activity lifecycle events for the creator, keeping the current activity in a weak
 * reference and forwarding create, resume and pause to MasterManager. Creation is forwarded for
 * any activity that is not one of Leap's own, whether or not the creator is enabled, while resume
 * and pause are forwarded only while LeapCreatorCache.isLeapCreatorEnabled is true. Pause clears
 * the reference, so getCurrentActivity returns null between a pause and the next resume or create.
 */
package is.leap.android.creator;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import is.leap.android.creator.managers.MasterManager;
import is.leap.android.creator.utils.ScreenCaptureUtils;

import java.lang.ref.WeakReference;

public class LeapCreatorActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private MasterManager masterManager;
    /**
     * Weak so a finished activity is not kept alive by this callback object.
     */
    private WeakReference<Activity> activity;

    public LeapCreatorActivityLifecycleCallbacks(MasterManager masterManager) {
        this.masterManager = masterManager;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Recorded before the Leap-activity check, so Leap's own screens also become the current
        // activity.
        this.activity = new WeakReference<>(activity);
        if(ScreenCaptureUtils.isLeapActivity(activity)){
            return;
        }
        masterManager.onActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Recorded even while disabled, so getCurrentActivity stays correct after re-enabling.
        this.activity = new WeakReference<>(activity);
        if (!LeapCreatorCache.isLeapCreatorEnabled) {
            return;
        }

        masterManager.onActivityResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A pause before any create or resume seen here has nothing to clear and is not forwarded.
        if(this.activity == null) return;
        // Clears whatever is held, without checking that it is the activity being paused.
        this.activity.clear();
        if (!LeapCreatorCache.isLeapCreatorEnabled) {
            return;
        }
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

    public Activity getCurrentActivity(){
        if(activity == null) return null;
        return activity.get();
    }
}
