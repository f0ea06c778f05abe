/*
 * Converts a set of class names to and from a JSON object under the "classNames" key; both
 * directions return null for null input.
 */
package is.leap.android.core;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassNamesConfig {
    public final Set<String> classNames;

    public ClassNamesConfig(Set<String> classNames) {
        this.classNames = classNames;
    }

    public static ClassNamesConfig fromJson(JSONObject classesInfoJSON) {
        if (classesInfoJSON == null) return null;

        Set<String> classNames = null;
        try {
            // A JSONException is swallowed here, and a missing or unreadable list becomes an empty
            // set below, so a parse failure still yields a config with no names.
            classNames = JsonUtils.getStringSet(classesInfoJSON, "classNames", true);
        } catch (JSONException ignored) { }

        if (classNames == null) classNames = new HashSet<>();
        return new ClassNamesConfig(classNames);
    }

    public static JSONObject toJson(ClassNamesConfig classNamesConfig) throws JSONException {
        if (classNamesConfig == null) return null;

        JSONObject config = new JSONObject();
        config.put("classNames", JsonUtils.toJsonArray(classNamesConfig.classNames));
        return config;
    }
}
