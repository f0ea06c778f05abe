/*
 * Holds a set of class names and converts it to and from a JSON object under the "classNames" key.
 */
package is.leap.android.core;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassNameFilter {
    public final Set<String> classNames;

    public ClassNameFilter(Set<String> classNames) {
        this.classNames = classNames;
    }

    /**
     * A null object yields null; a JSONException or a null set yields a filter with an empty set,
     * so classNames is never null when built here.
     */
    public static ClassNameFilter fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        Set<String> classNames = null;
        try{
            classNames = JsonUtils.getStringSet(jsonObject, "classNames", true);
        }catch (JSONException e){
            // ignored; an empty set is used instead
        }
        if (classNames == null) classNames = new HashSet<>();
        return new ClassNameFilter(classNames);
    }

    public static JSONObject toJson(ClassNameFilter filter) throws JSONException {
        if (filter == null) return null;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("classNames", JsonUtils.toJsonArray(filter.classNames));
        return jsonObject;
    }
}
