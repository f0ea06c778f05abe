/*
 * Reads the "opacityLimit" integer from a properties object, using 240 when the key is absent or
 * cannot be read as an int, and returns null for null properties.
 */
package is.leap.android.creator.model;

import org.json.JSONObject;

public class FilterByOpaqueViewsFeature {
    public static final String OPACITY_LIMIT_KEY = "opacityLimit";
    public static final int OPACITY_LIMIT_FALLBACK = 240;

    public final int opacityLimit;

    public FilterByOpaqueViewsFeature(int opacityLimit) {
        this.opacityLimit = opacityLimit;
    }

    public static FilterByOpaqueViewsFeature build(JSONObject opaqueProperties) {
        if (opaqueProperties == null) {
            return null;
        }

        // optInt also accepts numeric strings, so "200" gives 200, while "abc" falls back to 240.
        int opacityLimit = opaqueProperties.optInt(OPACITY_LIMIT_KEY, OPACITY_LIMIT_FALLBACK);
        return new FilterByOpaqueViewsFeature(opacityLimit);
    }
}
