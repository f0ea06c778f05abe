/*
 * Sends device discovery beacons to a server and reports each returned status through a listener.
 * Calls start out on a lazily made handler thread: start posts the first beacon; when it succeeds,
 * one follow-up discovery beacon is posted through a single reusable runnable whose response
 * status goes to onBeaconSuccess. An IOException on either request marks beaconing paused and
 * calls onBeaconFailure; resumeBeacon later clears that flag and retries the first beacon only if
 * it never succeeded. stop clears the first-beacon flag and cancels the pending runnable, so a
 * later start or resume begins with the first beacon again.
 */
package `is`.leap.android.creator.managers

import android.os.Build
import android.os.Handler
import android.os.HandlerThread

import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.LeapCreatorLogger
import `is`.leap.android.creator.R
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.networking.ApiUtils
import `is`.leap.android.creator.networking.OkhttpManager
import `is`.leap.android.creator.utils.AppUtils

import java.io.IOException
import java.net.HttpURLConnection

import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Manages beacon communication with the server
 * Sends discovery beacon requests and reports the returned status
 */
class BeaconManager internal constructor(
    private val beaconResponseListener: BeaconResponseListener,
    private val okhttpManager: OkhttpManager
) {

    private val handlerThread: HandlerThread by lazy {
        AppUtils.getHandlerThread(TAG)
    }

    /**
     * The handler runs work on handlerThread, so the network calls below run on that thread and
     * not on the caller's.
     */
    private val handler: Handler by lazy {
        AppUtils.getHandler(handlerThread)
    }

    private var runnable: Runnable? = null
    private var leapUID: String? = null
    /**
     * Set only after a successful first beacon and cleared by stop; resumeBeacon reads it to
     * decide whether to retry the first beacon.
     */
    private var isFirstBeaconSent = false
    private var isBeaconPaused = false

    /**
     * Set runnable for discovery beacon handler
     */
    private fun setDiscoveryRunnable() {
        // The same instance is kept until removeBeaconHandler nulls it, because
        // handler.removeCallbacks only cancels the exact Runnable object that was posted.
        if (runnable != null) {
            return
        }
        runnable = Runnable { sendDiscoveryBeacon() }
    }

    /**
     * Send first discovery beacon
     */
    private fun sendFirstDiscoveryBeacon() {
        LeapCreatorLogger.debugBeacon("sendFirstDiscoveryBeacon(): called")

        // The payload is rebuilt on each send, so it picks up the current leapUID, API key and
        // screen size.
        val requestBody = ApiUtils.getRequestBody(getBeaconPayload())
        val apiKey = LeapCreatorInternal.getAPIKey()

        val okRequest = ApiUtils.getRequest(
            requestBody,
            "alfred/api/v1/device/beacon",
            apiKey
        )

        try {
            val response = okhttpManager.execute(okRequest)

            // Only a 2xx reply starts the follow-up beacon; any other code shows a toast and
            // leaves isFirstBeaconSent false, so a later resumeBeacon can retry.
            if (response.isSuccessful) {
                handleFirstDiscoveryBeaconSuccess()
            } else {
                handleBeaconFailure(response)
            }
            response.close()
        } catch (e: IOException) {
            setBeaconPaused(true)
            beaconResponseListener.onBeaconFailure()

            val message = "sendFirstDiscoveryBeacon(): IOException: ${e.message}"
            LeapCreatorLogger.debugBeacon(message)
            LeapCreatorInternal.getInstance().sendErrorMsgToApi(message)
        }
    }

    /**
     * Handle success of first discovery beacon
     */
    private fun handleFirstDiscoveryBeaconSuccess() {
        isFirstBeaconSent = true
        setBeaconPaused(false)
        sendNextDiscoveryBeacons()
    }

    /**
     * Handle beacon failure
     */
    private fun handleBeaconFailure(response: Response) {
        val httpStatusCode = response.code

        // A 401 is shown as an incorrect API key and is not reported; any other failing code shows
        // a generic message and also sends the response to the error API.
        if (httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) { //401
            LeapCreatorInternal.getInstance().showToastMessage(
                LeapCreatorInternal.getStringFromRes(
                    R.string.wfx_incorrect_api_msg
                )
            )
        } else {
            LeapCreatorInternal.getInstance().showToastMessage(
                LeapCreatorInternal.getStringFromRes(
                    R.string.wfx_something_went_wrong_message
                )
            )
            LeapCreatorInternal.getInstance().sendErrorMsgToApi("handleBeaconFailure(): Response: $response")
        }
    }

    /**
     * Post the discovery beacon runnable to the handler
     */
    private fun sendNextDiscoveryBeacons() {
        // If the handler thread is no longer alive, nothing is posted and no further beacon is
        // sent.
        if (!handlerThread.isAlive) return

        setDiscoveryRunnable()

        runnable?.let {
            // Posting the stored runnable rather than a new lambda lets removeBeaconHandler cancel
            // it later.
            handler.post(runnable!!)
        }
    }

    /**
     * Send Discovery Beacons to inform the server
     */
    private fun sendDiscoveryBeacon() {
        LeapCreatorLogger.debugBeacon("sendDiscoveryBeacon(): called")

        val requestBody = ApiUtils.getRequestBody(getBeaconPayload())
        val apiKey = LeapCreatorInternal.getAPIKey()

        val okRequest = ApiUtils.getRequest(
            requestBody,
            "alfred/api/v1/device/beacon",
            apiKey
        )

        try {
            val response: Response = okhttpManager.execute(okRequest)

            // The inner catch handles parse errors from handleBeaconSuccess, such as a body that
            // is not JSON or has no "status"; these are reported but do not pause beaconing,
            // unlike an IOException.
            try {
                if (response.isSuccessful) {
                    handleBeaconSuccess(response)
                } else {
                    handleBeaconFailure(response)
                    // Only the failure branch closes here; on success the body is read with
                    // string(), which closes it.
                    response.close()
                }
            } catch (e: JSONException) {
                val message = "sendDiscoveryBeacon(): JSONException: ${e.message}"
                LeapCreatorLogger.debugBeacon(message)
                LeapCreatorInternal.getInstance().sendErrorMsgToApi(message)
            }

        } catch (e: IOException) {
            setBeaconPaused(true)
            beaconResponseListener.onBeaconFailure()
            LeapCreatorInternal.getInstance()
                .sendErrorMsgToApi("sendDiscoveryBeacon(): IOException: ${e.message}")
        }
    }

    /**
     * Handle success of beacon
     */
    private fun handleBeaconSuccess(response: Response) {
        val responseBody = response.body
        if (responseBody != null) {
            // OkHttp's string() reads the whole body and closes it, so the body can be read only
            // once.
            val bodyStr = responseBody.string()
            val res = JSONObject(bodyStr)
            // getString throws JSONException when "status" is missing; the listener is then not
            // called and sendDiscoveryBeacon reports the error.
            val status = res.getString("status")
            beaconResponseListener.onBeaconSuccess(status)
        } else {
            LeapCreatorInternal.getInstance()
                .sendErrorMsgToApi("BeaconManager : handleSuccess(): ResponseBody is null")
        }
    }

    /**
     * Get JSON object for Beacon
     */
    private fun getBeaconPayload(): JSONObject {
        val json = JSONObject()

        try {
            // In org.json, putting a null value removes the key, so "id" is left out until
            // setLeapUID is given a non-null value.
            json.put("id", leapUID)
            json.put("name", Build.PRODUCT)
            json.put("type", "ANDROID")
            json.put("appApiKey", LeapCreatorInternal.getAPIKey())
            json.put("model", Build.MODEL)
            json.put("osVersion", Build.VERSION.SDK_INT.toString())
            json.put(
                "deviceType",
                AppUtils.getDeviceType(LeapCreatorInternal.getCurrentActivity())
            )
            json.put("height", AppUtils.getScreenHeight())
            json.put("width", AppUtils.getScreenWidth())
            json.put("appVersionCode", LeapCreatorCache.appVersionCode)
            json.put("appVersionName", LeapCreatorCache.appVersionName)
            json.put("authToolVersionCode", 228)
            json.put("authToolVersionName", "2.2.4")
            json.put("status", "AVAILABLE")
        } catch (e: JSONException) {
            val msg = "getBeaconPayload(): JSONException: ${e.message}"
            LeapCreatorLogger.debugBeacon(msg)
            LeapCreatorInternal.getInstance().sendErrorMsgToApi(msg)
        }

        return json
    }

    /**
     * Remove the discovery beacon callback from the handler
     */
    private fun removeBeaconHandler() {
        // Cancels the follow-up beacon if it is still queued; a beacon already running is not
        // interrupted.
        runnable?.let {
            handler.removeCallbacks(runnable!!)
        }

        // Nulling the runnable makes the next setDiscoveryRunnable build a fresh one.
        runnable = null
    }

    /**
     * Set Leap UID to be sent with all beacon requests
     */
    fun setLeapUID(uid: String?) {
        leapUID = uid
    }

    /**
     * Start sending beacon requests
     */
    fun start() {
        LeapCreatorLogger.debugBeacon("start(): Sending Beacon Requests")

        // A first-beacon lambda is posted rather than the stored runnable; the runnable is used
        // only for the follow-up beacon.
        setDiscoveryRunnable()
        // The first beacon runs on the handler thread, so start may be called from the main thread.
        handler.post { sendFirstDiscoveryBeacon() }
    }

    /**
     * Stop beaconing
     */
    fun stop() {
        LeapCreatorLogger.debugBeacon("stop()")

        // Resetting the flag makes the next start or resumeBeacon send the first beacon again.
        isFirstBeaconSent = false

        // Remove discovery beacon
        removeBeaconHandler()
    }

    /**
     * Resume the beaconing
     */
    fun resumeBeacon() {
        LeapCreatorLogger.debugBeacon("resumeBeacon()")
        // resumeBeacon does nothing unless beaconing was paused, for example by an IOException or
        // by a call to setBeaconPaused(true).
        if (!isBeaconPaused) return

        handler.post {
            // The flag is cleared on the handler thread, in order with any beacon work already
            // queued there.
            setBeaconPaused(false)

            // Only send the first beacon if it has not been sent yet
            if (isFirstBeaconSent) return@post
            sendFirstDiscoveryBeacon()
        }
    }

    /**
     * Determine if Beaconing is in a paused state
     */
    fun setBeaconPaused(beaconPaused: Boolean) {
        LeapCreatorLogger.debugBeacon("setBeaconPaused(): $beaconPaused")
        // This flag is read by resumeBeacon; it is written both from the handler thread and from
        // public callers.
        isBeaconPaused = beaconPaused
    }

    /**
     * Interface for callback on beacon responses
     */
    interface BeaconResponseListener {
        fun onBeaconSuccess(status: String?)
        fun onBeaconFailure()
    }

    companion object {
        /**
         * Used as the name of the handler thread.
         */
        private val TAG = BeaconManager::class.java.canonicalName
    }
}
