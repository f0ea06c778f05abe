/*
 * Pairs WfxSdkMetadata with a list of ValidationEndpointResult and serializes both into one JSON
 * object, with equals, hashCode and toString written by hand over the two fields.
 */
package `is`.leap.android.creator.model.debug

import org.json.JSONArray
import org.json.JSONObject

internal class Report(
    private val wfxSdkMetadata: WfxSdkMetadata,
    private val validationEndpointResults: List<ValidationEndpointResult>
) {
    /**
     * Each result's own toJSON is put into a JSONArray in list order; an empty list yields an
     * empty array rather than a missing key.
     */
    fun toJSON(): JSONObject {
        val validationResultsArray = JSONArray()
        for (result in validationEndpointResults) {
            validationResultsArray.put(result.toJSON())
        }
        return JSONObject()
            .put("wfxSdkMetadata", wfxSdkMetadata.toJSON())
            .put("validationEndpointResults", validationResultsArray)
    }

    override fun toString(): String {
        return "Report(wfxSdkMetadata=$wfxSdkMetadata, validationEndpointResults=$validationEndpointResults)"
    }

    /**
     * Combines the two field hashes with the factor 31, consistent with equals, which compares the
     * same two fields.
     */
    override fun hashCode(): Int {
        var result = wfxSdkMetadata.hashCode()
        result = 31 * result + validationEndpointResults.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Report) return false
        if (wfxSdkMetadata != other.wfxSdkMetadata) return false
        if (validationEndpointResults != other.validationEndpointResults) return false
        return true
    }
}
