/*
 * Parses and validates the identifiers used to match a view: resource ids, tag, content
 * description, class name, and per-locale text and hint maps. fromJson drops text entries for
 * locales outside supportedLocales, rejects input with no usable identifier, and picks a match
 * type through resolveMatchType.
 */
package is.leap.android.core.data.model;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import is.leap.android.core.util.JsonUtils;

public class IdParams {
    public final String matchType;
    public final String className;
    public final String contentDesc;
    public final String tag;
    public final String rId;
    public final String arId;
    public final Map<String, String> text;
    public final Map<String, String> hint;
    public final String textMatchMode;


    public IdParams(String matchType, String className, String contentDesc, String tag, String rId, String arId, Map<String, String> text, Map<String, String> hint, String textMatchMode) {
        this.matchType = matchType;
        this.className = className;
        this.contentDesc = contentDesc;
        this.tag = tag;
        this.rId = rId;
        this.arId = arId;
        this.text = text;
        this.hint = hint;
        this.textMatchMode = textMatchMode;
    }

    /**
     * Returns null for a null object instead of throwing, and a null supportedLocales turns off
     * text filtering.
     */
    public static IdParams fromJson(JSONObject json, List<String> supportedLocales) {
        if (json == null) return null;
        String contentDesc = JsonUtils.getStringOrNull(json, "CONTENT_DESC");
        String tag = JsonUtils.getStringOrNull(json, "TAG");
        String rId = JsonUtils.getStringOrNull(json, "R_ID");
        String arId = JsonUtils.getStringOrNull(json, "AR_ID");
        // className is passed as null here, so fromJson never yields the "className" match type;
        // the type is null when only text or hint identify the view.
        String matchType = resolveMatchType(rId, arId, tag, contentDesc, null);
        String className = JsonUtils.getStringOrNull(json, "className");
        Map<String, String> text = JsonUtils.getStringMap(json, "text");
        Map<String, String> hint = JsonUtils.getStringMap(json, "hint");
        if (text != null && supportedLocales != null) {
            // Entries are removed through the iterator, editing the map in place; for example text
            // {en: "Go", fr: "Aller"} with supportedLocales [en] keeps only en.
            for (Iterator<String> it = text.keySet().iterator(); it.hasNext(); ) {
                String localeCode = it.next();
                if (supportedLocales.contains(localeCode)) continue;
                it.remove();
            }
        }
        // A text map emptied by the filter does not count as an identifier.
        if (tag == null && rId == null && arId == null && contentDesc == null && (text == null || text.isEmpty()) && hint == null) {
            // hint passes this check whenever it is non-null, even if empty, because only text is
            // tested for emptiness.
            throw new JSONException("Invalid IDParams. Must have a TAG or R_ID or AR_ID or CONTENT_DESC or text or hint");
        }
        // The value of "textRegex" becomes the match mode, and a null or empty value falls back to
        // "textEquals".
        String textMatchMode = JsonUtils.getStringOrNull(json, "textRegex");
        if (textMatchMode == null || textMatchMode.isEmpty()) {
            textMatchMode = "textEquals";
        }
        return new IdParams(matchType, className, contentDesc, tag, rId, arId, text, hint, textMatchMode);
    }

    /**
     * Precedence is R_ID, then AR_ID, TAG, CONTENT_DESC and className; for example rId and tag
     * both set gives "R_ID".
     */
    public static String resolveMatchType(String rId, String arId, String tag, String contentDesc, String className) {
        if (rId != null) return "R_ID";
        if (arId != null) return "AR_ID";
        if (tag != null) return "TAG";
        if (contentDesc != null) return "CONTENT_DESC";
        return className != null ? "className" : null;
    }
}
