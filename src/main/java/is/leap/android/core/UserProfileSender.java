/*
 * Sends user profile JSON to the server as a PUT request, queued on the save-profile queue, and
 * logs the outcome through both Logger and LogManager.
 */
package is.leap.android.core;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.networking.QueueExecutor;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.networking.http.RequestDispatcher;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

public class UserProfileSender extends ApiHelper {
    public void sendUserProfile(JSONObject profileData) {
        Http.Request req = buildProfileRequest(profileData, new Http.HttpCb() {
            @Override
            public void onResponse(Http.Request request, Http.Response response) {
                // Only status 200 counts as success; any other status, such as 201 or 404, is
                // logged as a failure along with its code.
                String msg = response.status == HttpURLConnection.HTTP_OK ?
                        "User profile data successfully sent" :
                        "User profile data sending failed with code : " + response.status;

                Logger.logAnalyticsDebug(msg);
                LogManager.logUserProfile(msg);
            }

            @Override
            public void onFailure(Http.Request request, Http.Response response, Exception error) {
                // Only the exception's message is logged; the response is not read.
                String msg = "User profile data sending failed: " + error.getMessage();
                Logger.logAnalyticsDebug(msg);
                LogManager.logUserProfile(msg);
            }
        });

        // Queued under the "SAVE_PROFILE" tag on the save-profile queue executor at the shared
        // priority, rather than sent directly.
        new RequestDispatcher()
                .setRequest(req)
                .sendInQueue(QueueExecutor.getSaveProfileQueueExecutorInstance(),
                        "SAVE_PROFILE",
                        QueueExecutor.getPriority());
    }

    public final Http.Request buildProfileRequest(JSONObject profileData, Http.HttpCb listener) {
        // The URL and the headers are both built from the API key at call time; the headers also
        // carry the app's versionName from the cached device info.
        return new Http.Request("PUT")
                .url(getProfileUrl(LeapCoreInternal.getInstance().getApiKey()))
                .addLogsInDb(true)
                .body(profileData)
                .setHttpCb(listener)
                .header(getProfileHeaders());
    }

    public final Map<String, String> getProfileHeaders() {
        return buildHeadersWithAppVersion(LeapCoreInternal.getInstance().getApiKey(),
                LeapCoreCache.deviceInfo.versionName);
    }
}
