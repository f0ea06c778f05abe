/*
 * Holds the HTTP status and content-type constants and chooses the base URL for API requests.
 */
package is.leap.android.creator.networking;

import is.leap.android.creator.LeapCreatorLogger;
import is.leap.android.creator.LeapCreatorRouterCache;

/**
 * BaseDownloadManager class.
 * <n>
 * BaseDownloadManager provides the shared constants and the base URL of the Alfred API.
 */
public abstract class BaseDownloadManager {


    public static final int CODE_200 = 200;
    public static final int CODE_400 = 400;
    public static final int CODE_404 = 404;
    public static final int CODE_500 = 500;
    public static final String INTERNET_SPEED_CHECK_API = "alfred/api/v1/device/speedCheck";
    public static final String APPLICATION_JSON = "application/json";

    public static String getUrl() {
        String baseUrl;
        // Both router flags must be true. If either is false, the fixed default is returned even
        // when a cached alfredBaseUrl exists.
        if (LeapCreatorRouterCache.isEnabled
                && LeapCreatorRouterCache.isAlfredBaseURLEnabled) {
            baseUrl = LeapCreatorRouterCache.alfredBaseUrl;
            LeapCreatorLogger.d("Leap - Creator Permission : Router Active : BaseUrl: " + baseUrl);
        } else {
            baseUrl = "https://api.service.example/";
        }

        return baseUrl;
    }
}
