/*
 * Holds a single condition (identifier, type, condition, value). fromJson fills it with optString,
 * so every missing key becomes an empty string rather than null, and only a null JSON object gives
 * a null result.
 */
package is.leap.android.core;

import org.json.JSONObject;

public class ElementCondition {

  public String identifier;

  public String type;

  public String condition;
  public String value;

  public ElementCondition(String identifier, String type, String condition, String value) {
    this.identifier = identifier;
    this.type = type;
    this.condition = condition;
    this.value = value;
  }

  public static ElementCondition fromJson(JSONObject itemConditionObj) {
    if (itemConditionObj == null) return null;

    String identifier = itemConditionObj.optString("identifier");
    String condition = itemConditionObj.optString("condition");
    String type = itemConditionObj.optString("type");
    String value = itemConditionObj.optString("value");

    return new ElementCondition(identifier, type, condition, value);
  }
}
