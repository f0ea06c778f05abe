package is.leap.android.creator;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import is.leap.android.creator.data.LeapCoreData;
import is.leap.android.creator.data.LeapCreatorCache;
import is.leap.android.creator.data.LeapCreatorSharedPref;
import is.leap.android.creator.managers.ApiKeyManager;
import is.leap.android.creator.managers.CreatorManager;
import is.leap.android.creator.managers.LeapUIDManager;
import is.leap.android.creator.networking.OkhttpManager;
import is.leap.android.creator.networking.WfxErrorApi;
import is.leap.android.creator.networking.connectivity.NetworkConnectivityProvider;
import is.leap.android.creator.networking.connectivity.base.NetworkConnectivity;
import is.leap.android.creator.receiver.BroadcastActionReceiver;
import is.leap.android.creator.utils.AppUtils;
import is.leap.android.creator.utils.BroadcastUtils;

/**
 * Holds the app-scoped state of the creator. Each successful init makes this object the static
 * INSTANCE that the static accessors read.
 */
public class LeapCreatorInternal {

    // Static Instance
    private static LeapCreatorInternal INSTANCE = null;
    /**
     * Static and set only by startSDK. It decides whether start goes straight to the creator
     * experience or first hands the key to the AUI side.
     */
    private static boolean isCreatorStarted = false;

    // Immutable For APP (App Scoped)
    private LeapCoreData leapCoreData;
    private String clientPackageName;
    private Handler mainHandler;
    private Application application;

    private LeapCreatorActivityLifecycleCallbacks activityLC;

    private CreatorManager creatorManager;

    private ApiKeyManager apiKeyManager;

    /**
     * Initializes the creator SDK.
     *
     * @param application Application context
     */
    public LeapCreatorInternal(Application application) {
        if (!AppUtils.isLeapAUILibPresent()) {
            Toast.makeText(application, "LeapAUI not integrated. LeapCreator won't work", Toast.LENGTH_SHORT).show();
            // init is skipped here, so every field of this object stays null and INSTANCE is not
            // set by it.
            return;
        }
        init(application);
    }

    /**
     * The static accessors require a completed init. INSTANCE is null until then.
     */
    public static String getAPIKey() {
        return INSTANCE.apiKeyManager.getAPIKey();
    }

    public static LeapCreatorInternal getInstance() {
        return INSTANCE;
    }

    public static Activity getCurrentActivity() {
        return INSTANCE.activityLC.getCurrentActivity();
    }

    public static String getStringFromRes(int resId, Object... formatArgs) {
        return INSTANCE.getContext().getString(resId, formatArgs);
    }

    private void init(Application application) {

        // Assigned before the rest of setup, so the static accessors refer to this object from
        // here on.
        INSTANCE = this;

        this.application = application;
        // Must run before ApiKeyManager is built at the end of init, since that reads
        // LeapCreatorSharedPref.getInstance().
        LeapCreatorSharedPref.init(application);

        // Static Module
        leapCoreData = new LeapCoreData(application);
        LeapCreatorCache.setAppDetails(application);

        // Fields or References In Immutable For App
        clientPackageName = application.getPackageName();
        // Bound to the main looper, so anything posted runs on the UI thread whatever thread the
        // caller is on.
        mainHandler = new Handler(Looper.getMainLooper());

        // Network
        OkhttpManager okhttpManager = new OkhttpManager();
        LeapUIDManager leapUIDManager = new LeapUIDManager();
        NetworkConnectivity networkConnectivity = NetworkConnectivityProvider.getNetworkConnectivity(application);

        // One OkhttpManager is shared by the error API and CreatorManager.
        WfxErrorApi wfxErrorApi = new WfxErrorApi(okhttpManager);

        // Init Creator Module
        creatorManager = new CreatorManager(okhttpManager, leapUIDManager, networkConnectivity, wfxErrorApi);

        // Activity Lifecycle Callback
        activityLC = new LeapCreatorActivityLifecycleCallbacks(creatorManager);
        // Registered on the application, so it sees every activity; getCurrentActivity reads from
        // it.
        application.registerActivityLifecycleCallbacks(activityLC);

        // Init APIKeyRepository
        apiKeyManager = new ApiKeyManager(LeapCreatorSharedPref.getInstance());

        LeapCreatorLogger.debugInit("Leap Creator SDK Version : 2.2.4");
        LeapCreatorLogger.debugInit("Leap Creator SDK Build Type : release");
    }

