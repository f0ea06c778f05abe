/*
 * Builds the OkHttp requests that the networking classes send: JSON bodies, authenticated POSTs
 * and multipart file uploads. Every URL is the result of getUrl plus a relative path such as
 * alfred/api/v1/device/logs, with no leading slash. getUrl reads the flavour and the API key on
 * every call, so the host follows whatever LeapCreatorCache and LeapCreatorInternal hold when the
 * request is built.
 */
package `is`.leap.android.creator.networking

import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.utils.AppUtils
import java.io.File
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

object ApiUtils {

    /**
     * Only the exact lowercase flavour string matches; any other value, including a differently
     * cased one, falls through to the base URL.
     */
    private fun isProd(): Boolean {
        return LeapCreatorCache.CREATOR_SDK_FLAVOUR == "prod"
    }

    /**
     * The form carries the file under partName plus the SDK version as a second field.
     */
    private fun multipartBody(file: File, partName: String, mediaType: MediaType?): MultipartBody {
        // If mediaType is null, the file part is sent without a content type.
        return MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(partName, file.name,
                RequestBody.create(mediaType, file))
            .addFormDataPart("x-sdk-version", "2.2.4")
            .build()
    }

    fun getRequestBody(jsonObject: JSONObject): RequestBody {
        // Serialises the whole object with toString, so the body is compact JSON labelled UTF-8.
        return RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), jsonObject.toString())
    }

    /**
     * Unlike getMultiPartRequest, this takes the key as a parameter instead of reading it from
     * LeapCreatorInternal, and adds no SDK version header.
     */
    fun getRequest(body: RequestBody, urlPath: String, apiKey: String): Request {
        return Request.Builder()
            .url(getUrl() + urlPath)
            .addHeader("x-auth-id", apiKey)
            .post(body)
            .build()
    }

    fun getUrl(): String {
        // Production keys carrying a cluster prefix are routed to that cluster's host
        return if (isProd() && AppUtils.isApiKeyWithClusterPrefix(LeapCreatorInternal.getAPIKey()))
            "https://api-" + AppUtils.getClusterPrefix(LeapCreatorInternal.getAPIKey()) + ".service.example/"
        else
            LeapCreatorCache.CREATOR_BASE_URL
    }

    /**
     * Sends the SDK version twice, as a header here and as a form field inside the body; the key
     * is read from LeapCreatorInternal at call time.
     */
    fun getMultiPartRequest(file: File, apiPath: String, partName: String, mediaType: MediaType?): Request {
        return Request.Builder()
            .url(getUrl() + apiPath)
            .addHeader("x-auth-id", LeapCreatorInternal.getAPIKey())
            .addHeader("x-sdk-version", "2.2.4")
            .post(multipartBody(file, partName, mediaType)).build()
    }

}
