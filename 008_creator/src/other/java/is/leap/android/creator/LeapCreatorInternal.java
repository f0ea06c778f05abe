/*
 * Internal core of the creator SDK: the constructor checks that the AUI library is present and
 * only then sets up shared preferences, cached app details, the main-thread handler, the
 * MasterManager and the lifecycle callbacks. init stores the instance in a static field, which the
 * static helpers read, so they need a completed construction. startSDK saves the API key and
 * either starts MasterManager directly or, on non-release builds, waits for the router cache to
 * call onRouterReady. disable clears the enabled flag and resets MasterManager.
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

import is.leap.android.creator.managers.MasterManager;
import is.leap.android.creator.utils.AppUtils;

public class LeapCreatorInternal implements LeapCreatorRouterCache.LeapRouterListener {

    private static LeapCreatorInternal INSTANCE = null;

    private Application application;
    private MasterManager masterManager;
    private String clientPackageName;
    private LeapCreatorActivityLifecycleCallbacks activityLC;
    private Handler mainThread;
    private Context context;
    public static String apiKey;

    public LeapCreatorInternal(Application application, Context context) {
        // Without the AUI library, init is skipped, so INSTANCE and every field stay null.
        if(!AppUtils.isLeapAUILibPresent()){
            Toast.makeText(application, "LeapAUI not integrated. LeapCreator won't work", Toast.LENGTH_SHORT).show();
            return;
        }
        init(application, context);
    }

    /**
     * Reads the static instance, so it needs a completed init.
     */
    public static void disconnect() {
        getInstance().masterManager.disconnect();
    }

    private void init(Application application, Context context) {
        LeapCreatorLogger.d("Leap Creator SDK Version : " + BuildConfig.VERSION_NAME);
        LeapCreatorLogger.d("Leap Creator SDK Build Type : " + BuildConfig.BUILD_TYPE);
        // Published before the rest of setup, so a static getter called during init sees this
        // instance with fields still being filled.
        INSTANCE = this;
        this.context = context;
        this.application = application;
        // Shared preferences are set up first, since setAPIKey later uses
        // LeapCreatorSharedPref.getInstance.
        LeapCreatorSharedPref.init(application);

        LeapCreatorCache.setAppDetails(application);
        this.clientPackageName = application.getPackageName();
        mainThread = new Handler(Looper.getMainLooper());

        masterManager = new MasterManager(application);
        // Built after masterManager because the callbacks forward lifecycle events to it from the
        // moment they are registered.
        activityLC = new LeapCreatorActivityLifecycleCallbacks(masterManager);
        application.registerActivityLifecycleCallbacks(activityLC);
    }

    public static LeapCreatorInternal getInstance() {
        return INSTANCE;
    }

    public String getClientPackageName() {
        return clientPackageName;
    }

    /**
     * Reads INSTANCE, so it needs a completed init.
     */
    public static Handler getMainThread() {
        return INSTANCE.mainThread;
    }

    public static Activity getCurrentActivity() {
        return INSTANCE.activityLC.getCurrentActivity();
    }

    public Application getApp() {
        return application;
    }

    /**
     * Falls back to the application when no context was given, which is the case for
     * LeapCreator.init.
     */
    public Context getContext(){
        if(context == null) return application;
        return context;
    }

    /**
     * Clones the application inflater onto getContext so inflated views take that context's theme
     * and resources.
     */
    public View inflate(@LayoutRes int resId, ViewGroup root, boolean attachToRoot){
        LayoutInflater inflater = LayoutInflater.from(application).cloneInContext(getContext());
        return inflater.inflate(resId, root, attachToRoot);
    }

    @Override
    public void onRouterReady() {
        startSDKExperience();
    }

    /**
     * Clearing the flag stops resume and pause forwarding in the lifecycle callbacks; nothing in
     * this method sets it back to true.
     */
    public void disable() {
        LeapCreatorCache.isLeapCreatorEnabled = false;
        masterManager.reset();
    }

    public void setAPIKey(String apiKey) {
        // A null or empty key is ignored, so the static key and the stored preference keep any
        // earlier value.
        if(apiKey == null || apiKey.isEmpty()){
            return;
        }
        LeapCreatorInternal.apiKey = apiKey;
        LeapCreatorSharedPref.getInstance().setAPIKey(apiKey);
    }

    /**
     * On non-release builds startup waits for the router cache, which calls onRouterReady; release
     * builds start MasterManager at once.
     */
    public void startSDK(String apiKey) {
        setAPIKey(apiKey);
        if(AppUtils.isNotReleaseBuild(application)){
            LeapCreatorRouterCache.init(application, getMainThread(), this);
            return;
        }
        startSDKExperience();
    }

    private void startSDKExperience() {
        // A null room id is passed here, while resume passes a known room id to the same start
        // call.
        masterManager.start(null);
    }

    public void resume(String roomId) {
        masterManager.start(roomId);
    }
}