    /**
     * Called from every start(), and each call registers a new receiver instance.
     */
    private void initialiseReceiver(Application application) {
        BroadcastActionReceiver controlReceiver = new BroadcastActionReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("is.leap.android.creator.receiver.NotificationActionReceiver");

        // RECEIVER_NOT_EXPORTED only exists from API 33, so older versions use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(controlReceiver, filter);
        } else {
            // From Tiramisu the exported flag has to be given explicitly; the actions are only sent from within the app
            application.registerReceiver(controlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    private void startSDKExperience() {
        creatorManager.start();
    }

    /**
     * Shows a toast message in the UI thread using Toast.
     *
     * @param msg The message to be shown in the toast. Nothing is shown if null.
     */
    public void showToastMessage(String msg) {
        if (getApp() == null || msg == null) return; // Toast can only be displayed after creator is initialised
        // Toast has to be shown from a looper thread, so it is posted to the main looper rather
        // than shown on the caller's thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            Toast.makeText(getApp(), msg, Toast.LENGTH_LONG).show();
        });
    }

    public void sendErrorMsgToApi(String errMsg) {
        creatorManager.sendErrorMsgToApi(errMsg);
    }

    public LeapCoreData getLeapCoreData() {
        return leapCoreData;
    }

    public String getClientPackageName() {
        return clientPackageName;
    }

    public Application getApp() {
        return application;
    }

    public Context getContext() {
        return application;
    }


    /* public methods calls */

    /**
     * Disable Leap Creator SDK.
     */
    public void disable() {
        LeapCreatorLogger.debugInit("disable(): called");
        LeapCreatorCache.isLeapCreatorEnabled = false;
        // Its UI comes down as on a pause, which is no longer forwarded; a later start shows it again.
        creatorManager.onActivityPause();
    }

    /**
     * Sets the API key for authentication with the Leap Creator SDK.
     *
     * @param apiKey - The API key to be used for SDK initialization.
     *              This should be a non-null and non-empty string.
     *
     * */
    public void setAPIKey(String apiKey){
        // Null or empty keys are ignored and the previously processed key stays in place.
        if (apiKey == null || apiKey.isEmpty()) return;
        apiKeyManager.processAndSetApiKey(apiKey);
    }



    /**
     * Starts the creator experience in the SDK with the provided API key.
     *
     * @param apiKey The API key used to initialize the SDK. This should be a non-null and non-empty string.
     */
    public void start(String apiKey) {
        LeapCreatorLogger.debugInit("start(): called");
        // The key is set before branching, so getAPIKey in the else branch returns the key passed
        // to this call.
        setAPIKey(apiKey);
        initialiseReceiver(application);

        // After startSDK has run, the experience restarts at once, with the enabled flag cleared
        // first. Otherwise the key goes to the AUI side by broadcast, and the experience begins
        // only when startSDK is called.
        if (isCreatorStarted) {
            disable();
            startSDKExperience();
        } else {
            BroadcastUtils.sendApiKeyFromCreatorToAui(getAPIKey());
        }

    }

    /**
     * Stores the session id and marks the creator started for the rest of the process, since the
     * flag is static.
     */
    public void startSDK(String sessionId) {
        LeapCreatorCache.sessionId = sessionId;
        isCreatorStarted = true;
        startSDKExperience();
    }

    /**
     * Updates the webview scale with the given value.
     *
     * <p>Does nothing if the creator has not been started yet or if the value is not
     * greater than zero.
     * </p>
     *
     * @param newScale The scaling factor to be applied to webview. It should be greater than zero. 
     *                 This value is used to scale the size of web view consistently with the device.
     */
    public void updateWebViewScale(float newScale) {

        // Scales sent before startSDK are dropped, not queued.
        if (!isCreatorStarted) return;

        if (newScale <= 0) {
            LeapCreatorLogger.debugInit("updateWebViewScale(): Please check scale value, it should not be less than or equal to 0.0f");
            return;
        }

        LeapCreatorLogger.debugInit("updateWebViewScale() called by client with scale value: " + newScale);

        LeapCreatorCache.setWebViewScale(newScale);
    }

    public void onPreviewConfigReceived(String projectName){
        creatorManager.onPreviewConfigReceived(projectName);
    }
}
