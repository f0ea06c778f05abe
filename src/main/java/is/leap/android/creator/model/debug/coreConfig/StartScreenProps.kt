package `is`.leap.android.creator.model.debug.coreConfig

import android.os.Parcel
import android.os.Parcelable
import java.util.LinkedHashSet

data class StartScreenProps(
    val autoStart: Boolean?,
    val iconEnabled: Boolean?,
    val isDragDismissEnabled: Boolean?,
    val connectedProjectedSet: Set<String>?
) : Parcelable {

    /**
     * Booleans are read with readValue so a written null comes back as null rather than false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        LinkedHashSet<String>().apply {
            // Parcel reads lists only, so the items go through a list into the set
            val items = ArrayList<String>()
            parcel.readList(items, String::class.java.classLoader)
            // The LinkedHashSet keeps the list's order and drops repeated items.
            addAll(items)
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue keeps null distinct from false. The order must match the reading constructor.
        parcel.writeValue(autoStart)
        parcel.writeValue(iconEnabled)
        parcel.writeValue(isDragDismissEnabled)
        // A null set is written as a null list (-1), which readList reads back as no items.
        parcel.writeList(connectedProjectedSet?.toList())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StartScreenProps> {
        override fun createFromParcel(parcel: Parcel): StartScreenProps {
            return StartScreenProps(parcel)
        }

        override fun newArray(size: Int): Array<StartScreenProps?> {
            return arrayOfNulls(size)
        }
    }
}
