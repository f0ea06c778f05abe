package `is`.leap.android.creator.model.debug

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One endpoint of the creator config that the network screen calls. apiState and apiLog start as
 * LOADING and empty, and ValidationApi's results overwrite them.
 */
@Parcelize
data class ValidationEndPoint(
    val name: String,
    val url: String?,
    val errorMsg: String? = null,
    val successMsg: String? = null,
    var apiState: ApiState = ApiState.LOADING,
    var apiLog: String = ""
) : Parcelable
