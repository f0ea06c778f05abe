/*
 * Builds the POST request that uploads a list of log JSON objects, with the callback attached for
 * the result. The API key does double duty: it goes into the client id header, and when it
 * contains a colon it also picks a cluster-specific host instead of CORE_BASE_URL.
 */
package is.leap.android.observer.api;

import is.leap.android.observer.api.http.Http;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the log upload request: endpoint, JSON headers and body.
 */
public class ObserverApi {
    public static final String COLON = ":";
    private static final String OBSERVER_URL = "odin/api/v1/apps/logs";

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";
    private static final String X_CLIENT_ID = "x-jiny-client-id";
    private static final String X_LEAP_ID = "x-leap-id";
    private static final String X_CLIENT_LOG_VERSION = "x-client-log-version";

    /**
     * Public and not final, so other code can reassign it; it is read on each call, so a change
     * affects every later request.
     */
    public static String CORE_BASE_URL = "https://observer-api.example/";

    public static Http.Request getRequest(String apiKey, String leapId, List<JSONObject> jsonBody, Http.HttpCb httpCb) {
        Http.Request request = new Http.Request("POST");
        String urlForBuildType = getUrlForBuildType(apiKey);
        request.url(urlForBuildType);
        request.body(jsonBody);
        request.setHttpCb(httpCb);

        Map<String, String> header = getObserverHeader(apiKey, leapId);
        request.header(header);

        return request;
    }

    public static String getUrlForBuildType(String apiKey) {
        // For a key such as eu:abc, $prefix$ becomes eu. Keys without a colon, including null, use
        // CORE_BASE_URL. Both branches append OBSERVER_URL.
        if ("prod".equals("prod") && isApiKeyWithClusterPrefix(apiKey)) {
            String ENDPOINT_URL_API_DYNAMIC = "https://observer-api-$prefix$.example/";
            return ENDPOINT_URL_API_DYNAMIC.replace("$prefix$", getClusterPrefix(apiKey)) + OBSERVER_URL;
        } else {
            return CORE_BASE_URL + OBSERVER_URL;
        }
    }

    private static boolean isApiKeyWithClusterPrefix(String apiKey) {
        return apiKey != null && apiKey.contains(COLON);
    }

    /**
     * The prefix is the text before the first colon. Returns null for keys without one.
     */
    private static String getClusterPrefix(String apiKey) {
        if (isApiKeyWithClusterPrefix(apiKey)) {
            // A key that starts with a colon, such as :abc, gives an empty prefix.
            String[] parts = apiKey.split(COLON);
            return parts[0];
        }
        return null;
    }

    /**
     * The log version header is always "1".
     */
    public static Map<String, String> getObserverHeader(String apiKey, String leapUID) {
        // A new map is built on each call. A null apiKey or leapUID is stored as a null value.
        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE, APPLICATION_JSON);
        headers.put(X_CLIENT_ID, apiKey);
        headers.put(X_LEAP_ID, leapUID);
        headers.put(X_CLIENT_LOG_VERSION, "1");
        return headers;
    }
}
