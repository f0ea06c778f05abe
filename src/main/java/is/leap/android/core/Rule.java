/*
 * Parses one targeting rule from JSON and tests it against property maps the caller supplies. A
 * rule names a property key and an operator. It also holds a threshold string, parsed on each
 * evaluation. Its dataType picks the map to read: string values for STRING, long values for the
 * others. evaluate inverts the match: a matching rule blocks showing, while a rule with null
 * fields or a missing property allows it.
 */
package is.leap.android.core;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Rule {

    public final String ruleId;
    public final String ruleName;
    public final ConfigSource propertyType;
    public final String propertyKey;
    public final ValueType dataType;
    public final ComparisonOperator operator;
    public final String value;
    public final String unit;

    public Rule(String ruleId, String ruleName, ConfigSource propertyType, String propertyKey, ValueType dataType, ComparisonOperator operator, String value, String unit) {
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.propertyType = propertyType;
        this.propertyKey = propertyKey;
        this.dataType = dataType;
        this.operator = operator;
        this.value = value;
        this.unit = unit;
    }

    /**
     * Every key except "unit" is required and makes getString throw JSONException when missing;
     * "unit" is optional and read through JsonUtils. Enum names that match no constant make
     * valueOf throw IllegalArgumentException.
     */
    public static Rule fromJson(JSONObject ruleJson) throws JSONException {
        String ruleId = ruleJson.getString("id");
        String ruleName = ruleJson.getString("name");
        String propertyTypeString = ruleJson.getString("propertyType");
        String propertyKey = ruleJson.getString("propertyKey");
        String dataTypeString = ruleJson.getString("dataType");
        String operatorString = ruleJson.getString("operator");
        String value = ruleJson.getString("value");
        String unit = JsonUtils.getString(ruleJson, "unit");

        ConfigSource propertyType = ConfigSource.valueOf(propertyTypeString);
        ValueType dataType = ValueType.valueOf(dataTypeString);
        ComparisonOperator operator = ComparisonOperator.valueOf(operatorString);

        return new Rule(ruleId, ruleName, propertyType, propertyKey, dataType, operator, value, unit);
    }

    public boolean evaluate(Map<String, Long> longProperties, Map<String, String> stringProperties) {
        boolean canShow = true;
        // An incomplete rule never blocks anything.
        if (value == null || propertyKey == null || operator == null) {
            return canShow;
        }
        // Example: INTEGER, GREATER_THAN, value "5" and property 7 give evaluateInteger true, so
        // canShow is false. If the key is absent from the map, evaluateInteger returns false and
        // canShow stays true.
        switch (dataType) {
            case STRING:
                Logger.logConfigDebug("Rule: propertyValue for propertyKey: " + propertyKey + " is " + stringProperties.get(propertyKey));
                canShow = !evaluateString(stringProperties.get(propertyKey));
                break;
            case INTEGER:
                Logger.logConfigDebug("Rule: propertyValue for propertyKey: " + propertyKey + " is " + longProperties.get(propertyKey));
                canShow = !evaluateInteger(longProperties.get(propertyKey));
                break;
            case TIME:
                Logger.logConfigDebug("Rule: propertyValue for propertyKey: " + propertyKey + " is " + longProperties.get(propertyKey));
                canShow = !evaluateTime(longProperties.get(propertyKey));
                break;
            case APP_VERSION_CODE:
                Logger.logConfigDebug("Rule: propertyValue for propertyKey: " + propertyKey + " is " + longProperties.get(propertyKey));
                canShow = !evaluateAppVersionCode(longProperties.get(propertyKey));
                break;
            default:
                throw new IllegalArgumentException("Invalid dataType");
        }
        return canShow;
    }

    @Override
    public String toString() {
        return "Rule{" + "id='" + ruleId + '\'' + ", name='" + ruleName + '\'' + ", propertyType=" + propertyType + ", propertyKey='" + propertyKey + '\'' + ", dataType=" + dataType + ", operator=" + operator + ", value='" + value + '\'' + ", unit='" + unit + '\'' + '}';
    }

    /**
     * Only IS and IS_NOT are valid for strings, compared case-sensitively with equals; any other
     * operator throws.
     */
    public final boolean evaluateString(String propertyValue) {
        if (propertyValue == null) {
            return false;
        }
        if (operator == ComparisonOperator.IS) {
            return propertyValue.equals(value);
        } else if (operator == ComparisonOperator.IS_NOT) {
            return !(propertyValue.equals(value));
        }
        throw new IllegalArgumentException("Invalid Operator key for String");
    }

    public final boolean evaluateInteger(Long propertyValue) {
        if (propertyValue == null) {
            return false;
        }
        switch (operator) {
            case IS_EQUAL_TO:
                // Long.parseLong throws NumberFormatException when value is not a whole number, on
                // every call that reaches a comparison.
                return propertyValue == Long.parseLong(value);
            case IS_NOT_EQUAL_TO:
                return propertyValue != (Long.parseLong(value));
            case GREATER_THAN:
                return propertyValue > (Long.parseLong(value));
            case LESS_THAN:
                return propertyValue < (Long.parseLong(value));
            default:
                throw new IllegalArgumentException("Invalid Operator key for integer");
        }
    }

    /**
     * Differs from evaluateInteger by also supporting >= and <= and by throwing for
     * IS_NOT_EQUAL_TO.
     */
    public final boolean evaluateAppVersionCode(Long propertyValue) {
        if (propertyValue == null) {
            return false;
        }
        switch (operator) {
            case IS_EQUAL_TO:
                return propertyValue == Long.parseLong(value);
            case GREATER_THAN:
                return propertyValue > (Long.parseLong(value));
            case LESS_THAN:
                return propertyValue < (Long.parseLong(value));
            case GREATER_THAN_OR_EQUAL_TO:
                return propertyValue >= (Long.parseLong(value));
            case LESS_THAN_OR_EQUAL_TO:
                return propertyValue <= (Long.parseLong(value));
            default:
                throw new IllegalArgumentException("Invalid Operator key for app version code");
        }
    }

    public final boolean evaluateTime(Long propertyValue) {
        if (propertyValue == null) {
            return false;
        }
        // The multipliers treat the property, and a threshold with no unit, as seconds. Unit names
        // match case-sensitively, so any other unit, null or empty keeps a factor of 1.
        long unitMultiplier = 1;
        if (unit != null && !unit.isEmpty()) {
            switch (unit) {
                case "Minutes":
                    unitMultiplier = 60;
                    break;
                case "Hours":
                    unitMultiplier = 60 * 60;
                    break;
            }
        }

        // Example: value "2", unit "Hours" and TIME_ELAPSED_GREATER_THAN give a threshold of 7200,
        // so 8000 elapsed returns true and evaluate reports the rule as blocking.
        switch (operator) {
            case TIME_ELAPSED_GREATER_THAN:
                return propertyValue > (Long.parseLong(value) * unitMultiplier);
            case TIME_ELAPSED_LESS_THAN:
                return propertyValue < (Long.parseLong(value) * unitMultiplier);
            default:
                throw new IllegalArgumentException("Invalid Operator key for integer");
        }
    }


}
