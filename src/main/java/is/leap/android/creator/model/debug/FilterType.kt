package `is`.leap.android.creator.model.debug

/**
 * A log type the live log filter offers: type is the stored value (e.g. "Network"), text its label.
 */
data class FilterType(val type: String, val text: String)
