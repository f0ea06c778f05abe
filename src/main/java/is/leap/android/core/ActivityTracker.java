/*
 * Tracks which app Activity is in the foreground and turns resume and pause callbacks into Leap
 * work. Resume and pause first send a lifecycle event to LeapObserverGateway. Activities whose
 * class is in the creator UI package are then handled apart: they only register or unregister the
 * LogManager preference listener, and they are never stored as the current activity. Other
 * activities are held weakly in currentActivity and, when Leap is enabled, are forwarded to the
 * LeapCallbacks handler and logged; a pause also ends the session.
 */
package is.leap.android.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import is.leap.android.core.analytics.LeapObserverGateway;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {


    /**
     * Held weakly so that tracking does not keep a finished Activity in memory. It stays null
     * until a non-creator activity is created or resumed.
     */
    public WeakReference<Activity> currentActivity;


    public final LeapCallbacks activityHandler;


    public ActivityTracker(LeapCallbacks activityHandler) {
        this.activityHandler = activityHandler;
    }



    /**
     * Returns null both before any activity has been tracked and after the tracked one has been
     * garbage collected.
     */
    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

        // Creator UI activities are skipped, so getCurrentActivity keeps pointing at the app's own
        // screen while the creator is shown.
        if(isCreatorActivity(activity)) {
            return;
        }
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // Sent for every activity, creator ones included, and before the enabled check, so
        // lifecycle events go out even when Leap is disabled. Keys carry their value type as a
        // prefix, for example "long.timestamp".
        LeapObserverGateway.sendEvent(new HashMap<String, Object>() {{
            put("string.category", "lifecycle");
            put("string.event_name", "on_activity_resume");
            put("string.activity_name", activity.getClass().getCanonicalName());
            put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
            put("long.timestamp", System.currentTimeMillis());
        }});

        // A creator activity only registers the preference listener; currentActivity keeps its
        // previous value.
        if(isCreatorActivity(activity)) {
            LogManager.registerPrefListener();
            return;
        }

        Logger.logCoreDebug(activity.getClass().getSimpleName());

        // Updated before the enabled check, so the reference is already current if Leap becomes
        // enabled later.
        currentActivity = new WeakReference<>(activity);


        if (!LeapCoreCache.isLeapEnabled) {
            return;
        }

        Logger.logCoreDebug("ActivityLifecycleCallbacks: onActivityResumed(): "+activity.getClass().getSimpleName());
        activityHandler.onActivityResume(activity);

        LogManager.logActivityLifecycle(activity.getClass().getSimpleName(), "resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LeapObserverGateway.sendEvent(new HashMap<String, Object>() {{
            put("string.category", "lifecycle");
            put("string.event_name", "on_activity_pause");
            put("string.activity_name", activity.getClass().getCanonicalName());
            put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
            put("long.timestamp", System.currentTimeMillis());
        }});
        // Runs on every pause, before any enabled or creator check.
        LeapObserverGateway.clearPreviousFinderEvents();

        // Here the enabled check comes before the creator check, the reverse of the order in
        // resume, so when Leap is disabled a creator pause returns without unregistering the
        // listener.
        if (!LeapCoreCache.isLeapEnabled) {
            return;
        }

        if(isCreatorActivity(activity)) {
            LogManager.unregisterPrefListener();
            return;
        }

        Logger.logCoreDebug("ActivityLifecycleCallbacks: onActivityPaused(): "+activity.getClass().getSimpleName());
        activityHandler.onActivityPause(activity);

        // Every non-creator pause with Leap enabled ends the session, using the cached session id
        // and the current time.
        LogManager.endSession(LeapCoreCache.sessionId, System.currentTimeMillis());
        LogManager.logActivityLifecycle(activity.getClass().getSimpleName(), "paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}


    @Override
    public void onActivityDestroyed(Activity activity) {}

    /**
     * getCanonicalName returns null for anonymous and local classes, so such activities count as
     * non-creator.
     */
    public boolean isCreatorActivity(Activity activity) {
        if(activity == null) return false;
        String className = activity.getClass().getCanonicalName();
        return className != null && className.startsWith("is.leap.android.creator.ui");
    }
}
