package is.leap.android.creator.model.feature;

import org.json.JSONObject;

public class FilterByOpaqueViewsFeature {

    public final int opacityLimit;

    public FilterByOpaqueViewsFeature(int opacityLimit) {
        this.opacityLimit = opacityLimit;
    }

    /**
     * Null input gives null. A missing or non-numeric opacityLimit falls back to 240 through
     * optInt.
     */
    public static FilterByOpaqueViewsFeature build(JSONObject featureObj) {
        if (featureObj == null) return null;
        // Setting 240 as the default value if the "opacityLimit" property is missing in JSON.
        int opacityLimit = featureObj.optInt("opacityLimit", 240);
        return new FilterByOpaqueViewsFeature(opacityLimit);
    }
}
