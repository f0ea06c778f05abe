/*
 * Holds a capture's app metadata, properties, view hierarchies and image, and turns them into one
 * flat JSON object with a key per field.
 */
package `is`.leap.android.creator.ui.capture

import org.json.JSONObject

data class Capture(
    private val appVersionName: String?,
    private val appVersionCode: String?,
    private val appName: String?,
    private val properties: Properties,
    private val unfilteredHierarchy: String = "",
    private val filteredHierarchy: String,
    private val image: String
) {

    fun toJSON(): JSONObject = JSONObject().apply {
        // org.json's put removes the key when the value is null, so a missing version or app name
        // is left out rather than written as null.
        put("appVersionName", appVersionName)
        put("appVersionCode", appVersionCode)
        put("appName", appName)
        // Properties are nested as their own JSON object.
        put("properties", properties.toJSON())
        put("unfilteredHierarchy", unfilteredHierarchy)
        put("filteredHierarchy", filteredHierarchy)
        put("image", image)
    }
}
