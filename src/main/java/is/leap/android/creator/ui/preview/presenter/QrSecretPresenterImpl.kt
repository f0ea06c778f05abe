/*
 * Drives the QR secret screen. Each request first tells the view a fetch has started, then posts
 * the repository call as a Runnable onto a handler. The repositories answer through the
 * PreviewConfigResponse and QrSecretAuthResponse callbacks this class implements. Those callbacks
 * turn HTTP codes, JSON errors and metadata checks into view messages, and they send unexpected
 * cases to the error API. The runnable field keeps only the last posted task, which stop() removes
 * if it has not run yet.
 */
package `is`.leap.android.creator.ui.preview.presenter

import android.os.Handler

import `is`.leap.android.creator.LeapCreatorInternal.getInstance
import `is`.leap.android.creator.LeapCreatorInternal.getStringFromRes
import `is`.leap.android.creator.LeapCreatorLogger.debugQrSecret
import `is`.leap.android.creator.R
import `is`.leap.android.creator.model.QRMetaData
import `is`.leap.android.creator.networking.OkhttpManager
import `is`.leap.android.creator.ui.preview.repository.PreviewConfigRepository
import `is`.leap.android.creator.ui.preview.repository.PreviewConfigRepositoryImpl
import `is`.leap.android.creator.ui.preview.repository.PreviewConfigResponse
import `is`.leap.android.creator.ui.preview.repository.QrSecretAuthRepository
import `is`.leap.android.creator.ui.preview.repository.QrSecretAuthRepositoryImpl
import `is`.leap.android.creator.ui.preview.repository.QrSecretAuthResponse
import `is`.leap.android.creator.utils.AppUtils

