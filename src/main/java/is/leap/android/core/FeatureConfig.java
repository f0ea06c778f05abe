/*
 * Holds four optional view-filter and icon settings and converts them to and from JSON. fromJson
 * hands each sub-object to its own parser, and toJson writes the results back under the same four
 * keys. A config read and written again therefore keeps its key names.
 */
package is.leap.android.core;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureConfig {
    public final StopConfig iconOptions;

    /**
     * The JSON keys differ from the field names: opaqueViewFilter is stored under
     * "filterByOpaqueViews" and hideDescendantsFilter under "filterByNoHideDescendants", so a
     * renamed key must change in both fromJson and toJson.
     */
    public final OpacityConfig opaqueViewFilter;
    public final ClassNameFilter hideDescendantsFilter;
    public final ClassNamesConfig doNotFilter;

    public FeatureConfig(OpacityConfig opaqueViewFilter, ClassNameFilter hideDescendantsFilter, ClassNamesConfig doNotFilter, StopConfig iconOptions) {
        this.opaqueViewFilter = opaqueViewFilter;
        this.hideDescendantsFilter = hideDescendantsFilter;
        this.doNotFilter = doNotFilter;
        this.iconOptions = iconOptions;
    }

    /**
     * Each filter is optional. optJSONObject yields null for a missing or non-object key, and each
     * sub-parser receives that null.
     */
    public static FeatureConfig fromJson(JSONObject jsonObject) {
        // A null input yields null rather than a config whose four filters are all null.
        if (jsonObject == null) return null;
        OpacityConfig opaqueViewFilter = OpacityConfig.fromJson(jsonObject.optJSONObject("filterByOpaqueViews"));
        ClassNameFilter hideDescendantsFilter = ClassNameFilter.fromJson(jsonObject.optJSONObject("filterByNoHideDescendants"));
        ClassNamesConfig doNotFilter = ClassNamesConfig.fromJson(jsonObject.optJSONObject("doNotFilter"));
        StopConfig iconOptions = StopConfig.fromJson(jsonObject.optJSONObject("iconOptions"));
        return new FeatureConfig(opaqueViewFilter, hideDescendantsFilter, doNotFilter, iconOptions);
    }

    /**
     * putOpt skips null values, so absent filters are left out of the output rather than written
     * as JSON null.
     */
    public static JSONObject toJson(FeatureConfig obj) throws JSONException {
        // A null config yields null, so the caller gets no object instead of an empty one.
        if (obj == null) return null;
        JSONObject jsonObject = new JSONObject();
        jsonObject.putOpt("filterByOpaqueViews", OpacityConfig.toJson(obj.opaqueViewFilter));
        jsonObject.putOpt("filterByNoHideDescendants", ClassNameFilter.toJson(obj.hideDescendantsFilter));
        jsonObject.putOpt("doNotFilter", ClassNamesConfig.toJson(obj.doNotFilter));
        jsonObject.putOpt("iconOptions", StopConfig.toJson(obj.iconOptions));
        return jsonObject;
    }
}
