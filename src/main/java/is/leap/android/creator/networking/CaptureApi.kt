/*
 * Uploads a screen-grab file as a multipart POST built by ApiUtils and sent through OkhttpManager,
 * then reports the outcome through the callback. The call blocks the calling thread. A null file
 * does nothing, and the callback never runs.
 */
package `is`.leap.android.creator.networking

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response

class CaptureApi(private val okhttpManager: OkhttpManager) {

    private companion object {
        /**
         * The file part is labelled as JSON, even though it travels inside multipart form data.
         */
        private val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
    }

    fun uploadScreenShotAndHierarchy(file: File?, callback: (ApiState) -> Unit) {
        file?.let {
            val request =
                    ApiUtils.getMultiPartRequest(file, "alfred/api/v1/device/screen-grab", "data",mediaType)
            var response: Response? = null

            try {
                response = okhttpManager.execute(request)
                val body = response.body
                if (response.isSuccessful) {
                    // Success carries no data, so the server's reply body is not read.
                    callback(ApiState.Success(null))
                } else {
                    val responseBody = body?.string()
                    callback(ApiState.Error(responseBody))
                }
                response.close()
            } catch (e: Exception) {
                response?.close()
                // Any exception becomes an Error that holds its message, which may be null; the
                // response is closed first if one was obtained.
                callback(ApiState.Error(e.message))
            }
        }
    }

}
