/*
 * Sends a scanned QR secret to the server as a JSON POST and reports the result to a
 * QrSecretAuthResponse callback. authenticateQrSecret wraps the secret in a JSON body, adds the
 * key header only when a key is given, and passes the built request to executeApiRequest. Unlike
 * the preview repository, it sends no analytics events, and its OkhttpManager is passed in by the
 * caller.
 */
package `is`.leap.android.creator.ui.preview.repository

import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.LeapCreatorLogger
import `is`.leap.android.creator.networking.ApiUtils
import `is`.leap.android.creator.networking.OkhttpManager
import java.io.IOException
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

class QrSecretAuthRepositoryImpl(
    private val qrSecretAuthResponse: QrSecretAuthResponse,
    private val okhttpManager: OkhttpManager) : QrSecretAuthRepository {

    /**
     * Same rules as the preview call: 2xx with a body goes to onAuthSuccess and other codes to
     * onAuthFailure. An IOException goes to the logger, the error API and onAuthException.
     */
    private fun executeApiRequest(request: Request) {
        try {
            val response = okhttpManager.execute(request)
            val body = response.body
            if (response.isSuccessful) {
                // A 2xx response with a null body reaches no callback.
                body?.string()?.let {
                    qrSecretAuthResponse.onAuthSuccess(it)
                }
            } else {
                qrSecretAuthResponse.onAuthFailure(response.code, response)
                // Closed only after onAuthFailure returns, so the callback must read the response
                // during that call.
                response.close()
            }
        } catch (e: IOException) {
            val message = "executeApiRequest(): IOException: ${e.message}"
            LeapCreatorLogger.debugQrSecret(message)
            LeapCreatorInternal.getInstance().sendErrorMsgToApi(message)
            qrSecretAuthResponse.onAuthException(message)
        }
    }

    /**
     * If put throws JSONException, the catch still builds a body from the same object, so a
     * request is sent either way.
     */
    private fun getRequestBody(qrSecret: String): RequestBody {
        val jsonObject = JSONObject()
        return try {
            jsonObject.put("qrSecret", qrSecret)
            ApiUtils.getRequestBody(jsonObject)
        } catch (e: JSONException) {
            ApiUtils.getRequestBody(jsonObject)
        }
    }

    override fun authenticateQrSecret(qrSecret: String, apiKey: String?) {
        val requestBody = getRequestBody(qrSecret)
        val requestBuilder = Request.Builder()
        // With a null apiKey, the POST is sent without an x-auth-id header.
        apiKey?.let {
            requestBuilder.addHeader("x-auth-id", it)
        }
        requestBuilder.url(ApiUtils.getUrl() + "alfred/api/v1/device/qr")
            .post(requestBody)
        executeApiRequest(requestBuilder.build())
    }
}
