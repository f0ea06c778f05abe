/*
 * Models one tag condition as four strings: identifier, data type, condition and value. Instances
 * come from the static build over JSON, or from chaining setters on an existing instance and
 * calling build(), which copies the four fields into a new object. The Type and Condition
 * annotations list the allowed strings, but nothing here enforces them.
 */
package is.leap.android.core.data.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

public class TagIdentifier {
    String identifier;
    String type;
    String condition;
    String value;

    /**
     * Package-private, so code outside the package obtains instances through the static build.
     */
    TagIdentifier(String identifier, String type, String condition, String value) {
        this.identifier = identifier;
        this.type = type;
        this.condition = condition;
        this.value = value;
    }

    public static final String KEY = "identifier";
    public static final String TYPE = "type";
    public static final String CONDITION = "condition";
    public static final String VALUE = "value";
    public static final String CONJUNCTION = "conjunction";

    /**
     * Each setter mutates this instance and returns it, so calls can be chained before build().
     */
    public TagIdentifier setCondition(String condition) {
        this.condition = condition;
        return this;
    }

    public TagIdentifier setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public TagIdentifier setType(String type) {
        this.type = type;
        return this;
    }

    public TagIdentifier setValue(String value) {
        this.value = value;
        return this;
    }

    /**
     * The copy is independent: later setter calls on this instance do not change it.
     */
    public TagIdentifier build() {
        return new TagIdentifier(this.identifier, this.type, this.condition, this.value);
    }

    public String getType() {
        return type;
    }

    public String getCondition() {
        return condition;
    }

    public String getValue() {
        return value;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Null input gives null, and a missing key becomes "" through optString. The value is always
     * read as text, so a JSON number 5 becomes "5" and has to be interpreted using type.
     */
    public static TagIdentifier build(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        String identifier = jsonObject.optString(KEY);
        String condition = jsonObject.optString(CONDITION);
        String type = jsonObject.optString(TYPE);

        String value;
        value = jsonObject.optString(VALUE);

        return new TagIdentifier(identifier, type, condition, value);
    }


    /**
     * Allowed values for dataTypes
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        String INT = "int";
        String FLOAT = "float";
        String DOUBLE = "double";
        String BOOLEAN = "boolean";
        String STRING = "String";
    }

    /**
     * Allowed values for Condition
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Condition {
        String EQUALS = "equals";
        String NOT_EQUALS = "not_equals";
        String CONTAINS = "contains";
        String STARTS_WITH = "starts_with";
        String ENDS_WITH = "ends_with";
        String LESS_THAN = "less_than";
        String LESS_THAN_EQUAL = "less_than_equal";
        String MORE_THAN = "more_than";
        String MORE_THAN_EQUAL = "more_than_equal";

        String EXISTS = "exists";
        String NOT_EXIST = "doesnt_exist";
    }
}
