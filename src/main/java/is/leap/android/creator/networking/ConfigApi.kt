/*
 * Fetches the creator config authenticated by the API key and leap ID, and reports network events
 * around the call. A started event goes out before the request. A completed event with the status
 * code and elapsed milliseconds goes out once a response arrives; if the request throws, no
 * completed event is sent. The callback receives parsed JSON, an error with the response
 * description and code, or an exception message. ApiState here comes from the model.state package,
 * not the networking one.
 */
package `is`.leap.android.creator.networking

import `is`.leap.android.creator.analytics.LeapCreatorObserverGateway
import `is`.leap.android.creator.model.state.ApiState
import `is`.leap.android.creator.utils.AppUtils
import java.io.IOException
import java.util.Date
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

internal class ConfigApi(private val okhttpManager : OkhttpManager) {
    private fun getResponse(leapUID: String, apiKey: String): Response {
        return okhttpManager.execute(getRequest(leapUID, apiKey))
    }
   /**
    * No body or method is set, so OkHttp sends a GET.
    */
   private fun getRequest(leapUID: String, apiKey: String): Request {
        return Request.Builder()
            .url(ApiUtils.getUrl() + "alfred/api/v1/apps/creator")
            .addHeader("x-auth-id", apiKey)
            .addHeader("x-leap-id", leapUID)
            .build()
    }
    fun makeConfigApiCall(leapUID: String, apiKey: String, callback: (ApiState) -> Unit) {
        val startTime = Date()
        val startTimeLong = startTime.time

        // An anonymous HashMap subclass fills the event in its init block; each key's prefix names
        // the type of its value.
        LeapCreatorObserverGateway.sendEvent(object : HashMap<String, Any>() {
            init {
                put("string.category", "network")
                put("string.event_name", "on_config_download_started")
                put("string.sdk_name", "leap_creator_sdk")
                put("string.url", ApiUtils.getUrl() + "alfred/api/v1/apps/creator")
                put("string.created_at", AppUtils.getTimestampInMilliseconds(startTime))
                put("long.timestamp", System.currentTimeMillis())
            }
        })

        try {
            val response = getResponse(leapUID, apiKey)

            val endTime = Date()
            val endTimeLong = endTime.time
            // Elapsed milliseconds as an Int; for example, a start of 1000 and an end of 1350 give
            // 350.
            val timeTaken = (endTimeLong - startTimeLong).toInt()

            LeapCreatorObserverGateway.sendEvent(object : HashMap<String, Any>() {
                init {
                    put("string.category", "network")
                    put("string.event_name", "on_config_download_completed")
                    put("string.sdk_name", "leap_creator_sdk")
                    put("int.status_code", response.code)
                    put("int.time_taken", timeTaken)
                    put("string.response_message", response.message.toString())
                    put("string.created_at", AppUtils.getTimestampInMilliseconds(Date()))
                    put("long.timestamp", System.currentTimeMillis())
                }
            })

            // Taken before any close, this is the Response's description (protocol, code, message,
            // URL), not its body.
            val responseStr = response.toString()
            if (response.isSuccessful) {
                val responseBody = response.body
                // A successful response without a body produces no callback at all.
                if (responseBody != null) {
                    // Malformed JSON throws JSONException, which is not an IOException, so the
                    // second catch reports it.
                    val jsonResponse = JSONObject(responseBody.string())
                    callback(ApiState.Success(jsonResponse))
                }
            } else {
                response.close()
                callback(ApiState.Error(responseStr, response.code))
            }
        } catch (e: IOException) {
            val msg = "fetchConfig(): IOException: ${e.message}"
            callback(ApiState.Exception(msg))

        } catch (e: Exception) {
            val msg = "fetchConfig(): Exception: ${e.message}"
            callback(ApiState.Exception(msg))
        }

    }
}
