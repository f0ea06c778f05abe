/*
 * Config loading states: loading, success, error with status code, or exception flagged for no
 * internet.
 */
package `is`.leap.android.creator.model.state

sealed class ConfigState {
    object Loading : ConfigState()
    object Success : ConfigState()
    data class Error(val statusCode: Int) : ConfigState()
    data class Exception(val isInternetNotConnected : Boolean) : ConfigState()
}
