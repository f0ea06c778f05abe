package `is`.leap.android.creator.ui.debug.home.activity

import `is`.leap.android.creator.utils.AppUtils

import java.util.Date
import java.util.HashMap

/**
 * An analytics event recorded when the okay button on the log toast is clicked.
 */
class ToastOkayClickedEvent : HashMap<String, Any>() {
    /**
     * Key prefixes give the value type; created_at and timestamp are both taken when the event is
     * constructed.
     */
    init {
        this["string.category"] = "action"
        this["string.event_name"] = "on_button_action_performed"
        this["string.sdk_name"] = "leap_creator_sdk"
        this["string.button_name"] = "enable_log_toast_okay_button"
        this["string.created_at"] = AppUtils.getTimestampInMilliseconds(Date())
        this["long.timestamp"] = System.currentTimeMillis()
    }
}
