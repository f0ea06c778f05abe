/*
 * Reads the "classNames" array of a feature JSON object into a set of class-name strings and wraps
 * it in a feature object. The parser is package-visible so DoNotFilterFeature reuses it.
 */
package is.leap.android.creator.model.feature;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterByNoHideDescendantsFeature {
    public final Set<String> classNames;

    private FilterByNoHideDescendantsFeature(Set<String> classNames) {
        this.classNames = classNames;
    }

    public static FilterByNoHideDescendantsFeature build(JSONObject featureObj) {

        if (featureObj == null) return null;

        Set<String> classNames = convertJSONArrToStringSet(featureObj);
        return new FilterByNoHideDescendantsFeature(classNames);
    }

    static Set<String> convertJSONArrToStringSet(JSONObject featureObj) {
        JSONArray array = featureObj.optJSONArray("classNames");
        Set<String> set = new HashSet<>();
        // A missing or empty array gives an empty, mutable set rather than null.
        if (array == null || array.length() == 0) return set;

        for (int i = 0; i < array.length(); i++) {
            String className = array.optString(i);
            // Empty strings and the literal text "null" are dropped, and duplicate names collapse
            // into one entry of the set.
            if (!isInValid(className)) set.add(className);
        }
        return set;
    }

    private static boolean isInValid(String str) {
        if (str == null || str.isEmpty()) return true;
        return "null".equals(str);
    }
}
