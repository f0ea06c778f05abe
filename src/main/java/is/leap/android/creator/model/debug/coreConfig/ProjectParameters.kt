/*
 * Holds one project's deployment and project descriptors and passes them between components as a
 * Parcelable. The Parcel constructor reads nine strings in exactly the order writeToParcel writes
 * them, and CREATOR rebuilds instances through that constructor. Only projectType, projectName,
 * priority and the derived deployment label are visible outside the class.
 */
package `is`.leap.android.creator.model.debug.coreConfig

import android.os.Parcel
import android.os.Parcelable

data class ProjectParameters(
    private val deploymentType: String,
    private val deploymentVersion: String,
    private val deploymentId: String,
    val projectType: String,
    private val deploymentName: String,
    val projectName: String,
    private val projectId: String,
    private val configId: String,
    val priority: String?
) : Parcelable {
    /**
     * If any of the first eight strings is null it becomes "", so those fields are never null
     * after a round trip; only priority can come back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString()
    )

    /**
     * Display label: "LINK" is shown as "Project Id", and any other type is shown as stored.
     */
    val formattedDeploymentType: String
        get() = if ("LINK" == this.deploymentType) "Project Id" else this.deploymentType

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(deploymentType)
        parcel.writeString(deploymentVersion)
        parcel.writeString(deploymentId)
        parcel.writeString(projectType)
        parcel.writeString(deploymentName)
        parcel.writeString(projectName)
        parcel.writeString(projectId)
        parcel.writeString(configId)
        parcel.writeString(priority)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProjectParameters> {
        override fun createFromParcel(parcel: Parcel): ProjectParameters {
            return ProjectParameters(parcel)
        }

        override fun newArray(size: Int): Array<ProjectParameters?> {
            return arrayOfNulls(size)
        }
    }
}
