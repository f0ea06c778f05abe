/*
 * Holds the SDK's process-wide state: the application, an optional context, the API key, the
 * package name and a main-thread Handler. Construction creates a MasterManager, gives it to an
 * ActivityTracker registered for application lifecycle callbacks and then starts the manager, so
 * resume and pause events reach it from then on. The static getters read the object last stored by
 * the application constructor and throw NullPointerException if none exists yet.
 */
package is.leap.android.snap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import is.leap.android.snap.managers.MasterManager;

/**
 * <p>
 * Internal state of the SDK
 */
public class LeapSnapSDKInternal {

    private Application application;
    private Context context;

    /**
     * Static, so every construction overwrites the key that all callers see.
     */
    public static String apiKey;
    private String packageName;

    private Handler mainHandler;

    private ActivityTracker activityTracker;

    private static LeapSnapSDKInternal instance = null;

    /**
     * Created by {@link LeapSnapSDK#init(Application, String)}. Registers the activity
     * tracker and starts the {@link MasterManager}.
     *
     * @param apiKey See {@link LeapSnapSDK#init(Application, String)}
     * @param application Application instance
     * @param context Context to use
     */
    LeapSnapSDKInternal(Application application, Context context, String apiKey) {
        // Set before any other work, so the static getters resolve to this object once the
        // constructor returns.
        instance = this;
        this.context = context;
        this.application = application;
        this.apiKey = apiKey;
        this.packageName = application.getPackageName();

        // Bound to the main looper, so posted work runs on the UI thread whatever thread creates
        // this object.
        mainHandler = new Handler(Looper.getMainLooper());

        MasterManager masterManager = new MasterManager(application);
        activityTracker = new ActivityTracker(masterManager);
        application.registerActivityLifecycleCallbacks(activityTracker);

        masterManager.start();
    }

    LeapSnapSDKInternal(Activity activity, Context context, String apiKey) {

        LeapSnapSDKInternal sdkInternal = new LeapSnapSDKInternal(activity.getApplication(), context, apiKey);
        // Delegates to a second object built from the activity's application, then marks the given
        // activity as current, because it is already running and its earlier lifecycle events were
        // never delivered. The static instance therefore points at that inner object.
        sdkInternal.activityTracker.trackActivity(activity);
    }

    public static LeapSnapSDKInternal getInstance() {
        return instance;
    }

    /**
     * Precondition: an instance has been constructed, otherwise instance is null and this throws.
     */
    public static Handler getMainHandler() {
        return instance.mainHandler;
    }

    /**
     * Returns null when the tracker holds no live activity, for example after a pause.
     */
    public static Activity getCurrentActivity() {
        return instance.activityTracker.getCurrentActivity();
    }

    public String getPackageName() {
        return packageName;
    }

    public Application getApplication() {
        return application;
    }

    public Context getContext() {
        if (context == null) {
            return application;
        } else {
            return context;
        }
    }

    public View inflateView(@LayoutRes int layout, ViewGroup rootViewGroup, boolean attach) {

        LayoutInflater inflater = LayoutInflater.from(application);
        // Clones the application's inflater into the chosen context, so inflated views resolve
        // theme and resources from that context. When no context was given, getContext falls back
        // to the application.
        LayoutInflater override = inflater.cloneInContext(getContext());
        return override.inflate(layout, rootViewGroup, attach);
    }
}
