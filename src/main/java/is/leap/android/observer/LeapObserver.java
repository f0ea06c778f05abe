/*
 * Exposes a static entry point that holds one LeapObserverInternal and passes each call on to it.
 * init must run first: until then setApiKey, sendEvent, saveDeviceDimensions and setLoggerConfig
 * return without doing anything. Once the instance exists, later init calls and their arguments
 * are ignored.
 */
package is.leap.android.observer;

import android.app.Application;

import java.util.Map;

import org.json.JSONObject;

public class LeapObserver {

    private static LeapObserverInternal leapObserverInternal;

    public static void init(Application app,
                            String leapId,
                            String sessionId,
                            Map<String, Object> deviceInfoMap,
                            String sdkVersionName,
                            int sdkVersionCode,
                            String apiKey) {

        // Only a call made while the field is still null creates the instance; after that, a new
        // API key has to go through setApiKey.
        if (leapObserverInternal == null)
            leapObserverInternal = new LeapObserverInternal(app, leapId, sessionId, deviceInfoMap, sdkVersionName, sdkVersionCode,
                    apiKey);

    }

    public static void setApiKey(String apiKey) {

        if (leapObserverInternal == null)
            return;
        leapObserverInternal.setApiKey(apiKey);

    }


    public static void sendEvent(Map<String, Object> event, boolean shouldForceSendLog) {

        if (leapObserverInternal == null)
            return;
        leapObserverInternal.sendEvent(event, shouldForceSendLog);

    }

    public static void saveDeviceDimensions(int deviceWidth, int deviceHeight) {

        if (leapObserverInternal == null)
            return;
        leapObserverInternal.saveDeviceDimensions(deviceWidth, deviceHeight);

    }

    public static void setLoggerConfig(JSONObject loggerConfig) {

        if (leapObserverInternal == null)
            return;
        leapObserverInternal.setLoggerConfig(loggerConfig);

    }

}
