/*
 * Downloads the creator configuration with a blocking GET and copies its fields into static
 * AppConfig settings. The base URL switches to the router's URL only when the router is both
 * connected and listening. fetchConfig reports the outcome to the listener and calls
 * onConfigFetched only after applyConfig has finished, so the listener reads the new AppConfig
 * values.
 */
package is.leap.android.creator.managers;

import java.io.IOException;

import is.leap.android.creator.AppConfig;
import is.leap.android.creator.LeapLogger;
import is.leap.android.creator.LeapRouter;
import is.leap.android.creator.utils.AppUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the creator configuration, from the router's base URL when it is active.
 */
public class ConfigManager {
    private final OkHttpClient httpClient;
    private final ConfigListener listener;

    private String getBaseUrl() {

        String baseUrl = "https://api.mirror.example/";

        // Both router flags must be true; if either is false, the fixed public base URL is used.
        if (LeapRouter.routerConnected && LeapRouter.routerListening) {
            baseUrl = LeapRouter.routerUrl;
            LeapLogger.logMessage("Leap - Creator Config : Router Active : BaseUrl: "+baseUrl);
        }

        return baseUrl;
    }

    public interface ConfigListener {
        void onConfigFetched();
        void onConfigFailed();
    }

    public ConfigManager(ConfigListener configurationListener, OkHttpClient httpClient) {
        this.listener = configurationListener;
        this.httpClient = httpClient;
    }

    /**
     * Fetches the configuration for the given leap user id.
     */
    public void fetchConfig(String leapUID) {

        // Blocking call. A non-200 response, an IOException, or a 200 with a malformed body or a
        // missing required key calls onConfigFailed.
        Request request = new Request.Builder()
                .url(getBaseUrl() + "alfred/api/v1/apps/creator")
                .addHeader("x-auth-id", AppUtils.getApiKey())
                .addHeader("x-leap-id", leapUID)
                .build();

        try {
            Response res = httpClient.newCall(request).execute();
            LeapLogger.logMessage("Jiny Configuration : Response : " + res.toString());

            if (200 == res.code()) {
                try {

                    LeapLogger.logMessage("Jiny Configuration: ResponseCode :: "+200+" ");
                    JSONObject responseJson = new JSONObject(res.body().string());
                    // applyConfig can throw after it has written some fields, so a failed parse
                    // can leave AppConfig partly updated when onConfigFailed is reported.
                    applyConfig(responseJson);
                    listener.onConfigFetched();
                    LeapLogger.logMessage("Jiny Configuration: onConfigFetched() ");
                } catch (JSONException ignored) {
                    listener.onConfigFailed();
                }
            } else {
                LeapLogger.logMessage("Jiny Configuration: Config couldnt be downloaded  ");
                // Closed here because the body is not read on this path.
                res.close();
                listener.onConfigFailed();
            }

        } catch (IOException e) {
            listener.onConfigFailed();
        }
    }

    /**
     * Keys read with get methods are required and throw JSONException when absent, which
     * fetchConfig turns into onConfigFailed; keys read with opt methods fall back to defaults,
     * such as a permission timeout of 15000 ms.
     */
    private void applyConfig(JSONObject responseJson) throws JSONException {

        JSONObject data = responseJson.getJSONObject("data");
        JSONObject beacon = data.getJSONObject("beacon");
        // The interval arrives as a string; for example "5000" becomes 5000 ms between repeat
        // beacons.
        AppConfig.beaconIntervalMillis = Integer.parseInt(beacon.getString("interval"));

        JSONObject permission = data.getJSONObject("permission");
        AppConfig.permissionTitle = permission.getString("dialogTitle");
        AppConfig.permissionMessage = permission.getString("dialogDescription");
        AppConfig.accentColor = permission.getString("positiveFeedbackBtnBackground");
        AppConfig.permissionTimeoutMillis = permission.optInt("timeOutDuration", 15000);

        // The message block is optional, and without it sessionTimeoutMessage keeps its previous
        // value.
        JSONObject msg = data.optJSONObject("message");
        if (msg != null) {
            AppConfig.sessionTimeoutMessage = msg.optString("sessionTimeOut");
        }

        JSONObject streaming = data.getJSONObject("streaming");
        AppConfig.frameRate = streaming.getInt("frameRate");
        AppConfig.quality = streaming.getInt("quality");
        AppConfig.shouldResize = streaming.getBoolean("shouldResize");
        AppConfig.sdkVersion = data.optString("appName");

        JSONObject documentation = data.getJSONObject("documentation");
        AppConfig.previewDocUrl = documentation.optString("previewDevice");
    }
}
