/*
 * Builds a set of class names from the "classNames" array of a properties object; null properties
 * give null, while a missing or empty array gives an empty set.
 */
package is.leap.android.creator.model;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterByNoHideDescendantsFeature {
    public final Set<String> classNames;

    private FilterByNoHideDescendantsFeature(Set<String> classNames) {
        this.classNames = classNames;
    }

    public static FilterByNoHideDescendantsFeature build(JSONObject noHideProperties) {
        if (noHideProperties == null) {
            return null;
        }

        final Set<String> classNames = convertJSONArrToStringSet(noHideProperties);
        return new FilterByNoHideDescendantsFeature(classNames);
    }

    /**
     * Entries that are null, empty or the literal "null" are skipped, and duplicates collapse in
     * the set, so ["View", "", "null", "View"] yields {"View"}; the result is never null.
     */
    static Set<String> convertJSONArrToStringSet(JSONObject jsonObject) {
        final JSONArray classNamesJSONArr = jsonObject.optJSONArray("classNames");
        if (classNamesJSONArr == null || classNamesJSONArr.length() == 0) {
            return new HashSet<>();
        }

        final Set<String> classNames = new HashSet<>();
        for (int i = 0; i < classNamesJSONArr.length(); i++) {
            final String className = classNamesJSONArr.optString(i);
            if (!isInValid(className)) {
                classNames.add(className);
            }
        }

        return classNames;
    }

    private static boolean isInValid(String str) {
        return str == null || str.isEmpty() || "null".equals(str);
    }
}
