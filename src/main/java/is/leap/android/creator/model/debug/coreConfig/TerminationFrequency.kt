/*
 * Describes when a flow stops being offered and turns that rule into dashboard and device text.
 * The getters propertyName, propertyValueOnDashboard and propertyType and the method
 * getPropertyValueOnDevice all test the options in the same order: nothing set, then perApp, then
 * untilAllFlowsAreCompleted, then nSession, then nDismissedByUser. The first option that is set
 * decides every result. A count of -1 means "not set", and the parcel round trip stores null
 * counts as -1. perSession is carried through the parcel but is read by none of the getters.
 */
package `is`.leap.android.creator.model.debug.coreConfig

import android.os.Parcel
import android.os.Parcelable

data class TerminationFrequency(
    val perSession: Int?,
    val perApp: Int?,
    val untilAllFlowsAreCompleted: Boolean?,
    val nSession: Int?,
    val nDismissedByUser: Int?
) : Parcelable {
    /**
     * readInt turns a count written as -1 back into -1, not null. The getters treat -1 and null
     * alike, so their results are the same after the round trip.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readInt(),
        parcel.readInt()
    )

    val propertyName: String
        get() {
            // For example, perApp=3 with nSession=2 gives "After 'nTH' time flow completion",
            // because perApp is checked before nSession.
            return if (this.isNoPropertyEnabled)
                "Never"
            else if ((this.perApp ?: -1) > -1) {
                "After 'nTH' time flow completion"
            } else if (this.untilAllFlowsAreCompleted == true) {
                "After all flows are completed"
            } else if ((this.nSession ?: -1) > -1) {
                "After 'n' sessions"
            } else if ((this.nDismissedByUser ?: -1) > -1) {
                "At assist dismissed by user"
            } else "NA"
        }

    val propertyValueOnDashboard: String
        get() {
            return if (this.isNoPropertyEnabled)
                "NA"
            else if ((this.perApp ?: -1) > -1) {
                // For example, perApp=3 shows "3".
                this.perApp.toString()
            } else if (this.untilAllFlowsAreCompleted == true) {
                this.untilAllFlowsAreCompleted.toString()
            } else if ((this.nSession ?: -1) > -1) {
                this.nSession.toString()
            } else if ((this.nDismissedByUser ?: -1) > -1) {
                "true"
            } else "NA"
        }

    /**
     * The used counts follow the same rule: -1 is shown as "0". A null perAppUsed or
     * isTerminatedButNotByIcon prints "null". A set option with a negative value other than -1
     * (e.g. perApp=-2) falls through to "0".
     */
    fun getPropertyValueOnDevice(nSessionUsed: Int, isTerminatedButNotByIcon: Boolean?, perAppUsed: Int?): String {
        return if (this.isNoPropertyEnabled)
            "NA"
        else if ((this.perApp ?: -1) > -1) {
            if( perAppUsed == -1) "0" else perAppUsed.toString()
        } else if (this.untilAllFlowsAreCompleted == true) {
            isTerminatedButNotByIcon.toString()
        } else if ((this.nSession ?: -1) > -1) {
            if ( nSessionUsed == -1) "0" else nSessionUsed.toString()
        } else if ((this.nDismissedByUser ?: -1) > -1) {
            isTerminatedButNotByIcon.toString()
        } else "0"
    }

    val propertyType: String
        get() {
            return if (this.isNoPropertyEnabled)
                "NA"
            else if ((this.perApp ?: -1) > -1) {
                "Integer"
            } else if (this.untilAllFlowsAreCompleted == true) {
                "Boolean"
            } else if ((this.nSession ?: -1) > -1) {
                "Integer"
            } else if ((this.nDismissedByUser ?: -1) > -1) {
                "Boolean"
            } else "NA"
        }

    /**
     * Elvis binds tighter than ==, so each test is (value ?: default) == default. The result is
     * true only when all four options are null, -1 or false.
     */
    val isNoPropertyEnabled: Boolean get() = this.perApp ?: -1 == -1 && this.untilAllFlowsAreCompleted ?: false == false && this.nSession ?: -1 == -1 && nDismissedByUser ?: -1 == -1

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Every field is always written so the reading constructor stays aligned; -1 stands for a missing count
        parcel.writeInt(perSession ?: -1)
        parcel.writeInt(perApp ?: -1)
        // writeValue keeps a null Boolean distinct from false, which matches the readValue call in
        // the constructor.
        parcel.writeValue(untilAllFlowsAreCompleted)
        parcel.writeInt(nSession ?: -1)
        parcel.writeInt(nDismissedByUser ?: -1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TerminationFrequency> {
        override fun createFromParcel(parcel: Parcel): TerminationFrequency {
            return TerminationFrequency(parcel)
        }

        override fun newArray(size: Int): Array<TerminationFrequency?> {
            return arrayOfNulls(size)
        }
    }
}
