/*
 * Sends error events as JSON to the exception endpoint. Each send is posted to a background
 * handler obtained from AppUtils, so callers return without waiting on the network.
 */
package `is`.leap.android.creator.networking

import android.os.Handler
import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.LeapCreatorLogger
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.utils.AppUtils
import okhttp3.Request
import org.json.JSONObject

class WfxErrorApi(private val okhttpManager: OkhttpManager) {

    private val handler: Handler

    companion object {}

    init {
        val handlerThread = AppUtils.getHandlerThread("wfx_error_bg_thread")
        handler = AppUtils.getHandler(handlerThread)
    }


    /**
     * Any exception, such as a null leapUID hitting !! or a network failure, is logged at debug
     * level and the event is dropped with no retry.
     */
    private fun sendToApi(jsonObject: JSONObject) {
        try {
            val request = Request.Builder()
                .post(ApiUtils.getRequestBody(jsonObject))
                .url(ApiUtils.getUrl() + "odin/api/v1/exception")
                .addHeader("x-jiny-client-id", LeapCreatorInternal.getAPIKey())
                .addHeader("x-leap-id", LeapCreatorCache.leapUID!!)
                .build()

            // The response is closed at once without checking its status, so a non-2xx reply is
            // treated the same as success.
            okhttpManager.execute(request).close()

        } catch (e: Exception) {
            LeapCreatorLogger.debugInit("WfxErrorApi: Exception: " + e.message)
        }
    }

    fun sendEvent(jsonObject: JSONObject) {
        // The JSONObject is sent as it stands when the handler runs, not when sendEvent is called.
        handler.post { sendToApi(jsonObject) }
    }

}
