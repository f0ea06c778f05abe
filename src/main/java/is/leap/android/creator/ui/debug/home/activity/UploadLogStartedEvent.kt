/*
 * Fills a map with the event sent when a log upload starts.
 */
package `is`.leap.android.creator.ui.debug.home.activity

import `is`.leap.android.creator.utils.AppUtils

import java.util.Date
import java.util.HashMap

/**
 * An analytics event recorded when log file upload is started.
 */
class UploadLogStartedEvent(startTime: Date) : HashMap<String, Any>() {
    init {
        this["string.category"] = "network"
        this["string.event_name"] = "on_log_file_upload_started"
        this["string.sdk_name"] = "leap_creator_sdk"
        // created_at comes from the given start time, while timestamp is read from the clock when
        // the event is built.
        this["string.created_at"] = AppUtils.getTimestampInMilliseconds(startTime)
        this["long.timestamp"] = System.currentTimeMillis()
    }
}