import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class QrSecretPresenterImpl(private val qrSecretView: QrSecretView): QrSecretPresenter,
    PreviewConfigResponse,
    QrSecretAuthResponse {

    /**
     * Every repository call in this class is posted to this handler instead of running on the
     * caller's thread.
     */
    private val handler: Handler = AppUtils.getHandler(AppUtils.getHandlerThread("QrSecretPresenter"))
    /**
     * Overwritten by each fetch or authentication call, so stop() can cancel only the most recent
     * task.
     */
    private var runnable: Runnable? = null
    /**
     * Both repositories get this presenter as their response callback, so their results come back
     * through the overrides below.
     */
    private val previewConfigRepository: PreviewConfigRepository = PreviewConfigRepositoryImpl(this)
    private val qrSecretAuthRepository: QrSecretAuthRepository = QrSecretAuthRepositoryImpl(this, OkhttpManager())

    override fun fetchPreviewConfig(
        apiKey: String,
        previewId: String,
        appVersionName: String
    ) {
        debugQrSecret("fetchPreviewConfig()")
        // The view is told before the task is posted, so onFetchStarted comes ahead of any result
        // for this request.
        qrSecretView.onFetchStarted()

        // also(handler::post) posts the runnable and still returns it, so the field keeps a
        // reference for stop().
        runnable = Runnable {
            previewConfigRepository.fetchPreviewConfig(apiKey = apiKey, appVersionName = appVersionName, previewId = previewId)
        }.also(handler::post)
    }

    override fun authenticateQrSecret(qrSecret: String, apiKey: String?) {
        debugQrSecret("authenticateQrSecret()")
        // Same pattern as fetchPreviewConfig; a null apiKey is passed to the repository unchanged.
        qrSecretView.onFetchStarted()

        runnable = Runnable {
            qrSecretAuthRepository.authenticateQrSecret(qrSecret, apiKey)
        }.also(handler::post)
    }

    override fun stop() {
        // removeCallbacks only drops a task that is still queued; a request already running is not
        // interrupted, so its callbacks can still reach the view.
        runnable?.let(handler::removeCallbacks)
        runnable = null
    }

    override fun onConfigSuccess(previewConfig: String) {
        qrSecretView.onFetchConfigSuccessful(previewConfig)
    }

    /**
     * A 400 maps to the app version message and a 401 to the API key message. Any other code, e.g.
     * 500, shows the generic message and also reports the response message to the error API.
     */
    override fun onConfigFailure(code: Int, response: Response) {
        debugQrSecret(response.message)
        when (code) {
            HTTP_BAD_REQ -> qrSecretView.onConfigFailure(message = getStringFromRes(R.string.wfx_incorrect_app_version))
            HTTP_UNAUTHORISED -> qrSecretView.onConfigFailure(message = getStringFromRes(R.string.wfx_incorrect_api_msg))
            else -> {
                qrSecretView.onConfigFailure(message = getStringFromRes(R.string.wfx_something_went_wrong_message))
                getInstance().sendErrorMsgToApi("PreviewConfig: onConfigFailure: ${response.message}")
            }
        }
    }

    /**
     * A thrown error shows only the generic message and is not reported.
     */
    override fun onConfigException(message: String) {
        qrSecretView.onConfigFailure(message = getStringFromRes(R.string.wfx_something_went_wrong_message))
    }

    // QrSecretAuthResponse
    override fun onAuthSuccess(qrMetaDataText: String) {
        // A JSONException is reported to the error API and shown as a failed authentication.
        try {
            // Invalid JSON throws here, which skips every check below.
            val qrMetaDataJson = JSONObject(qrMetaDataText)
            val qrMetaData = QRMetaData.getQRMetaData(qrMetaDataJson)
            // Checks run in order: missing metadata, then owner, then platform. Only the first
            // failing check reaches the view.
            if (qrMetaData == null) {
                qrSecretView.onAuthFailed(QR_SECRET_DEFAULT_EXCEPTION_MESSAGE)
                getInstance().sendErrorMsgToApi("QrSecretPresenterImpl: handle200(): QRMetaData is null")
            } else if (LEAP_OWNER != qrMetaData.owner) {
                qrSecretView.onAuthFailed(QR_SECRET_DEFAULT_EXCEPTION_MESSAGE)
                getInstance().sendErrorMsgToApi(getStringFromRes(R.string.wfx_incorrect_owner_in_qr_dev))
            } else if (ANDROID != qrMetaData.platformType)
                qrSecretView.onAuthFailed(getStringFromRes(R.string.wfx_incorrect_platform))
            else qrSecretView.onAuthSuccess(qrMetaData)
        } catch (exception: JSONException) {
            qrSecretView.onAuthFailed(QR_SECRET_DEFAULT_EXCEPTION_MESSAGE)
            getInstance().sendErrorMsgToApi("QrSecretPresenterImpl: handle200(): JSONException: ${exception.message}")
        }
    }

    /**
     * Same code mapping as onConfigFailure, except that 400 here means the secret code was
     * rejected. Other codes, e.g. 500, report the whole response.
     */
    override fun onAuthFailure(code: Int, response: Response) {
        when (code) {
            HTTP_BAD_REQ -> qrSecretView.onAuthFailed(message = getStringFromRes(R.string.wfx_incorrect_secret_code))
            HTTP_UNAUTHORISED -> qrSecretView.onAuthFailed(message = getStringFromRes(R.string.wfx_incorrect_api_msg))
            else -> {
                qrSecretView.onAuthFailed(message = getStringFromRes(R.string.wfx_something_went_wrong_message))
                getInstance().sendErrorMsgToApi("QrSecretPresenterImpl: onConfigFailure: $response")
            }
        }
    }

    /**
     * As in onConfigException, only the generic message is shown.
     */
    override fun onAuthException(message: String) {
        qrSecretView.onAuthFailed(message = getStringFromRes(R.string.wfx_something_went_wrong_message))
    }

    companion object {
        private const val ANDROID = "ANDROID"
        private const val LEAP_OWNER = "LEAP"
        private const val HTTP_BAD_REQ = 400
        private const val HTTP_UNAUTHORISED = 401
        /**
         * Shown as a literal, not loaded from resources, for the null-metadata, wrong-owner and
         * JSON failures.
         */
        private const val QR_SECRET_DEFAULT_EXCEPTION_MESSAGE = "Authentication failed! Try regenerating the code and enter again"
    }
}
