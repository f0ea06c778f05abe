/*
 * Parses a scrolling parent's uuid and app-bar flag from JSON into immutable fields. A missing
 * uuid makes build throw JSONException, while a missing isAppBarLayout key means false.
 */
package is.leap.android.core.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrollingParentInfo {
    public final String uuid;
    public final boolean isAppbarLayout;

    public ScrollingParentInfo(String uuid, boolean isAppbarLayout) {
        this.uuid = uuid;
        this.isAppbarLayout = isAppbarLayout;
    }

    public static ScrollingParentInfo build(JSONObject details) throws JSONException {
        if(details == null){
            return null;
        }
        final String uuid = details.getString("uuid");
        final boolean isAppBarLayout = details.optBoolean("isAppBarLayout", false);
        return new ScrollingParentInfo(uuid, isAppBarLayout);
    }
}
