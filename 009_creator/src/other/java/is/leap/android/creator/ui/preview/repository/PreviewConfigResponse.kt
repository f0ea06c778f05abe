package `is`.leap.android.creator.ui.preview.repository

import okhttp3.Response

/**
 * Success gets the raw body text; failure gets status and response.
 */
interface PreviewConfigResponse {

    fun onConfigSuccess(string: String)
    fun onConfigFailure(code: Int, response: Response)

}
