/*
 * Fetches a preview configuration over HTTP and hands the outcome to a PreviewConfigResponse
 * callback. fetchPreviewConfig builds a GET request that carries the key, app version and preview
 * id as headers, then passes it to executeApiRequest. executeApiRequest sends a started event to
 * the observer gateway before the call. Once a response arrives it sends a completed event with
 * status and elapsed time. A 2xx status, another status, or an IOException then decides which
 * callback runs.
 */
package `is`.leap.android.creator.ui.preview.repository

import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.LeapCreatorLogger
import `is`.leap.android.creator.analytics.LeapCreatorObserverGateway
import `is`.leap.android.creator.networking.ApiUtils
import `is`.leap.android.creator.networking.OkhttpManager
import `is`.leap.android.creator.utils.AppUtils
import java.io.IOException
import java.util.Date
import okhttp3.Request

/**
 * Results go to previewConfigResponse; a transport failure also goes to the logger and error API.
 */
class PreviewConfigRepositoryImpl(
    private val previewConfigResponse: PreviewConfigResponse
) : PreviewConfigRepository {
    /**
     * Created on the first request and reused for every later request on this instance.
     */
    private val okhttpManager by lazy { OkhttpManager() }

    private fun executeApiRequest(request: Request) {
        // The start time in milliseconds is kept so the completed event can report elapsed time,
        // e.g. a start of 1000 and an end of 1350 give time_taken 350.
        val startTime = Date()
        val startTimeLong = startTime.time
        // Each key carries a type prefix such as string. or long. before the field name, and the
        // preview id is read back from the header that fetchPreviewConfig sets.
        LeapCreatorObserverGateway.sendEvent(object : HashMap<String, Any?>() {
            init {
                put("string.category", "network")
                put(
                    "string.event_name", "on_preview_config_download_started"
                )
                put("string.sdk_name", "leap_creator_sdk")
                put("string.url", request.url.toString())
                put(
                    "string.preview_id",
                    request.header("x-preview-id")
                )
                put(
                    "string.created_at",
                    AppUtils.getTimestampInMilliseconds(startTime)
                )
                put("long.timestamp", System.currentTimeMillis())
            }
        })

        try {
            // Only an IOException is caught below, so if this throws, the completed event is not
            // sent and onConfigSuccess and onConfigFailure are skipped.
            val response = okhttpManager.execute(request)
            val body = response.body
            val endTimeLong = Date().time
            val timeTaken = endTimeLong - startTimeLong
            LeapCreatorObserverGateway.sendEvent(object : HashMap<String, Any?>() {
                init {
                    put("string.category", "network")
                    put(
                        "string.event_name",
                        "on_preview_config_download_completed"
                    )
                    put("string.sdk_name", "leap_creator_sdk")
                    put("int.time_taken", timeTaken)
                    put("int.status_code", response.code)
                    put("string.response_message", response.message.toString())
                    put(
                        "string.created_at",
                        AppUtils.getTimestampInMilliseconds(Date())
                    )
                    put("long.timestamp", System.currentTimeMillis())
                }
            })
            // isSuccessful means a code from 200 to 299, and string() reads and closes the body; a
            // successful response with a null body reaches no callback.
            if (response.isSuccessful) {
                body?.string()?.let {
                    previewConfigResponse.onConfigSuccess(it)
                }
            } else {
                // The response is closed only after onConfigFailure returns, so the callback must
                // read anything it needs from it during that call.
                previewConfigResponse.onConfigFailure(response.code, response)
                response.close()
            }
        } catch (e: IOException) {
            val message = "PreviewConfig: executeApiRequest(): IOException: ${e.message}"
            LeapCreatorLogger.debugConfig(message)
            LeapCreatorInternal.getInstance().sendErrorMsgToApi(message)
            previewConfigResponse.onConfigException(message)
        }
    }

    /**
     * The URL is the base from ApiUtils plus the preview path, and the three headers identify the
     * key, app version and preview.
     */
    override fun fetchPreviewConfig(apiKey: String, appVersionName: String, previewId: String) {
        val request = Request.Builder()
            .url(ApiUtils.getUrl() + "alfred/api/v1/device/preview")
            .addHeader("x-auth-id", apiKey)
            .addHeader("x-app-version-name", appVersionName)
            .addHeader("x-preview-id", previewId)
            .get()
            .build()
        executeApiRequest(request)
    }
}
