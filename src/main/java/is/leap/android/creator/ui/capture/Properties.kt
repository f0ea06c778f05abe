/*
 * Holds two capture flags and turns them into a JSONObject whose keys match the property names.
 */
package `is`.leap.android.creator.ui.capture

import org.json.JSONObject

data class Properties(
    private val zIndexMultiBounds: Boolean,
    private val isHierarchyBase64Encoded: Boolean
) {
    fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("zIndexMultiBounds", zIndexMultiBounds)
        jsonObject.put("isHierarchyBase64Encoded", isHierarchyBase64Encoded)
        return jsonObject
    }
}
