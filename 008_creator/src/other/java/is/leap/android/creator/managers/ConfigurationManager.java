/*
 * Downloads the creator configuration with one synchronous GET and copies its values into the
 * static LeapCreatorCache fields that other managers read, such as the beacon interval. The
 * request carries the API key and the given Leap ID, and goes to the router's base URL when the
 * router cache enables it. onConfigFetched follows a 200 reply whose values were all saved;
 * onConfigFailed follows an IOException, a non-200 status or a JSONException. With no client set,
 * it returns without calling either.
 */
package is.leap.android.creator.managers;

import is.leap.android.creator.LeapCreatorCache;
import is.leap.android.creator.LeapCreatorLogger;
import is.leap.android.creator.LeapCreatorRouterCache;
import is.leap.android.creator.listeners.RestClientInterface;
import is.leap.android.creator.utils.AppUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationManager implements RestClientInterface {
    /**
     * Used as permissionTimeOut, 15000, when the config's permission object has no
     * timeOutDuration.
     */
    public static final int PERMISSION_TIME_OUT_DEFAULT = 15 * 1000;
    private final ConfigurationListener configurationListener;
    private OkHttpClient configCallClient;

    public interface ConfigurationListener {
        void onConfigFetched();
        void onConfigFailed();
    }

    public ConfigurationManager(ConfigurationListener configurationListener) {
        this.configurationListener = configurationListener;
    }

    @Override
    public void setRESTClient(OkHttpClient client) {
        this.configCallClient = client;
    }

    public void fetchConfig(String leapUID) {
        if(configCallClient == null) return;
        Request request = new Request
                .Builder()
                .url(getUrl() + "alfred/api/v1/apps/creator")
                .addHeader("x-auth-id", AppUtils.getAPIKey())
                .addHeader("x-leap-id", leapUID)
                .build();
        // try-with-resources closes the response on every path, including after the body has been
        // read.
        try (Response configurationResponse = configCallClient.newCall(request).execute()) {
            LeapCreatorLogger.d("Leap Creator Configuration : Response : " + configurationResponse.toString());

            if (200 == configurationResponse.code()) {
                try {
                    LeapCreatorLogger.d("Leap Creator Configuration: ResponseCode :: 200 ");
                    String response = configurationResponse.body().string();

                    JSONObject res = new JSONObject(response);
                    // A malformed body or a missing required key throws here and reports
                    // onConfigFailed().
                    saveMetrics(res);
                    configurationListener.onConfigFetched();
                    LeapCreatorLogger.d("Leap Creator Configuration: onConfigFetched() ");

                } catch (JSONException ignore) {
                    configurationListener.onConfigFailed();
                }

            } else {
                LeapCreatorLogger.d("Leap Creator Configuration: Config couldnt be downloaded  ");
                configurationListener.onConfigFailed();
            }
        } catch (IOException ie) {
            configurationListener.onConfigFailed();
        }

    }

    private String getUrl() {
        // Both router flags must be true; otherwise the fixed default host is used.
        if(LeapCreatorRouterCache.isEnabled && LeapCreatorRouterCache.isAlfredBaseURLEnabled) {
            String baseUrl = LeapCreatorRouterCache.alfredBaseUrl;
            LeapCreatorLogger.d("Leap - Creator Config : Router Active : BaseUrl: " + baseUrl);
            return baseUrl;
        }
        return "https://config.service.example/";
    }

    /**
     * Writes the cache field by field, so a missing required key stops partway: e.g. a reply
     * without streaming has already updated viewAlphaIgnoreLimit, beaconInterval,
     * permissionTimeOut and the message before the JSONException reaches fetchConfig.
     */
    private void saveMetrics(JSONObject response) throws JSONException {
        JSONObject metrics = response.getJSONObject("data");
        // Optional keys fall back to defaults: 240 here, PERMISSION_TIME_OUT_DEFAULT for the
        // timeout, and an empty string for optString fields such as appName and the documentation
        // links.
        LeapCreatorCache.viewAlphaIgnoreLimit = metrics.optInt("viewAlphaIgnoreLimit", 240);

        JSONObject beaconObj = metrics.getJSONObject("beacon");
        // The interval arrives as a string and is parsed to an int, in the milliseconds that
        // BeaconManager passes to postDelayed.
        LeapCreatorCache.beaconInterval = Integer.parseInt(beaconObj.getString("interval"));

        JSONObject permissionObj =  metrics.getJSONObject("permission");
        LeapCreatorCache.permissionTimeOut = permissionObj.optInt("timeOutDuration", PERMISSION_TIME_OUT_DEFAULT);

        JSONObject messageObj = metrics.optJSONObject("message");
        // Without a message object the previous sessionTimeOutMessage stays in place.
        if(messageObj != null) LeapCreatorCache.sessionTimeOutMessage = messageObj.optString("sessionTimeOut");

        JSONObject streamObj = metrics.getJSONObject("streaming");
        LeapCreatorCache.streamFrameRate = streamObj.getInt("frameRate");
        LeapCreatorCache.streamQuality = streamObj.getInt("quality");
        LeapCreatorCache.shouldResize = streamObj.getBoolean("shouldResize");

        LeapCreatorCache.appName = metrics.optString("appName");

        JSONObject documentationObj = metrics.getJSONObject("documentation");
        LeapCreatorCache.previewDeviceDocLink = documentationObj.optString("previewDevice");
        LeapCreatorCache.connectSampleAppDocLink = documentationObj.optString("connectSampleApp");
        LeapCreatorCache.generateQrDocLink = documentationObj.optString("generateQrHelp");

    }
}
