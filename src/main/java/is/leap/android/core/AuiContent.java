/*
 * Parses the "auiContent" JSON object into a base URL and a set of resource references, one per
 * non-blank entry of its "content" array. parse picks the base URL, and parseContents resolves
 * every entry against that URL and the project directory through ResourceRef.create.
 */
package is.leap.android.core;

import is.leap.android.core.data.LeapCoreCache;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuiContent {
    public final Set<ResourceRef> contents;
    public final String baseUrl;

    public AuiContent(Set<ResourceRef> contents, String baseUrl) {
        this.contents = contents;
        this.baseUrl = baseUrl;
    }


    public static AuiContent parse(JSONObject auiContentJson, String projectDirectory) throws JSONException {
        if (auiContentJson == null) return null;
        String baseUrl = auiContentJson.optString("baseUrl");
        // When self-hosting is on, the cached self-hosting base URL replaces the JSON "baseUrl"
        // and is also the baseUrl returned, so every resource resolves against it.
        if (LeapCoreCache.isSelfHosted) {
            baseUrl = LeapCoreCache.selfHostingBaseUrl;
        }
        Set<ResourceRef> contents = parseContents(baseUrl, auiContentJson, projectDirectory);
        return new AuiContent(contents, baseUrl);
    }

    public static Set<ResourceRef> parseContents(String baseUrl, JSONObject auiContentJson, String projectDirectory) throws JSONException {
        Set<ResourceRef> contents = new HashSet<>();
        // getJSONArray throws JSONException when "content" is missing, so a present auiContent
        // object must carry that array.
        JSONArray contentArray = auiContentJson.getJSONArray("content");
        for (int c = 0; c < contentArray.length(); c++) {
            String contentUrl = contentArray.getString(c);
            // Blank or null-literal entries are skipped rather than turned into references with an
            // empty path.
            if (JsonUtils.isBlankOrNullLiteral(contentUrl)) {
                continue;
            }
            ResourceRef resourceRef = ResourceRef.create(baseUrl, projectDirectory, contentUrl);
            // The set holds references equal by resolved URL, so two entries that resolve to the
            // same URL end up as one element.
            contents.add(resourceRef);
        }
        return contents;
    }
}
