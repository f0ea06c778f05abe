/*
 * Uploads a log file as a multipart octet-stream POST through ApiUtils and OkhttpManager, blocking
 * the calling thread. Unlike the capture upload, a success passes on the server's reply text. A
 * null file does nothing, and the callback never runs.
 */
package `is`.leap.android.creator.networking

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response

class DbUploadApi(private val okhttpManager: OkhttpManager) {

    private companion object {
        private val mediaType = "application/octet-stream".toMediaTypeOrNull()
    }

    fun uploadLogFile(file: File?, callback: (ApiState) -> Unit) {

        file?.let {
            val request =
                    ApiUtils.getMultiPartRequest(file, "alfred/api/v1/device/logs", "log-file", mediaType)

            var response: Response? = null
            try {
                response = okhttpManager.execute(request)
                val body = response.body
                if (response.isSuccessful) {
                    // If body were null, the !! would throw, and the catch below would report an
                    // Error.
                    val responseBody = body!!.string()
                    callback(ApiState.Success(responseBody))
                } else {
                    val responseBody = body?.string()
                    callback(ApiState.Error(responseBody))
                }
                response.close()
            } catch (e: Exception) {
                response?.close()
                callback(ApiState.Error(e.message))
            }
        }
    }

}
