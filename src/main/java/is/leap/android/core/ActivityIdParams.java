/*
 * Parses a screen identifier from JSON and compares identifiers field by field, so a partially
 * specified identifier can match a fuller one. fromJson checks that an activity name and at least
 * one element id are present. The constructor accepts any values, including all nulls.
 */
package is.leap.android.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifies a screen by activity name plus optional id fields read from JSON. key holds the id
 * type chosen by IdParams.resolveIdType.
 */
public class ActivityIdParams {

    public final String activityName;
    public final String rId;
    public final String arId;
    public final String tag;
    public final String className;
    public final String url;
    public final String key;

    public ActivityIdParams(String activityName, String rId, String arId, String tag, String className, String url, String key) {
        this.activityName = activityName;
        this.rId = rId;
        this.arId = arId;
        this.tag = tag;
        this.className = className;
        this.url = url;
        this.key = key;
    }

    /**
     * A null object yields null rather than an exception, so callers must check the result.
     */
    public static ActivityIdParams fromJson(JSONObject jsonObject) throws JSONException {
        if(jsonObject == null){
            return null;
        }
        // getString throws JSONException when activityName is missing, so this field is required.
        String activityName = jsonObject.getString("activityName");
        String rId = JsonUtils.getString(jsonObject, "R_ID");
        String arId = JsonUtils.getString(jsonObject, "AR_ID");
        String tag = JsonUtils.getString(jsonObject, "TAG");
        String className = JsonUtils.getString(jsonObject, "className");
        String url = JsonUtils.getString(jsonObject, "url");

        // A url alone is not enough: at least one of TAG, R_ID, AR_ID or className must be
        // present.
        if(tag == null && rId == null && arId == null && className == null){
            throw new JSONException("Invalid IDParams. Must have a TAG or R_ID or AR_ID or className");
        }
        // The key is derived only after the id check above has passed, from the same values that
        // are stored.
        String key = IdParams.resolveIdType(rId, arId, tag, null, className);
        return new ActivityIdParams(activityName, rId, arId, tag, className, url, key);
    }

    @Override
    public boolean equals(Object other) {
        // A field is compared only when it is non-null on this object, so null fields act as
        // wildcards and the result depends on direction. If this holds activityName "Main" and tag
        // "t", and the other holds the same plus rId "5", this is equal to the other. The reverse
        // comparison fails on rId. key is never compared.
        if(!(other instanceof ActivityIdParams)){
            return false;
        }else {
            ActivityIdParams idp = (ActivityIdParams) other;
            if(activityName != null && !activityName.equals(idp.activityName)){
                return false;
            }

            if(className != null && !className.equals(idp.className)){
                return false;
            }

            if (arId != null && !arId.equals(idp.arId)) {
                return false;
            }

            if (rId != null && !rId.equals(idp.rId)) {
                return false;
            }

            if (tag != null && !tag.equals(idp.tag)) {
                return false;
            }

            if (url != null && !url.equals(idp.url)){
                return false;
            }
        }
        return true;
    }
}
