/*
 * Carries an upload's outcome: success or error, each with optional text.
 */
package `is`.leap.android.creator.networking

sealed class ApiState {
    data class Success(val data: String?) : ApiState()
    data class Error(val data: String?) : ApiState()
}
