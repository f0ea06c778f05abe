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
     * A missing or malformed classNames entry yields an empty set rather than null, so toJson
     * always writes an array.
     */
    public static ClassNameFilter fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        Set<String> classset = null;
        try{
            classset = JsonUtils.getStringSet(jsonObject, "classNames", true);
        }catch (JSONException e){
            // ignored; an empty set is used instead
        }
        if (classset == null) classset = new HashSet<>();
        return new ClassNameFilter(classset);
    }

    public static JSONObject toJson(ClassNameFilter obj) throws JSONException {
        if (obj == null) return null;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("classNames", JsonUtils.toJsonArray(obj.classNames));
        return jsonObject;
    }
}
