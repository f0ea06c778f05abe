/*
 * Analytics payload for a finished offline sync config download. The status, time taken and
 * message come from the response, under keys that carry their value type as a prefix. Being a
 * HashMap, it can serve directly as an event's property map.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.networking.http.Http;
import is.leap.android.core.util.AppUtils;

import java.util.Date;
import java.util.HashMap;

public class OfflineSyncCompletedEvent extends HashMap<String, Object> {

    public final Http.Response response;

    public OfflineSyncCompletedEvent(OfflineSyncHttpCb parent, Http.Response response) {
        this.response = response;
        put("string.category", "network");
        put("string.event_name", "on_config_download_completed");
        put("string.sdk_name", "leap_sdk");
        put("int.status_code", response.status);
        put("int.time_taken", response.timeTaken);
        put("string.response_message", response.message);
        put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
        put("long.timestamp", System.currentTimeMillis());
    }
}
