package `is`.leap.android.creator.utils

import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

object JSONUtil {
    /**
     * Merges the given properties into the properties held by a json object.
     *
     * @param customProps: A json object consisting of the current properties
     * @param properties: A map of properties to add or overwrite
     *
     * @return updated json string, or the json string of customProps if there is nothing to merge or merging fails
     */
    @JvmStatic
    fun updateDiffToJSON(
        customProps: JSONObject?,
        properties: Map<String, Any>?,
    ): String? = when {
        // Nothing to merge: the current properties are returned as is, or null when they are null
        // or empty.
        properties.isNullOrEmpty() -> customProps.getStringFromJSON()
        else -> {
            try {
                // Only string, number and boolean values survive this copy, so nested objects,
                // arrays and nulls are dropped: {"a":1,"b":{"c":2}} merged with {"d":"x"} gives
                // {"a":1,"d":"x"}.
                val existingProps =
                    if (customProps == null) HashMap()
                    else getMapWithObjectValue(customProps)
                // Incoming values overwrite existing ones with the same key.
                properties.forEach { (key, value) ->
                    existingProps[key] = value
                }
                existingProps.getJSONFromMap().getStringFromJSON()
            } catch (_: JSONException) {
                // On a failed merge the unchanged properties are returned.
                customProps.getStringFromJSON()
            }
        }
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun getMapWithObjectValue(jsonObject: JSONObject?): HashMap<String, Any> {
        if (jsonObject == null) return HashMap()
        val map = HashMap<String, Any>()
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val mapKey = keys.next()
            val value = jsonObject[mapKey]
            if (value is String) {
                map[mapKey] = jsonObject.getString(mapKey)
            } else if (value is Int) {
                map[mapKey] = jsonObject.getInt(mapKey)
            }
            if (value is Long) {
                map[mapKey] = jsonObject.getLong(mapKey)
            }
            if (value is Boolean) {
                map[mapKey] = jsonObject.getBoolean(mapKey)
            }
            if (value is Double) {
                map[mapKey] = jsonObject.getDouble(mapKey)
            }
        }
        return map
    }
}
