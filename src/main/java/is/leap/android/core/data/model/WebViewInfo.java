/*
 * Identifies a WebView in the host app by activity name, one or more view identifiers and an
 * optional URL. build reads it from JSON, rejects objects with none of TAG, R_ID, AR_ID or
 * className, and derives searchType from those identifiers. equals compares only the fields set on
 * the receiving object.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewInfo {
    public final String className;
    public final String rID;
    public final String tag;
    public final String activityName;
    public final String arID;
    public final String url;
    public final String searchType;

    public WebViewInfo(String activityName, String rID, String arID, String tag, String className, String url, String searchType) {
        this.activityName = activityName;
        this.rID = rID;
        this.arID = arID;
        this.tag = tag;
        this.className = className;
        this.url = url;
        this.searchType = searchType;
    }

    public static WebViewInfo build(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            return null;

        // getString throws when "activityName" is missing, whereas the keys read through
        // JsonUtils.getString may come back null and are checked below.
        String activityName = jsonObject.getString("activityName");
        String rId = JsonUtils.getString(jsonObject, "R_ID");
        String arId = JsonUtils.getString(jsonObject, "AR_ID");
        String tag = JsonUtils.getString(jsonObject, "TAG");
        String className = JsonUtils.getString(jsonObject, "className");
        String url = JsonUtils.getString(jsonObject, "url");

        if (tag == null && rId == null && arId == null && className == null)
            throw new JSONException("Invalid IDParams. Must have a TAG or R_ID or AR_ID or className");

        String searchType = IDParams.getSearchType(rId, arId, tag, null, className);

        return new WebViewInfo(activityName, rId, arId, tag, className, url, searchType);
    }

    /**
     * Matching is one-sided: a null field on this object accepts any value. For example, an object
     * with only activityName "Main" equals any other object whose activityName is "Main", but not
     * always the other way round.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        WebViewInfo webInfoObject = (WebViewInfo) o;
        if (this.activityName != null && !this.activityName.equals(webInfoObject.activityName))
            return false;

        if (this.className != null && !this.className.equals(webInfoObject.className))
            return false;

        if (this.arID != null && !this.arID.equals(webInfoObject.arID))
            return false;

        if (this.rID != null && !this.rID.equals(webInfoObject.rID))
            return false;

        if (this.tag != null && !this.tag.equals(webInfoObject.tag))
            return false;

        return this.url == null || this.url.equals(webInfoObject.url);
    }
}
