/*
 * Maps known user property keys to display labels for UserProperty's default name, and JvmName
 * sets the Java class holding getName.
 */
@file:JvmName("UserPropertyKt")

package `is`.leap.android.creator.model.debug

internal fun getName(key: String): String {
    return when (key) {
        "deviceLanguage" -> "Device Language"
        "deviceLanguageCode" -> "Device Language Code"
        "sessionCount" -> "Session count"
        "firstInstall" -> "First Install"
        "lastUpdate" -> "Last Update"
        "timeElapsedSinceFirstSession" -> "First Session"
        "timeElapsedSinceLastSession" -> "Last Session"
        "totalTimeSpentOnAppInSession" -> "Total usage duration"
        else -> {
            // Any key not listed is returned unchanged as its own label, for example "plan" stays
            // "plan".
            key
        }
    }
}
