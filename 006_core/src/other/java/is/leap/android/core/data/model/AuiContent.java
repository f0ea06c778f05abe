/*
 * Holds a base URL and a list of content entries parsed from JSON, and can combine several
 * instances into one.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuiContent {
    public final String baseUrl;
    public final List<String> contents;

    public AuiContent(String baseUrl, List<String> contents) {
        this.baseUrl = baseUrl;
        this.contents = contents;
    }

    /**
     * Returns null for null input. baseUrl is required, because getString throws when it is
     * absent.
     */
    public static AuiContent fromJson(JSONObject content) throws JSONException {
        if(content == null)
            return null;
        String baseUrl = content.getString("baseUrl");
        List<String> contents = JsonUtils.getStringList(content, "content", false);
        return new AuiContent(baseUrl, contents);
    }

    /**
     * Joins the contents in list order and keeps the baseUrl of the last element. For example, [A
     * with x, B with y and z] gives baseUrl B with x, y, z. Null or empty input returns null.
     */
    public static AuiContent merge(List<AuiContent> auiContents){
        if(auiContents == null || auiContents.isEmpty())
            return null;
        String baseUrl = null;
        List<String> mergedContent = new ArrayList<>();
        for(AuiContent auiContent: auiContents) {
            baseUrl = auiContent.baseUrl;
            mergedContent.addAll(auiContent.contents);
        }
        return new AuiContent(baseUrl,mergedContent);
    }
}
