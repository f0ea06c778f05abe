package `is`.leap.android.creator.model.debug.coreConfig

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One row of the projects screen; passed to ProjectDetailFragment as the "projectInfo" argument.
 */
@Parcelize
data class ProjectInfo(
    val isAssist: Boolean,
    val projectParameters: ProjectParameters,
    val projectData: ProjectData
) : Parcelable
