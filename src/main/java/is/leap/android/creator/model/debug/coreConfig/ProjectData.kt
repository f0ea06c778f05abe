package `is`.leap.android.creator.model.debug.coreConfig

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * What the core stored for one project: its trigger, frequencies, start screen props and locales
 * (comma separated).
 */
@Parcelize
data class ProjectData(
    val id: String,
    val trigger: TriggerEvent?,
    val triggerFrequency: TriggerFrequency?,
    val flowTerminationFrequency: TerminationFrequency?,
    val startScreenProps: StartScreenProps?,
    val locale: String
) : Parcelable
