/*
 * Wraps a nullable trigger frequency type string. It can tell whether that type needs a value kept
 * on the device, turn it into display text, and write it to a Parcel.
 */
package `is`.leap.android.creator.model.debug.coreConfig

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class TriggerFrequency(
    val type: String?,
): Parcelable {
    /**
     * Reads back the single string that writeToParcel writes, including null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()
    ) {
    }

    /**
     * True only for the four listed types. Null, MANUAL_TRIGGER, EVERY_SESSION and any unknown
     * string all give false.
     */
    fun isValueOnDeviceRequired(): Boolean {
        return type!=null && (type == "PLAY_ONCE" ||
                type == "EVERY_SESSION_UNTIL_DISMISSED" ||
                type == "EVERY_SESSION_UNTIL_FLOW_COMPLETE" ||
                type == "EVERY_SESSION_UNTIL_ALL_FLOWS_ARE_COMPLETED")
    }

    fun getReadableType(): String {
        // Unknown types fall back to the raw string, so "CUSTOM" returns "CUSTOM", and null
        // becomes "NA".
        return when (type) {
            "MANUAL_TRIGGER" -> "On Icon click"
            "EVERY_SESSION" -> "In every session"
            "PLAY_ONCE" -> "Play once in life-time"
            "EVERY_SESSION_UNTIL_DISMISSED" -> "In every session until dismissed by user"
            "EVERY_SESSION_UNTIL_FLOW_COMPLETE" -> "Every session until flow complete"
            "EVERY_SESSION_UNTIL_ALL_FLOWS_ARE_COMPLETED" -> "Every session until all flows are completed"
            else -> type ?: "NA"
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TriggerFrequency> {
        override fun createFromParcel(parcel: Parcel): TriggerFrequency {
            return TriggerFrequency(parcel)
        }

        override fun newArray(size: Int): Array<TriggerFrequency?> {
            return arrayOfNulls(size)
        }
    }
}
