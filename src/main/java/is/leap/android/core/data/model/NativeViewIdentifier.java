/*
 * Describes how to locate a native view: id parameters, an activity name, a nesting string, view
 * properties, the relation to a target, and the target itself. build reads each part from JSON. It
 * passes the nested idParams, viewProps and target objects to their own builders along with the
 * supported app locales; each of these objects is null when its key is absent. hasNesting reports
 * whether a nesting value is present.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.JsonUtils;
import is.leap.android.core.ViewProps;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeViewIdentifier {

    public final IDParams idParams;
    public final String activityName;
    public final String nesting;
    public final ViewProps viewProps;
    public final List<String> relationToTarget;
    public final boolean isAnchorSameAsTarget;
    public final TargetViewIdentifier targetViewIdentifier;

    public NativeViewIdentifier(IDParams idParams, String activityName, String nesting,
                                ViewProps viewProps, List<String> relationToTarget,
                                boolean isAnchorSameAsTarget, TargetViewIdentifier targetViewIdentifier) {
        this.idParams = idParams;
        this.activityName = activityName;
        this.nesting = nesting;
        this.viewProps = viewProps;
        this.relationToTarget = relationToTarget;
        this.isAnchorSameAsTarget = isAnchorSameAsTarget;
        this.targetViewIdentifier = targetViewIdentifier;
    }

    public static NativeViewIdentifier build(JSONObject jsonObject, List<String> supportedAppLocales) throws JSONException {

        JSONObject idParamsObj = jsonObject.optJSONObject("idParams");
        IDParams idParams = IDParams.build(idParamsObj, supportedAppLocales);

        String activityName = jsonObject.optString("activityName");

        // Read with JsonUtils.getString rather than optString; hasNesting treats a null value and
        // an empty one the same.
        String nesting = JsonUtils.getString(jsonObject, "nesting");

        // A missing key yields true.
        boolean isAnchorSameAsTarget = jsonObject.optBoolean("isAnchorSameAsTarget", true);

        List<String> relationToTarget = JsonUtils.getStringList(jsonObject, "relationToTarget", true);

        JSONObject viewPropsObj = jsonObject.optJSONObject("viewProps");
        ViewProps viewProps = ViewProps.fromJson(viewPropsObj, supportedAppLocales);

        JSONObject targetObj = jsonObject.optJSONObject("target");
        TargetViewIdentifier targetViewIdentifier = TargetViewIdentifier.build(targetObj, supportedAppLocales);

        return new NativeViewIdentifier(idParams, activityName, nesting, viewProps, relationToTarget, isAnchorSameAsTarget, targetViewIdentifier);
    }

    /**
     * Both null and empty strings count as no nesting.
     */
    public boolean hasNesting() {
        return nesting != null && !nesting.isEmpty();
    }
}
