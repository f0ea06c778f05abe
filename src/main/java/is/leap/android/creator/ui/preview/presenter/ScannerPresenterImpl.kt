/*
 * Runs the preview config flow of QrSecretPresenterImpl without QR authentication.
 * fetchPreviewConfig notifies the view and posts the repository call to a handler. The repository
 * then reports through the PreviewConfigResponse methods here, which turn results into view
 * messages. stop() removes the last posted task if it has not run yet.
 */
package `is`.leap.android.creator.ui.preview.presenter

import android.os.Handler

import `is`.leap.android.creator.LeapCreatorInternal.getInstance
import `is`.leap.android.creator.LeapCreatorInternal.getStringFromRes
import `is`.leap.android.creator.LeapCreatorLogger.debugQrSecret
import `is`.leap.android.creator.R
import `is`.leap.android.creator.ui.preview.repository.PreviewConfigRepository
import `is`.leap.android.creator.ui.preview.repository.PreviewConfigRepositoryImpl
import `is`.leap.android.creator.ui.preview.repository.PreviewConfigResponse
import `is`.leap.android.creator.utils.AppUtils

import okhttp3.Response

/**
 * Fetches the preview config on a background handler and reports the result to the [ScannerView].
 */
class ScannerPresenterImpl(private val scannerView: ScannerView): ScannerPresenter, PreviewConfigResponse {

    private val handler: Handler = AppUtils.getHandler(AppUtils.getHandlerThread("ScannerPresenter"))
    /**
     * Replaced on every fetch; stop() cancels only this latest task and only while it is still
     * queued.
     */
    private var runnable: Runnable? = null
    private val previewConfigRepository: PreviewConfigRepository = PreviewConfigRepositoryImpl(this)

    override fun fetchPreviewConfig(apiKey: String, previewId: String, appVersionName: String) {
        scannerView.onFetchStarted()

        runnable = Runnable {
            previewConfigRepository.fetchPreviewConfig(apiKey = apiKey, previewId = previewId, appVersionName = appVersionName)
        }.also(handler::post)
    }

    override fun stop() {
        runnable?.let(handler::removeCallbacks)
        runnable = null
    }

    override fun onConfigSuccess(previewConfig: String) {
        scannerView.onFetchConfigSuccessful(previewConfig)
    }

    /**
     * A 400 shows the app version message and a 401 the API key message. Any other code, e.g. 503,
     * shows the generic message and sends the response message to the error API.
     */
    override fun onConfigFailure(code: Int, response: Response) {
        debugQrSecret(response.message)
        when (code) {
            HTTP_BAD_REQ -> scannerView.onConfigFailure(message = getStringFromRes(R.string.wfx_incorrect_app_version))
            HTTP_UNAUTHORISED -> scannerView.onConfigFailure(message = getStringFromRes(R.string.wfx_incorrect_api_msg))
            else -> {
                scannerView.onConfigFailure(message = getStringFromRes(R.string.wfx_something_went_wrong_message))
                getInstance().sendErrorMsgToApi("PreviewConfig: onConfigFailure: ${response.message}")
            }
        }
    }

    /**
     * Shows only the generic message; nothing is reported.
     */
    override fun onConfigException(message: String) {
        scannerView.onConfigFailure(message = getStringFromRes(R.string.wfx_something_went_wrong_message))
    }

    companion object {
        private const val HTTP_BAD_REQ = 400
        private const val HTTP_UNAUTHORISED = 401
    }
}
