package is.leap.android.creator;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import is.leap.android.creator.analytics.LeapCreatorObserverGateway;
import is.leap.android.creator.utils.AppUtils;

import java.util.Date;
import java.util.HashMap;

/**
 * Leap Creator SDK.
 *
 * <p>All public methods are the entry to Leap Creator SDK.
 *
 */
public final class LeapCreator {

    private static LeapCreatorInternal leapCreatorInternal;

    private static boolean hasCreatorStarted = false;

    /**
     * Starts the creator experience in the SDK.
     *
     * @param apiKey - The API key to be used for SDK initialization.
     *              This should be a non-null and non-empty string.
     */
    public static void start(String apiKey) {
        // Runs at most once per process. Once the flag is set, later calls return before any check
        // or event is sent.
        if (hasCreatorStarted) return;
        // init must have succeeded first. A missing or invalid key leaves the flag unset, so start
        // can be called again with a good key.
        if (isSDKNotInitialised() || isInvalidAPIKey(apiKey)) return;
        leapCreatorInternal.start(apiKey);
        LeapCreatorObserverGateway.sendEvent(new HashMap<String, Object>() {
            {
                put("string.category", "public_method");
                put("string.event_name", "on_sdk_started");
                put("string.sdk_name", "leap_creator_sdk");
                put("string.api_key", apiKey);
                put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
                put("long.timestamp", System.currentTimeMillis());
            }
        });
        // Set only after the internal start and the event send return, so an exception before this
        // point leaves start callable again.
        hasCreatorStarted = true;
    }

    /**
     * Initializes the {@link LeapCreator} SDK with the provided application context.
     *
     * @param application The application context required to initialize the SDK.
     */
    public static void init(Application application) {


        if (isInValidInit()) return;

        // Only the first init creates the internal instance. Later calls keep the existing one and
        // ignore the new application.
        if (isSDKNotInitialised()) {
            leapCreatorInternal = new LeapCreatorInternal(application);
        }
    }

    /**
     * Disables the SDK. Does nothing if the SDK has not been initialised.
     */
    public static void disable() {
        if (isSDKNotInitialised()) return;
        //noinspection ConstantConditions
        leapCreatorInternal.disable();
    }

    /**
     * Updates the WebViewScale by the provided value to sync it with the device's scale.
     *
     * @param webViewScale device pixel ratio
     */
    public static void updateWebViewScale(float webViewScale){
        if (isSDKNotInitialised())return;
        //noinspection ConstantConditions
        leapCreatorInternal.updateWebViewScale(webViewScale);
    }


    private static boolean isSDKNotInitialised() {
        return leapCreatorInternal == null;
    }

    private static boolean isInvalidAPIKey(String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            Log.d("Leap:Creator:", "INVALID API Key. " +
                    "API Key cannot be empty or null");
            if (leapCreatorInternal != null) { //Can't show Toast if Creator is not first initialised
                leapCreatorInternal.showToastMessage("Invalid API Key integrated. Please check!");
            }
            return true;
        }
        return false;
    }

    private static boolean isInValidInit() {

        // Below API 21 nothing is created, so every other public method returns early as not
        // initialised.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.d("Leap:Creator:", "Initialisation aborted. " +
                    "LeapCreator doesn't work on api below 21");
            return true;
        }

        return false;
    }

}
