/*
 * Checks a list of validation endpoints by sending a request to each url at the same time, reports
 * each outcome by the endpoint's index, then calls onComplete once all are done. The dispatch runs
 * on a background HandlerThread, which then blocks on a CountDownLatch sized to the list. Every
 * branch counts the latch down exactly once: no url, failure, or response. Per-endpoint callbacks
 * run on OkHttp's threads, possibly out of order and at the same time. onComplete runs on the
 * handler thread.
 */
package `is`.leap.android.creator.networking

import android.os.Handler
import android.os.HandlerThread
import `is`.leap.android.creator.model.debug.ApiState
import `is`.leap.android.creator.model.debug.ValidationEndPoint
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ValidationApi {

    /**
     * Uses its own OkHttpClient rather than the OkhttpManager used by the other senders.
     */
    private val client = OkHttpClient()
    private val backgroundHandler: Handler

    init {
        val backgroundThread = HandlerThread("ApiManagerThread")
        backgroundThread.start()
        backgroundHandler = Handler(backgroundThread.looper)
    }

    /**
     * For example, code 404 with message "Not Found" gives "code=404, message=Not Found", and an
     * empty message gives just "code=404".
     */
    internal fun getResponseMsg(response: Response): String {
        val code = response.code
        val message = response.message
        val responseMsg: String
        responseMsg = if (message == null || message.isEmpty()) {
            "code=$code"
        } else {
            "code=$code, message=$message"
        }
        return responseMsg
    }

    interface ApiCallback {
        /**
         * position is the endpoint's index in the list passed to makeApiCalls, so callers can
         * match results back to entries.
         */
        fun onApiResponse(position: Int, responseMsg: String, apiState: ApiState)
        fun onComplete()
    }

    fun makeApiCalls(networkApiList: List<ValidationEndPoint>, apiCallback: ApiCallback) {
        backgroundHandler.post {

            // An empty list gives a count of zero, so await returns at once and onComplete is
            // called right away.
            val latch = CountDownLatch(networkApiList.size)

            for (i in networkApiList.indices) {
                val request: Request? =
                    networkApiList[i].url?.let { Request.Builder().url(it).build() }
                if (request == null) {
                    // Endpoints without a url make no call and must not hold up the latch
                    latch.countDown()
                    continue
                }
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        apiCallback.onApiResponse(i, e.toString(), ApiState.ERROR)
                        latch.countDown()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val responseMsg = getResponseMsg(response)
                            // Only 200–299 counts as SUCCESS. A reply such as 500 is still ERROR,
                            // carrying its code message.
                            if (response.isSuccessful) {
                                apiCallback.onApiResponse(i, responseMsg, ApiState.SUCCESS)
                            } else {
                                apiCallback.onApiResponse(i, responseMsg, ApiState.ERROR)
                            }
                        } catch (e: Exception) {
                            // Any exception while reading the response is reported as ERROR for
                            // this position rather than lost.
                            apiCallback.onApiResponse(i, e.toString(), ApiState.ERROR)
                        } finally {
                            // Closing and counting down in finally keeps the latch moving even if
                            // the callback itself throws.
                            response.close()
                            latch.countDown()
                        }
                    }
                })
            }

            try {
                // Blocks the handler thread, so a second batch posted to this instance waits until
                // the first has finished.
                latch.await()
                apiCallback.onComplete()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
