/*
 * Holds a trigger's type and optional delay, both nullable, and implements Parcelable so Android
 * can pass it between components.
 */
package `is`.leap.android.creator.model.debug.coreConfig

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class TriggerEvent(
    val type: String?,
    val delay: Long?
): Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them; readValue keeps a null delay null, and
     * the safe cast turns any non-Long value into null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeValue(delay)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TriggerEvent> {
        override fun createFromParcel(parcel: Parcel): TriggerEvent {
            return TriggerEvent(parcel)
        }

        override fun newArray(size: Int): Array<TriggerEvent?> {
            return arrayOfNulls(size)
        }
    }
}
