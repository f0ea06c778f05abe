package `is`.leap.android.creator.ui.preview.repository

import okhttp3.Response

/**
 * Success gets the raw body text; failure gets status and response.
 */
interface PreviewConfigResponse {

    fun onConfigSuccess(previewConfig: String)
    fun onConfigFailure(code: Int, response: Response)

    /**
     * The request failed before any response, e.g. on a timeout.
     */
    fun onConfigException(message: String)

}
