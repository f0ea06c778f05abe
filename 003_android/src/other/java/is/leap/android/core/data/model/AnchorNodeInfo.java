/*
 * Holds anchor settings parsed from a JSON object: a view uuid, auto-focus and auto-scroll flags,
 * optional focus and scroll scripts, and optional scrolling-parent details. build reads the JSON
 * once into immutable fields. The Views themselves are looked up in ViewRegistry by uuid on every
 * getter call, so a getter returns null when no registered view has that uuid.
 */
package is.leap.android.core.data.model;

import android.view.View;

import is.leap.android.core.ViewRegistry;

import org.json.JSONException;
import org.json.JSONObject;

public class AnchorNodeInfo {

    public final String uuid;
    public final boolean autoFocus;
    public final boolean autoScroll;
    public final String autoFocusScript;
    public final String scrollToViewScript;
    public final ScrollingParentInfo scrollingParentInfo;
    public AnchorNodeInfo(String uuid, boolean autoFocus, boolean autoScroll,
                          String autoFocusScript, String scrollToViewScript,
                          ScrollingParentInfo scrollingParentInfo) {
        this.uuid = uuid;
        this.autoFocus = autoFocus;
        this.autoScroll = autoScroll;
        this.autoFocusScript = autoFocusScript;
        this.scrollToViewScript = scrollToViewScript;
        this.scrollingParentInfo = scrollingParentInfo;
    }

    public static AnchorNodeInfo build(final JSONObject details) throws JSONException {
        if(details == null){
            return null;
        }
        // uuid is required: getString throws JSONException when the key is missing, and build
        // passes that on to its caller.
        final String uuid = details.getString("uuid");
        final boolean autoFocus = details.optBoolean("autoFocus", false);
        // Both flags default to false when their keys are absent.
        final boolean autoScroll = details.optBoolean("autoScroll", false);

        final JSONObject scrollingParentJson = details.optJSONObject("scrollingParentInfo");
        final ScrollingParentInfo scrollingParentInfo;
        if(scrollingParentJson != null){
            scrollingParentInfo = ScrollingParentInfo.build(scrollingParentJson);
        }else{
            scrollingParentInfo = null;
        }
        final String autoFocusScript, scrollToViewScript;
        // Each script stays null when its key is absent, so callers can tell a missing script from
        // a present one.
        autoFocusScript = details.has("autoFocusScript") ? details.getString("autoFocusScript") : null;
        scrollToViewScript = details.has("scrollToViewScript") ? details.getString("scrollToViewScript") : null;
        return new AnchorNodeInfo(uuid, autoFocus, autoScroll, autoFocusScript, scrollToViewScript, scrollingParentInfo);
    }

    public View getAnchorView() {
        if(this.uuid == null){
            return null;
        }
        return ViewRegistry.getInstance().findViewByUuid(this.uuid);
    }

    /**
     * Returns null when there is no scrolling parent or it carries no uuid.
     */
    public View getScrollingParentView(){
        if(this.scrollingParentInfo != null && this.scrollingParentInfo.uuid != null){
            return ViewRegistry.getInstance().findViewByUuid(this.scrollingParentInfo.uuid);
        }
        return null;
    }
}
