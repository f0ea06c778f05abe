/*
 * Parses an element selector made of required id parameters and optional view properties. The
 * caller's supportedIdentifiers list is passed to both parsers. A null or empty JSON object gives
 * null before any key validation runs.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.IdParams;
import is.leap.android.core.JsonUtils;
import is.leap.android.core.ViewProps;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to represent a ElementSelector JSON Object
 * {
 * "idParams": { ... },
 * "viewProps": { ... }
 * }
 */
public class ElementSelector {

    private static final String[] REQUIRED_KEYS = { "idParams" };

    public final IdParams idParams;
    public final ViewProps viewProps;

    // <editor-fold desc="Constructors">
    private ElementSelector(IdParams idParams, ViewProps viewProps) {
        this.idParams = idParams;
        this.viewProps = viewProps;
    }
    // </editor-fold>

    // <editor-fold desc="Parse JSON">
    public static ElementSelector fromJson(JSONObject json, List<String> supportedIdentifiers) throws JSONException {
        // An empty object counts as no selector rather than a missing-key error.
        if (json == null || json.length() == 0)
            return null;

        JsonUtils.checkMandatoryKeys(json, REQUIRED_KEYS); // required keys validation

        IdParams idParams = IdParams.fromJson(json.getJSONObject("idParams"), supportedIdentifiers);
        // optJSONObject yields null when "viewProps" is absent, and ViewProps.fromJson then
        // returns null.
        ViewProps viewProps = ViewProps.fromJson(json.optJSONObject("viewProps"), supportedIdentifiers);

        return new ElementSelector(idParams, viewProps);
    }
    // </editor-fold>
}
