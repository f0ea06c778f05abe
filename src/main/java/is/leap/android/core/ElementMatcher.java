/*
 * Parses a view-matching condition into id parameters plus optional view properties and regex
 * props, passing the same match keywords to each parser. A null or empty object gives null. A
 * missing idParams key throws JSONException, while absent viewProps or regex reach their parsers
 * as null.
 */
package is.leap.android.core;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ElementMatcher {

  public final IdParams idParams;
  public final ViewProps viewProps;
  public final MatchProps regex;
  public static final String[] requiredKeys = new String[] {"idParams"};

  public ElementMatcher(IdParams idParams, ViewProps viewProps, MatchProps regex) {
    this.idParams = idParams;
    this.viewProps = viewProps;
    this.regex = regex;
  }

  public static ElementMatcher fromJson(JSONObject viewConditionJsonObject, List<String> matchKeywords)
      throws JSONException {
    if (viewConditionJsonObject == null || viewConditionJsonObject.length() == 0) return null;

    JsonUtils.checkMandatoryKeys(viewConditionJsonObject, requiredKeys);

    IdParams idParams =
        IdParams.fromJson(
            viewConditionJsonObject.getJSONObject("idParams"), matchKeywords);
    ViewProps viewProps =
        ViewProps.fromJson(viewConditionJsonObject.optJSONObject("viewProps"), matchKeywords);
    MatchProps regex =
        MatchProps.fromJson(viewConditionJsonObject.optJSONObject("regex"), matchKeywords);

    return new ElementMatcher(idParams, viewProps, regex);
  }
}
