/*
 * Builds a set of class names from a JSON properties object, returning null when no properties are
 * given and reusing the parser from FilterByNoHideDescendantsFeature.
 */
package is.leap.android.creator.model;

import java.util.Set;

import org.json.JSONObject;

public class DoNotFilterFeature {
    public final Set<String> classNames;

    private DoNotFilterFeature(Set<String> classNames) {
        this.classNames = classNames;
    }

    public static DoNotFilterFeature build(JSONObject doNotFilterProperties) {
        if (doNotFilterProperties == null) {
            return null;
        }

        final Set<String> classNames = FilterByNoHideDescendantsFeature.convertJSONArrToStringSet(doNotFilterProperties);
        return new DoNotFilterFeature(classNames);
    }
}
