/*
 * Wraps a string-to-string map of extra display properties parsed from JSON and reads values back
 * as int, string or boolean.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.JsonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtraProps {

    public final Map<String, String> props;

    public ExtraProps(Map<String, String> props) {
        this.props = props;
    }

    public static ExtraProps build(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        Map<String, String> props = JsonUtils.toStringMap(jsonObject);
        return new ExtraProps(props);
    }

    /**
     * A missing key gives -1, a value such as "12" parses to 12, and a present non-numeric value
     * makes Integer.parseInt throw NumberFormatException.
     */
    public int getIntProp(String key) {
        String value = props.get(key);

        if (value == null) {
            return -1;
        }

        return Integer.parseInt(value);
    }

    public String getStringProp(String key) {
        return props.get(key);
    }

    /**
     * The default applies only to a missing key; any present value other than true, ignoring case,
     * parses as false.
     */
    public boolean getBooleanProp(String key, boolean defaultValue) {
        String value = props.get(key);

        if (value == null) {
            return defaultValue;
        }

        return Boolean.parseBoolean(value);
    }
}
