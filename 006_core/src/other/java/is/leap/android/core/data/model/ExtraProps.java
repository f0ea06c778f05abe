/*
 * Wraps a string-to-string property map parsed from JSON and reads typed values from it.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.Map;

import org.json.JSONObject;

public class ExtraProps {

    public final Map<String, String> props;

    public ExtraProps(Map<String, String> props) {
        this.props = props;
    }

    public static ExtraProps build(JSONObject meta) {
        if (meta == null) {
            return null;
        }

        return new ExtraProps(JsonUtils.toStringMap(meta));
    }

    /**
     * Returns -1 for a missing key; a non-numeric value throws NumberFormatException.
     */
    public int getIntProp(String propertyName) {
        String propertyValue = props.get(propertyName);
        if(propertyValue == null) return -1;
        return Integer.parseInt(propertyValue);
    }

    public String getStringProp(String propertyName){
        return props.get(propertyName);
    }

    /**
     * A missing key gives the default; any value present other than "true" (case ignored) gives
     * false.
     */
    public boolean getBooleanProp(String propertyName, boolean defaultValue){
        String propertyValue = props.get(propertyName);
        if(propertyValue == null) return  defaultValue;
        return Boolean.parseBoolean(propertyValue);
    }


}
