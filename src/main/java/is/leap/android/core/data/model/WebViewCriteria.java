/*
 * Holds the criteria that pick out a web view: an activity name, optional identifiers and a url.
 * fromJson builds it from JSON and derives idType through IdParams.resolveIdType. equals treats
 * the receiver as a pattern whose null fields act as wildcards, so a sparse criteria can be
 * compared against a fully populated one.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.IdParams;
import is.leap.android.core.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewCriteria {
    public final String rId;
    public final String arId;
    public final String tag;
    public final String className;
    public final String activityName;
    public final String url;
    public final String idType;


    public WebViewCriteria(String activityName, String rId, String arId, String tag, String className, String url, String idType) {
        this.activityName = activityName;
        this.rId = rId;
        this.arId = arId;
        this.tag = tag;
        this.className = className;
        this.url = url;
        this.idType = idType;
    }

    /**
     * Returns null for null input and throws JSONException when activityName is absent or no
     * identifier is given.
     */
    public static WebViewCriteria fromJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            return null;

        // JSONObject.getString throws JSONException when the key is absent, so unlike the other
        // keys activityName is mandatory.
        String activityName = jsonObject.getString("activityName");
        String rId = JsonUtils.getString(jsonObject, "R_ID");
        String arId = JsonUtils.getString(jsonObject, "AR_ID");
        String tag = JsonUtils.getString(jsonObject, "TAG");
        String className = JsonUtils.getString(jsonObject, "className");
        String url = JsonUtils.getString(jsonObject, "url");

        // At least one element identifier is required. A url alone is rejected.
        if (tag == null && rId == null && arId == null && className == null) {
            throw new JSONException("Invalid IDParams. Must have a TAG or R_ID or AR_ID or className");
        }

        // The fourth argument is passed as null.
        String idType = IdParams.resolveIdType(rId, arId, tag, null, className);
        return new WebViewCriteria(activityName, rId, arId, tag, className, url, idType);
    }

    /**
     * A null field on this object matches any value on the other one. Non-null fields must be
     * equal. idType is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null)
            return false;

        // A non-null argument of another type makes this cast throw ClassCastException instead of
        // returning false.
        WebViewCriteria webViewCriteria = (WebViewCriteria) obj;
        // Matching is one-directional: with this.url null and the other url "a" the result is
        // true, but swapped it is false because "a" does not equal null.
        return !(activityName != null && !activityName.equals(webViewCriteria.activityName))
                && !(className != null && !className.equals(webViewCriteria.className))
                && !(arId != null && !arId.equals(webViewCriteria.arId))
                && !(rId != null && !rId.equals(webViewCriteria.rId))
                && !(tag != null && !tag.equals(webViewCriteria.tag))
                && !(url != null && !url.equals(webViewCriteria.url));
    }
}
