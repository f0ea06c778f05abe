/*
 * Holds two flags for whether an assist is dismissed by a click outside it or on its anchor,
 * parsed from JSON with both false by default.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class DismissAction {

    public final boolean outsideClick;
    public final boolean onAnchorClick;

    public DismissAction() {
        this.outsideClick = false;
        this.onAnchorClick = false;
    }

    public DismissAction(boolean outsideClick, boolean onAnchorClick) {
        this.outsideClick  = outsideClick;
        this.onAnchorClick = onAnchorClick;
    }

    /**
     * Null input gives null, not a default instance. The JSON keys outsideDismiss and
     * dismissOnAnchorClick map to outsideClick and onAnchorClick.
     */
    public static DismissAction build(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        boolean outsideDismiss     = jsonObject.optBoolean("outsideDismiss", false);
        boolean dismissOnAnchorClick = jsonObject.optBoolean("dismissOnAnchorClick", false);
        return new DismissAction(outsideDismiss, dismissOnAnchorClick);
    }
}
