/*
 * Tracks the app's current activity and forwards resume and pause events to a context-switch
 * listener. The two creator activities, matched by exact canonical class name, are ignored, so
 * they never become current or reach the listener. The current activity is held weakly, so
 * getCurrentActivity can return null once it is collected. Events reach the listener only while
 * the cached enabled flag is set, but resume still records the activity.
 */
package is.leap.android.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import is.leap.android.core.contextdetection.ContextManagerSwitchListener;
import is.leap.android.core.data.LeapCoreCache;

import java.lang.ref.WeakReference;

public class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public static final String LEAP_CREATOR_SCANNER_ACTIVITY = "is.leap.android.creator.ui.activity.LeapScannerActivity";
    public static final String LEAP_CREATOR_OTP_ACTIVITY = "is.leap.android.creator.ui.activity.LeapOtpActivity";

    private WeakReference<Activity> currentActivity;
    private final ContextManagerSwitchListener switchListener;

    ActivityLifecycleCallbacks(ContextManagerSwitchListener listener) {
        this.switchListener = listener;
    }

    Activity getCurrentActivity() {
        // This is null until a non-creator activity has been created or resumed.
        if (currentActivity == null) {
            return null;
        }
        return currentActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (isLeapActivity(activity)) {
            return;
        }
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isLeapActivity(activity)) {
            return;
        }

        LeapCoreLogger.debugCore(activity.getClass().getSimpleName());
        // This is recorded before the enabled check, so tracking stays current while the feature
        // is off.
        currentActivity = new WeakReference<>(activity);

        if (!LeapCoreCache.isLeapEnabled) {
            return;
        }

        LeapCoreLogger.debugCore("ActivityLifecycleCallbacks: onActivityResumed(): " + activity.getClass().getSimpleName());
        switchListener.onActivityResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Unlike resume, pause leaves the current-activity reference unchanged.
        if (!LeapCoreCache.isLeapEnabled || isLeapActivity(activity)) {
            return;
        }

        LeapCoreLogger.debugCore("ActivityLifecycleCallbacks: onActivityPaused(): " + activity.getClass().getSimpleName());
        switchListener.onActivityPause(activity);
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

    public boolean isLeapActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        // For anonymous or local classes this is null, so neither equals matches and the activity
        // counts as non-creator.
        String activityCanonicalName = activity.getClass().getCanonicalName();
        return LEAP_CREATOR_SCANNER_ACTIVITY.equals(activityCanonicalName)
                || LEAP_CREATOR_OTP_ACTIVITY.equals(activityCanonicalName);
    }

}
