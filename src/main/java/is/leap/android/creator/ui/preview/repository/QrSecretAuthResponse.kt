package `is`.leap.android.creator.ui.preview.repository

import okhttp3.Response

/**
 * onAuthSuccess gets raw body text; onAuthFailure gets non-2xx status.
 */
interface QrSecretAuthResponse {

    fun onAuthSuccess(qrMetaDataText: String)
    fun onAuthFailure(code: Int, response: Response)

    /**
     * The request failed before any response, e.g. on a timeout.
     */
    fun onAuthException(message: String)
}
