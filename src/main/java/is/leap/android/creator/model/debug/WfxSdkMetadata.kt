package `is`.leap.android.creator.model.debug

import org.json.JSONObject

/**
 * Describes the app and device in a setup report. org.json leaves out a key whose value is null.
 */
internal data class WfxSdkMetadata(
    val appVersionCode: Int?,
    val appVersionName: String?,
    val deviceName: String,
    val deviceBrand: String,
    val sdkVersion: String,
    val creatorSdkVersion: String,
    val deviceModel: String
) {
    fun toJSON(): JSONObject {
        return JSONObject()
            .put("appVersionCode", appVersionCode)
            .put("appVersionName", appVersionName)
            .put("deviceName", deviceName)
            .put("deviceBrand", deviceBrand)
            .put("sdkVersion", sdkVersion)
            .put("creatorSdkVersion", creatorSdkVersion)
            .put("deviceModel", deviceModel)
    }
}
