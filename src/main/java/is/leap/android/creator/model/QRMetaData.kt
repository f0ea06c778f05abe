/*
 * Holds seven string fields read from a JSON object, built through the companion factory
 * getQRMetaData, which returns null only when it is given null.
 */
package `is`.leap.android.creator.model

import org.json.JSONObject

data class QRMetaData(
    val platformType: String,
    val type: String,
    val id: String,
    val owner: String,
    val projectName: String,
    val apiKey: String,
    val webUrl: String
) {

    companion object {

        fun getQRMetaData(jsonObject: JSONObject?): QRMetaData? {

            if (jsonObject == null) {
                return null
            }

            val id = jsonObject.optString("id")
            // getString throws JSONException when owner or platformType is missing, while the
            // optString fields fall back to an empty string, so only these two keys are required.
            val owner = jsonObject.getString("owner")
            val type = jsonObject.optString("type")
            val platformType = jsonObject.getString("platformType")
            val projectName = jsonObject.optString("projectName")
            val apiKey = jsonObject.optString("apiKey")
            val webUrl = jsonObject.optString("webUrl")

            return QRMetaData(
                platformType = platformType,
                id = id,
                type = type,
                owner = owner,
                projectName = projectName,
                apiKey = apiKey,
                webUrl = webUrl
            )
        }
    }
}
