/*
 * Analytics payload for a finished fetchConfigForUserId request. It carries the status code, time
 * taken and response message from the callable's response, under type-prefixed keys, with creation
 * and epoch timestamps.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.util.AppUtils;

import java.util.Date;
import java.util.HashMap;

public class UserIdConfigCompletedEvent extends HashMap<String, Object> {

    public final UserIdConfigCallable callable;

    public UserIdConfigCompletedEvent(UserIdConfigCallable callable) {
        this.callable = callable;
        put("string.category", "network");
        put("string.event_name", "on_config_download_completed");
        put("string.sdk_name", "leap_sdk");
        put("int.status_code", callable.response.status);
        put("int.time_taken", callable.response.timeTaken);
        put("string.response_message", callable.response.message);
        put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
        put("long.timestamp", System.currentTimeMillis());
    }
}
