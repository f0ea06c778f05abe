/*
 * Describes how to find a native view: identifier params, the activity name, a nesting string,
 * view properties, and an optional separate target element with the relation path to it. fromJson
 * builds each part from its own key or sub-object and passes the same supportedLocales to each
 * nested parser.
 */
package is.leap.android.core.data.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import is.leap.android.core.IdParams;
import is.leap.android.core.JsonUtils;
import is.leap.android.core.ViewProps;

public class NativeIdentifier {
    public final IdParams idParams;
    public final String activityName;
    public final String nesting;
    public final ViewProps viewProps;
    public final List<String> relationToTarget;
    public final boolean anchorSameAsTarget;
    public final ElementSelector target;

    public NativeIdentifier(IdParams idParams, String activityName, String nesting, ViewProps viewProps, List<String> relationToTarget, boolean anchorSameAsTarget, ElementSelector target) {
        this.idParams = idParams;
        this.activityName = activityName;
        this.nesting = nesting;
        this.viewProps = viewProps;
        this.relationToTarget = relationToTarget;
        this.anchorSameAsTarget = anchorSameAsTarget;
        this.target = target;
    }

    public static NativeIdentifier fromJson(JSONObject json, List<String> supportedLocales) throws JSONException {
        IdParams idParams = IdParams.fromJson(json.optJSONObject("idParams"), supportedLocales);
        // optString gives an empty string, not null, for a missing "activityName".
        String activityName = json.optString("activityName");
        String nesting = JsonUtils.getString(json, "nesting");
        // Defaults to true when "isAnchorSameAsTarget" is missing.
        boolean anchorSameAsTarget = json.optBoolean("isAnchorSameAsTarget", true);
        List<String> relation = JsonUtils.getStringList(json, "relationToTarget", true);
        ViewProps viewProps = ViewProps.fromJson(json.optJSONObject("viewProps"), supportedLocales);
        ElementSelector target = ElementSelector.fromJson(json.optJSONObject("target"), supportedLocales);
        return new NativeIdentifier(idParams, activityName, nesting, viewProps, relation, anchorSameAsTarget, target);
    }

    /**
     * True only for a non-null, non-empty nesting string.
     */
    public boolean hasNesting() {
        return (nesting != null && !nesting.isEmpty());
    }
}
