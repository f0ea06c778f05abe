@file:JvmName("JSONUtilKt")

package `is`.leap.android.creator.utils

import org.json.JSONException
import org.json.JSONObject

/**
 * Returns a json string representation of this JSONObject
 * @return json string if not null or empty, otherwise returns null
 */
fun JSONObject?.getStringFromJSON(): String? {
    try {
        // An empty object also yields null, so callers never see "{}".
        return if (this == null || this.length() == 0) null else this.toString()
    } catch (ex: JSONException) {
        return null
    }
}

/**
 * Returns a JSONObject representation of this map
 * @return JSONObject if not null or empty, otherwise returns null
 */
@Throws(JSONException::class)
fun Map<String, Any?>?.getJSONFromMap(): JSONObject? {
    if (this.isNullOrEmpty()) {
        return null
    }
    val mapObject = JSONObject()
    // putOpt skips null values, so keys mapped to null are left out.
    this.forEach { (key, value) -> mapObject.putOpt(key, value) }
    return mapObject
}

/**
 * Returns a JSONObject representation of this json string
 * @return JSONObject if not null or empty, otherwise returns null
 */
fun String?.getJSONFromString(): JSONObject? {
    try {
        // Malformed JSON returns null, the same as empty input.
        return if (this.isNullOrEmpty()) {
            null
        } else JSONObject(this)
    } catch (_: JSONException) {
    }
    return null
}
