package `is`.leap.android.creator.ui.debug.home.activity

import `is`.leap.android.creator.analytics.LeapCreatorObserverGateway
import `is`.leap.android.creator.networking.ApiState

import java.util.Date

import org.json.JSONObject

/**
 * Handles the result of the API call to upload logs.
 *
 * @param startTimeLong The time when the API call started.
 * @param activity The reference to the DebugToolsActivity.
 */
internal class UploadLogResultHandler(
    private val startTimeLong: Long,
    private val activity: DebugToolsActivity
) : (ApiState) -> Unit {

    override fun invoke(state: ApiState) {
        val endTimeLong = Date().time
        // Elapsed milliseconds, e.g. start 1000 and end 3500 give 2500, narrowed to Int.
        val timeTaken = (endTimeLong - startTimeLong).toInt()
        // States other than Success and Error send no event and reach no activity callback.
        if (state is ApiState.Success) {
            val res = JSONObject(state.data)
            val fileId = res.optString("fileId")
            // On success the activity is told before the event is sent; on error the order is
            // reversed.
            activity.onLogUploadSuccess(fileId)
            LeapCreatorObserverGateway.sendEvent(UploadLogCompletedEvent(fileId, timeTaken))
        } else if (state is ApiState.Error) {
            LeapCreatorObserverGateway.sendEvent(UploadLogFailedEvent(timeTaken))
            activity.onLogUploadFailure(state)
        }
    }
}
