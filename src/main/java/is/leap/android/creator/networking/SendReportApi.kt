/*
 * Builds a setup report from validation endpoint results plus device and app metadata, turns it
 * into JSON and posts it to the setup-reports endpoint. The report is assembled on the caller's
 * thread, and only the network call is queued on the instance's own HandlerThread. If the cached
 * leapUID is null, nothing is queued and onResponse is never invoked, so a caller waiting on the
 * callback must not rely on it arriving.
 */
package `is`.leap.android.creator.networking

import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.model.debug.Report
import `is`.leap.android.creator.model.debug.ValidationEndPoint
import `is`.leap.android.creator.model.debug.ValidationEndpointResult
import `is`.leap.android.creator.model.debug.WfxSdkMetadata
import java.io.IOException
import okhttp3.RequestBody

class SendReportApi(private val okhttpManager: OkhttpManager) {

    /**
     * Bound to one looper thread, so reports from the same instance are sent one at a time in the
     * order they were posted.
     */
    private val backgroundHandler: Handler

    init {
        val backgroundThread = HandlerThread("SendReportApiThread")
        backgroundThread.start()
        backgroundHandler = Handler(backgroundThread.looper)
    }

    fun sendReport(
        validationEndPointList: List<ValidationEndPoint>,
        onResponse: (isSuccess: Boolean) -> Unit
    ) {
        // Each endpoint becomes one result in the same order, with apiState sent as its string
        // form.
        val networkResultList = ArrayList<ValidationEndpointResult>()
        for (item in validationEndPointList) {
            val networkResult =
                ValidationEndpointResult(
                    item.name,
                    item.apiState.toString(),
                    item.apiLog
                )
            networkResultList.add(networkResult)
        }

        val leapCreatorCache: LeapCreatorCache = LeapCreatorCache
        // A null cached version code stays null through the safe call instead of failing.
        val appVersionCode = leapCreatorCache.appVersionCode?.toInt()
        val appVersionName: String? = leapCreatorCache.appVersionName
        val deviceName = Build.DEVICE
        val deviceBrand = Build.MANUFACTURER
        val sdkVersion = Build.VERSION.SDK_INT.toString()
        val deviceModel = Build.MODEL

        val wfxSdkMetadata =
            WfxSdkMetadata(
                appVersionCode,
                appVersionName,
                deviceName,
                deviceBrand,
                sdkVersion,
                "2.2.4",
                deviceModel
            )
        val report = Report(wfxSdkMetadata, networkResultList)
        // The JSON is built before the leapUID check, so this work is done even when the report is
        // then dropped.
        val jsonObject = report.toJSON()

        if (leapCreatorCache.leapUID == null)
            return

        // onResponse runs on this background thread, not the caller's. A request that throws
        // IOException counts as not sent.
        backgroundHandler.post {
            val requestBody: RequestBody = ApiUtils.getRequestBody(jsonObject)
            // Adds the x-leap-id header on top of whatever ApiUtils.getRequest already sets for
            // this path and API key.
            val request = ApiUtils.getRequest(requestBody, "alfred/api/v1/device/setup-reports", LeapCreatorInternal.getAPIKey())
                .newBuilder()
                .addHeader("x-leap-id", LeapCreatorCache.leapUID!!)
                .build()
            try {
                val response = okhttpManager.execute(request)
                // use closes the response after isSuccessful (a 200–299 status) is read, so the
                // connection is released before the callback runs.
                val isSuccess = response.use { it.isSuccessful }
                onResponse.invoke(isSuccess)
            } catch (e: IOException) {
                e.printStackTrace()
                onResponse.invoke(false)
            }
        }
    }
}
