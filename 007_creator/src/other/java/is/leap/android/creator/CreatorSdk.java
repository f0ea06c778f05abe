/*
 * Sets up the creator sdk by initialising preferences and app info, building the MasterManager and
 * registering an ActivityTracker for activity callbacks. The constructor publishes itself as the
 * static instance only when LeapAUI is integrated, and the static accessors assume that setup ran.
 * start stores the api key and then starts the MasterManager either directly or through
 * LeapRouter, whose onReady callback leads to the same start. disable clears the shared
 * AppConfig.sdkEnabled flag that ActivityTracker reads, then resets the MasterManager.
 */
package is.leap.android.creator;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import is.leap.android.creator.utils.AppUtils;
import is.leap.android.creator.managers.MasterManager;

public class CreatorSdk implements LeapRouter.RouterListener {

    private static CreatorSdk instance = null;

    public static String apiKey;

    private Handler mainHandler;

    private MasterManager masterManager;

    private ActivityTracker activityTracker;

    private Context context;

    private Application application;

    private String packageName;

    public CreatorSdk(Application application,
                      Context context) {
        if(!AppUtils.isLeapAUIIntegrated()) {
            Toast.makeText(application, "LeapAUI not integrated. LeapCreator won't work", Toast.LENGTH_SHORT).show();
            // Returning here skips setup, so instance keeps its previous value, which is null if
            // no earlier setup ran.
            return;
        }
        setup(application, context);
    }

    private void setup(Application application,
                       Context context) {

        LeapLogger.logMessage("Leap Creator SDK Version : 1.0.0-beta1");
        LeapLogger.logMessage("Leap Creator SDK Build Type : release");

        instance = this;

        this.context = context;

        this.application = application;

        // Must run before setApiKey, which calls PreferenceStore.getInstance and would throw
        // otherwise.
        PreferenceStore.init(application);

        AppConfig.loadAppInfo(application);

        this.packageName = application.getPackageName();

        mainHandler = new Handler(Looper.getMainLooper());

        masterManager = new MasterManager(application);

        activityTracker = new ActivityTracker(masterManager);

        // Registered last, after masterManager exists, because callbacks can arrive once
        // registered and the tracker forwards them to it.
        application.registerActivityLifecycleCallbacks(activityTracker);
    }

    public static CreatorSdk getInstance() {
        return instance;
    }

    public static Handler getMainHandler() {
        // Dereferences instance, so calling this before a successful setup throws
        // NullPointerException.
        return instance.mainHandler;
    }

    public static Activity getCurrentActivity() {
        return instance.activityTracker.getCurrentActivity();
    }

    private void startMasterManager() {
        masterManager.start();
    }

    public String getPackageName() {
        return packageName;
    }

    public Application getApplication() {
        return application;
    }

    public Context getContext() {
        // A null context, as passed by LeapCreator.init, falls back to the application.
        return context == null ? application : context;
    }

    public View inflateLayout(@LayoutRes int id, ViewGroup parent, boolean attach) {
        // Cloning the inflater into getContext makes inflated views use that context rather than
        // the application.
        LayoutInflater inflater = LayoutInflater.from(application).cloneInContext(getContext());
        return inflater.inflate(id, parent, attach);
    }

    @Override
    public void onReady() {
        startMasterManager();
    }

    public void disable() {
        AppConfig.sdkEnabled = false;

        masterManager.reset();
    }

    /**
     * Set authentication key
     *
     * @param key authentication key
     */
    public void setApiKey(String key) {
        if (key == null || key.isEmpty()) return;

        apiKey = key;

        // save it to shared preference
        PreferenceStore.getInstance().saveApiKey(key);
    }

    public void start(String apikey) {
        setApiKey(apikey);
        if (AppUtils.shouldConnectRouter(application))
            LeapRouter.connect(application, getMainHandler(), this);
        else startMasterManager();
    }

}
