/*
 * Fills a map with the failure event for a log upload. It shares the completed event's name, and
 * the two outcomes are told apart by the status "failed".
 */
package `is`.leap.android.creator.ui.debug.home.activity

import `is`.leap.android.creator.utils.AppUtils

import java.util.Date
import java.util.HashMap

/**
 * An analytics event recorded when log file upload is unsuccessfully complete.
 */
class UploadLogFailedEvent(timeTaken: Int) : HashMap<String, Any>() {
    init {
        this["string.category"] = "network"
        this["string.event_name"] = "on_log_file_upload_completed"
        this["string.sdk_name"] = "leap_creator_sdk"
        this["string.status"] = "failed"
        // Time taken is in milliseconds, as UploadLogResultHandler computes it.
        this["int.time_taken"] = timeTaken
        this["string.created_at"] = AppUtils.getTimestampInMilliseconds(Date())
        this["long.timestamp"] = System.currentTimeMillis()
    }
}
