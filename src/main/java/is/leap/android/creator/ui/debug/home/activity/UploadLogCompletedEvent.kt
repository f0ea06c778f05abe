/*
 * Fills a map with the success event for a log upload, carrying the file id and time taken; each
 * key's prefix names its value type.
 */
package `is`.leap.android.creator.ui.debug.home.activity

import `is`.leap.android.creator.utils.AppUtils

import java.util.Date
import java.util.HashMap

/**
 * An analytics event recorded when log file upload is successfully complete.
 */
class UploadLogCompletedEvent(fileId: String, timeTaken: Int) : HashMap<String, Any>() {
    init {
        this["string.category"] = "network"
        this["string.event_name"] = "on_log_file_upload_completed"
        this["string.sdk_name"] = "leap_creator_sdk"
        this["string.status"] = "success"
        this["string.file_id"] = fileId
        this["int.time_taken"] = timeTaken
        // Two separate clock reads fill created_at and timestamp.
        this["string.created_at"] = AppUtils.getTimestampInMilliseconds(Date())
        this["long.timestamp"] = System.currentTimeMillis()
    }
}
