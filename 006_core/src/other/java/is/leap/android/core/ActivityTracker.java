/*
 * Keeps a weak reference to the app's most recently created or resumed activity, and passes resume
 * and pause events to the context detector while Leap is enabled. Each callback that has a body
 * skips the creator's scanner activity, so it never becomes the current activity and never reaches
 * the detector.
 */
package is.leap.android.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import is.leap.android.core.contextdetection.ContextLifecycleListener;
import is.leap.android.core.data.LeapCoreCache;

import java.lang.ref.WeakReference;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private final ContextLifecycleListener contextDetector;
    /**
     * Weak so the tracker never keeps a finished activity alive; it is replaced on each create or
     * resume.
     */
    private WeakReference<Activity> currentActivity;

    ActivityTracker(ContextLifecycleListener contextDetector) {
        this.contextDetector = contextDetector;
    }

    /**
     * Returns null before any activity is recorded, and also after the recorded activity has been
     * garbage collected.
     */
    Activity getCurrentActivity() {
        if (currentActivity == null) return null;
        return currentActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (isScannerActivity(activity)) return;
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isScannerActivity(activity)) {
            return;
        }

        CoreLogger.logCore(activity.getClass().getSimpleName());
        // Recorded before the enabled check, so the current activity stays up to date even while
        // Leap is disabled.
        currentActivity = new WeakReference<>(activity);

        if (!LeapCoreCache.isLeapEnabled) {
            return;
        }

        contextDetector.onActivityResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!LeapCoreCache.isLeapEnabled) {
            return;
        }

        if (isScannerActivity(activity)) {
            return;
        }

        contextDetector.onActivityPause(activity);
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

    // The creator's scanner screen is not tracked
    public boolean isScannerActivity(Activity activity) {
        if(activity == null) return false;
        // Anonymous and local classes have a null canonical name, and equals on the literal then
        // returns false, so such activities are tracked normally.
        return "is.leap.android.creator.ui.activity.ScannerActivity".equals(activity.getClass().getCanonicalName());
    }

}
