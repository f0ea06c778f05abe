/*
 * Pairs the ID parameters that locate a target view with optional view properties, both parsed
 * from JSON with the app's supported locales passed down. Null or empty JSON gives null. The
 * idParams object is mandatory, and the view properties are built with ViewProps.fromJson from the
 * imported core ViewProps class.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.JsonUtils;
import is.leap.android.core.ViewProps;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetViewIdentifier {

    public final IDParams idParams;
    public final ViewProps targetViewProps;

    private static final String[] MANDATORY_FIELDS = {
            "idParams",
    };

    private TargetViewIdentifier(IDParams idParams, ViewProps targetViewProps) {
        this.idParams = idParams;
        this.targetViewProps = targetViewProps;
    }

    public static TargetViewIdentifier build(JSONObject jsonObject, List<String> supportedAppLocales) throws JSONException {
        if (jsonObject == null || jsonObject.length() == 0) {
            return null;
        }
        JsonUtils.checkMandatoryKeys(jsonObject, MANDATORY_FIELDS);

        // getJSONObject throws if idParams is present but not a JSON object.
        JSONObject idParamsObj = jsonObject.getJSONObject("idParams");
        IDParams idParams = IDParams.build(idParamsObj, supportedAppLocales);
        // viewProps may be absent; optJSONObject then gives null, which is passed to fromJson.
        JSONObject viewPropsObj = jsonObject.optJSONObject("viewProps");
        ViewProps viewProps = ViewProps.fromJson(viewPropsObj, supportedAppLocales);
        return new TargetViewIdentifier(idParams, viewProps);

    }
}
