/*
 * Builds a holder for the class names found in a feature JSON object's "classNames" array, using
 * the parser from FilterByNoHideDescendantsFeature, so both features read that array the same way;
 * a null JSON object gives null.
 */
package is.leap.android.creator.model.feature;

import java.util.Set;

import org.json.JSONObject;

public class DoNotFilterFeature {
    public final Set<String> classNames;

    private DoNotFilterFeature(Set<String> classNames) {
        this.classNames = classNames;
    }

    public static DoNotFilterFeature build(JSONObject featureObj) {

        if (featureObj == null) return null;

        Set<String> classNames = FilterByNoHideDescendantsFeature.convertJSONArrToStringSet(featureObj);
        return new DoNotFilterFeature(classNames);
    }
}
