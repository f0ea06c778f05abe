package `is`.leap.android.creator.model.debug

import org.json.JSONObject

/**
 * One endpoint's outcome in a setup report: its name, the state name (e.g. "SUCCESS") and the HTTP
 * log.
 */
internal data class ValidationEndpointResult(
    val name: String,
    val apiState: String,
    val apiLog: String
) {
    fun toJSON(): JSONObject {
        return JSONObject()
            .put("name", name)
            .put("apiState", apiState)
            .put("apiLog", apiLog)
    }
}
