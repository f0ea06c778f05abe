/*
 * Models an API call result: parsed JSON, an error message with code, or an exception message.
 */
package `is`.leap.android.creator.model.state

import org.json.JSONObject

internal sealed class ApiState {
    data class Success(
        val data: JSONObject
    ) : ApiState()

    data class Error(
        val data: String,
        val code: Int
    ) : ApiState()

    data class Exception(
        val data: String
    ) : ApiState()
}
