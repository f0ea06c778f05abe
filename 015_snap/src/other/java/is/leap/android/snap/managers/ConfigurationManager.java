/*
 * Downloads remote settings with a blocking GET and copies them into static SdkConfig fields that
 * other managers read, such as the beacon interval and the consent dialog texts and timeout.
 * fetchConfig reports onConfigFailed for a non-200 status or an IOException, while a body that
 * fails JSON parsing still ends in onConfigFetched with whatever values were already set. Because
 * execute() blocks, callers must invoke fetchConfig off the main thread.
 */
package is.leap.android.snap.managers;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import is.leap.android.snap.LeapSnapSDKInternal;
import is.leap.android.snap.Logger;
import is.leap.android.snap.SdkConfig;

public class ConfigurationManager {

    private final ConfigurationListener listener;
    private final OkHttpClient httpClient;

    public interface ConfigurationListener {
        void onConfigFetched();

        void onConfigFailed();
    }

    public ConfigurationManager(ConfigurationListener listener, OkHttpClient httpClient) {
        this.listener = listener;
        this.httpClient = httpClient;
    }

    /**
     * Fields are assigned in order and getJSONObject/getString throw on a missing key, so a
     * partial response updates everything up to the first missing required key and leaves later
     * fields at their previous values. interval arrives as a string: "30000" becomes 30000 ms,
     * while a non-numeric value throws NumberFormatException, which neither catch in fetchConfig
     * handles.
     */
    private void applyConfig(JSONObject response) throws JSONException {
        JSONObject data = response.getJSONObject("data");

        JSONObject beacon = data.getJSONObject("beacon");
        SdkConfig.beaconIntervalMillis = Integer.parseInt(beacon.getString("interval"));

        JSONObject permission = data.getJSONObject("permission");
        SdkConfig.permissionTitle = permission.getString("dialogTitle");
        SdkConfig.permissionMessage = permission.getString("dialogDescription");
        SdkConfig.accentColor = permission.getString("positiveFeedbackBtnBackground");
        // Falls back to 15000 ms when timeOutDuration is absent or not numeric, unlike the
        // required fields around it.
        SdkConfig.permissionTimeoutMillis = permission.optInt("timeOutDuration", 15000);

        // The whole message block is optional; when absent, sessionTimeoutMessage keeps its
        // earlier value, and when present without sessionTimeOut it becomes an empty string.
        JSONObject msg = data.optJSONObject("message");
        if (msg != null) {
            SdkConfig.sessionTimeoutMessage = msg.optString("sessionTimeOut");
        }

        JSONObject streaming = data.getJSONObject("streaming");
        SdkConfig.reconnectDelay = streaming.getInt("frameRate");
        SdkConfig.reconnectAttempts = streaming.getInt("quality");
        SdkConfig.permissionGranted = streaming.getBoolean("shouldResize");
    }

    /**
     * gid travels as a request header, so this is normally called after the advertising ID has
     * been fetched.
     */
    public void fetchConfig(String gid) {
        String configUrl = "https://api.example/api/v1/apps/auth";
        Request request = new Request.Builder()
                .url(configUrl)
                .addHeader("x-auth-id", LeapSnapSDKInternal.apiKey)
                .addHeader("x-google-ad-id", gid)
                .build();

        try {
            Response response = httpClient.newCall(request).execute();

            Logger.log("Acme Configuration : Response : " + response.toString());

            // Response failed
            if (HttpURLConnection.HTTP_OK != response.code()) {
                Logger.log("Acme Configuration: Config couldnt be downloaded  ");
                // The body is not needed on failure, so the response is closed before the listener
                // is told.
                response.close();
                listener.onConfigFailed();
                return;
            }

            Logger.log("Acme Configuration: ResponseCode :: 200 ");

            try {
                // string() reads the whole body and closes it, so no separate close is needed on
                // this path.
                final String responseString = response.body().string();
                final JSONObject res = new JSONObject(responseString);

                applyConfig(res);
                listener.onConfigFetched();
                Logger.log("Acme Configuration: onConfigFetched() ");
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.log("Acme Configuration: JSONException ");
                // Go on with the config values already set
                listener.onConfigFetched();
            }
        } catch (IOException e) {
            listener.onConfigFailed();
        }
    }
}
