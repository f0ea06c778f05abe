/*
 * Describes how to find a view: the identifiers read from JSON, the search type chosen from them,
 * and locale-keyed text and hint maps. build reads the identifier strings through JsonUtils and
 * derives searchType with getSearchType. It then drops text entries for unsupported locales,
 * rejects objects with no usable identifier, and defaults the text-matching mode.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.JsonUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IDParams {

    public final String searchType; //The type of the id params - TAG, R_ID, AR_ID, CONTENT_DESC, className
    public final String className;
    public final String contentDesc;
    public final String tag;
    public final String rID;
    public final String arID;
    public final String resPkgName;
    public final Map<String, String> text;
    public final Map<String, String> hint;
    public final String textRegex;

    public IDParams(String searchType, String className, String contentDesc, String tag, String rID, String arID, String resPkgName, Map<String, String> text, Map<String, String> hint, String textRegex) {
        this.searchType = searchType;
        this.className = className;
        this.contentDesc = contentDesc;
        this.tag = tag;
        this.rID = rID;
        this.arID = arID;
        this.resPkgName = resPkgName;
        this.text = text;
        this.hint = hint;
        this.textRegex = textRegex;
    }

    public static IDParams build(JSONObject jsonObject, List<String> supportedAppLocales) throws JSONException {

        if (jsonObject == null) {
            return null;
        }
        String resPkgName = JsonUtils.getString(jsonObject, "resPkgName");

        String contentDesc = JsonUtils.getString(jsonObject, "CONTENT_DESC");
        String tag = JsonUtils.getString(jsonObject, "TAG");
        String rId = JsonUtils.getString(jsonObject, "R_ID");
        String arId = JsonUtils.getString(jsonObject, "AR_ID");
        // className is passed as null here, so a built IDParams never gets the "className" search
        // type. searchType is null when none of the four ids is present.
        String searchType = getSearchType(rId, arId, tag, contentDesc, null);
        String className = JsonUtils.getString(jsonObject, "className");
        Map<String, String> text = JsonUtils.toNestedStringMap(jsonObject, "text");
        Map<String, String> hint = JsonUtils.toNestedStringMap(jsonObject, "hint");

        if (text != null && supportedAppLocales != null) {
            // Removing through the key-set iterator drops the entry from text itself. Example:
            // text {"en": "Pay", "fr": "Payer"} with supported locales ["en"] leaves {"en":
            // "Pay"}. The filter runs only when both text and the locale list are non-null.
            Set<String> localeKeys = text.keySet();
            Iterator<String> localeIterator = localeKeys.iterator();
            while (localeIterator.hasNext()) {
                String locale = localeIterator.next();
                if (!supportedAppLocales.contains(locale)) {
                    localeIterator.remove();
                }
            }
        }

        // className, resPkgName and textRegex do not count toward validity. A text map emptied by
        // the locale filter is still non-null and so still passes.
        if (tag == null && rId == null && arId == null && contentDesc == null && text == null && hint == null) {
            throw new JSONException("Invalid IDParams. Must have a TAG or R_ID or AR_ID or CONTENT_DESC or text or hint");
        }
        String textRegex = JsonUtils.getString(jsonObject, "textRegex");
        // A missing textRegex and an empty one both fall back to "textEquals".
        if (textRegex == null || textRegex.isEmpty()) {
            textRegex = "textEquals";
        }
        return new IDParams(searchType, className, contentDesc, tag, rId, arId, resPkgName, text, hint, textRegex);
    }

    /**
     * Returns the first non-null argument in the order R_ID, AR_ID, TAG, CONTENT_DESC, className.
     * For rID null, arID null, tag "t" and contentDesc "d" it returns "TAG".
     */
    public static String getSearchType(String rID, String arID, String tag, String contentDesc, String className) {
        if (rID != null) {
            return "R_ID";
        }
        if (arID != null) {
            return "AR_ID";
        }
        if (tag != null) {
            return "TAG";
        }
        if (contentDesc != null) {
            return "CONTENT_DESC";
        }
        if (className != null) {
            return "className";
        }
        return null;
    }

}
