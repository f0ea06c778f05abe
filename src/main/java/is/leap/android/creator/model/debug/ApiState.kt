/*
 * Defines three parcelable singleton states, LOADING, SUCCESS and ERROR, each printing its own
 * name; because the class is sealed, a when over ApiState needs only these three branches.
 */
package `is`.leap.android.creator.model.debug

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class ApiState : Parcelable {
    @Parcelize
    object LOADING : ApiState() {
        override fun toString(): String {
            return "LOADING"
        }
    }

    @Parcelize
    object SUCCESS : ApiState() {
        override fun toString(): String {
            return "SUCCESS"
        }
    }

    @Parcelize
    object ERROR : ApiState() {
        override fun toString(): String {
            return "ERROR"
        }
    }
}
