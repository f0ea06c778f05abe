package is.leap.android.core;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RelativeViewRule {

    public final IdParams idParams;

    public final String activityName;

    public final ViewProps viewProps;

    public final List<String> relationToTarget;
    //Specifies whether the anchor and the target could be the same or not.
    public final boolean isAnchorSameAsTarget;

    public final ElementMatcher target;

    public final String projectName;

    public final MatchProps regex;

    public RelativeViewRule(IdParams idParams, String activityName, ViewProps viewProps, List<String> relationToTarget, boolean isAnchorSameAsTarget, ElementMatcher target, String projectName, MatchProps regex) {
        this.idParams = idParams;
        this.activityName = activityName;
        this.viewProps = viewProps;
        this.relationToTarget = relationToTarget;
        this.isAnchorSameAsTarget = isAnchorSameAsTarget;
        this.target = target;
        this.projectName = projectName;
        this.regex = regex;
    }

    /**
     * projectName comes from the argument, not from the JSON. isAnchorSameAsTarget
     * defaults to true, and a missing activityName becomes "". Nested objects are read with
     * optJSONObject, so each nested fromJson may receive null. Every nested parser gets the same
     * supportedLocales.
     */
    public static RelativeViewRule fromJson(JSONObject jsonObject, List<String> supportedLocales, String projectName) throws JSONException {
        IdParams idParams = IdParams.fromJson(jsonObject.optJSONObject("idParams"), supportedLocales);
        String activityName = jsonObject.optString("activityName");
        boolean isAnchorSameAsTarget = jsonObject.optBoolean("isAnchorSameAsTarget", true);
        List<String> relationToTarget = JsonUtils.getStringList(jsonObject, "relationToTarget", true);
        ViewProps props = ViewProps.fromJson(jsonObject.optJSONObject("viewProps"), supportedLocales);
        ElementMatcher target = ElementMatcher.fromJson(jsonObject.optJSONObject("target"), supportedLocales);
        MatchProps regex = MatchProps.fromJson(jsonObject.optJSONObject("regex"), supportedLocales);
        return new RelativeViewRule(idParams, activityName, props, relationToTarget, isAnchorSameAsTarget, target, projectName, regex);
    }
}
