/*
 * Holds a base URL and a set of content strings parsed from JSON, and merges several of these into
 * one.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.JsonUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AUIContent {

    public final String          baseUrl;
    public final Set<String> auiContentSet;

    public AUIContent(String baseUrl, Set<String> auiContentSet) {
        this.baseUrl        = baseUrl;
        this.auiContentSet = auiContentSet;
    }

    /**
     * Null input yields null; baseUrl is required and getString throws JSONException when it is
     * missing.
     */
    public static AUIContent build(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        String baseUrl     = jsonObject.getString("baseUrl");
        Set<String> auiContentSet = JsonUtils.getStringSet(jsonObject, "content", false);

        return new AUIContent(baseUrl, auiContentSet);
    }

    /**
     * Content sets are unioned with duplicates collapsed, and baseUrl comes from the last element.
     * For example, (u1,{a,b}) and (u2,{b,c}) give (u2,{a,b,c}). Null or empty input returns null.
     */
    public static AUIContent merge(List<AUIContent> auiContents) {
        if (auiContents == null || auiContents.isEmpty()) {
            return null;
        }

        Set<String> contentSet = new HashSet<>();
        String baseUrl = null;

        for (AUIContent everyContent : auiContents) {
            baseUrl = everyContent.baseUrl;
            contentSet.addAll(everyContent.auiContentSet);
        }

        return new AUIContent(baseUrl, contentSet);
    }
}
