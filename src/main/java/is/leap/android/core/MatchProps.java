/*
 * Parses and holds the properties used to match an element, such as activity name, tag, resource
 * ids, content description and per-key text and hint maps. fromJson reads a JSON object, trims the
 * text map to the allowed keywords and rejects objects with no usable property. getValueByKey then
 * looks up single string properties by their JSON key.
 */
package is.leap.android.core;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchProps {
    public final String className;
    public final String activityName;
    public final String contentDesc;
    public final String tag;
    public final String rId;
    public final String arId;
    public final Map<String, String> text;
    public final Map<String, String> hint;

    public MatchProps(String className, String activityName, String contentDesc, String tag, String rId,
                      String androidRId, Map<String, String> textMap, Map<String, String> hintMap) {
        this.className = className;
        this.activityName = activityName;
        this.contentDesc = contentDesc;
        this.tag = tag;
        this.rId = rId;
        this.arId = androidRId;
        this.text = textMap;
        this.hint = hintMap;
    }

    /**
     * Returns null for a null object but throws when the object carries none of the checked
     * properties. For example, {"className":"Button"} alone throws, because className is not part
     * of the validity check.
     */
    public static MatchProps fromJson(JSONObject json, List<String> keywords) throws JSONException {
        if (json == null) return null;
        String className = JsonUtils.getString(json, "className");
        String activityName = JsonUtils.getString(json, "activityName");
        String contentDesc = JsonUtils.getString(json, "CONTENT_DESC");
        String tag = JsonUtils.getString(json, "TAG");
        String rId = JsonUtils.getString(json, "R_ID");
        String arId = JsonUtils.getString(json, "AR_ID");
        Map<String, String> textMap = JsonUtils.toNestedStringMap(json, "text");
        Map<String, String> hintMap = JsonUtils.toNestedStringMap(json, "hint");
        // Drops text entries whose key is absent from keywords, editing the map in place through
        // the iterator. For example, text {"en":"Pay","fr":"Payer"} with keywords ["en"] leaves
        // {"en":"Pay"}. A null keywords list keeps every entry.
        if (textMap != null && keywords != null) {
            for (Iterator<String> iterator = textMap.keySet().iterator(); iterator.hasNext(); ) {
                if (!keywords.contains(iterator.next())) {
                    iterator.remove();
                }
            }
        }
        // Runs after filtering, but a text map emptied by the filter is still non-null, so it
        // alone still passes this check.
        if (activityName == null && tag == null && rId == null && arId == null
                && contentDesc == null && textMap == null && hintMap == null) {
            throw new JSONException("Invalid Regex. Must have a activityName or TAG or R_ID or AR_ID or CONTENT_DESC or text or hint");
        }
        return new MatchProps(className, activityName, contentDesc, tag, rId, arId, textMap, hintMap);
    }

    // Returns the value stored for the given property key, or null for an unknown key
    public static String getValueByKey(MatchProps matchProps, String key) {
        if (matchProps==null || key==null) return null;
        // Keys match the JSON names used in fromJson; "activityName", "text" and "hint" are not
        // cased here, so they fall through to null like any unrecognised key.
        switch (key) {
            case "className":
                return matchProps.className;
            case "CONTENT_DESC":
                return matchProps.contentDesc;
            case "TAG":
                return matchProps.tag;
            case "R_ID":
                return matchProps.rId;
            case "AR_ID":
                return matchProps.arId;
        }
        return null;
    }

}
