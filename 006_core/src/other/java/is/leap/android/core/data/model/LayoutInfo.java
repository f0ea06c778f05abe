/*
 * Describes where and how an assist is laid out: an alignment name, a Style and a DismissAction
 * parsed from JSON. getAlignment converts alignment names into Android Gravity flags for
 * placement.
 */
package is.leap.android.core.data.model;

import android.view.Gravity;

import org.json.JSONObject;

public class LayoutInfo {
    /**
     * Kept as the raw name; getAlignment turns it into Gravity flags.
     */
    public String alignment;
    public Style style;
    public final DismissAction dismissAction;

    public LayoutInfo(String alignment, Style style, DismissAction dismissAction) {
        this.alignment = alignment;
        this.style = style;
        this.dismissAction = dismissAction;
    }

    public static LayoutInfo build(JSONObject layout) {
        if (layout == null) {
            return null;
        }

        // A missing alignment defaults to "center"; a missing style or dismissAction object is
        // passed as null to its own fromJson.
        String alignment = layout.optString("alignment", "center");
        Style style = Style.fromJson(layout.optJSONObject("style"));
        DismissAction action = DismissAction.fromJson(layout.optJSONObject("dismissAction"));
        return new LayoutInfo(alignment, style, action);
    }

    /**
     * Maps alignment names to Gravity flags. Null, empty and unknown names center. Aliases share a
     * value, so "top" equals "top_center". "end" gets the same vertical centering as "right".
     */
    public static int getAlignment(String alignment) {
        if (alignment == null || alignment.isEmpty()) {
            return Gravity.CENTER;
        }
        // Matching is case-sensitive. Example: "bottom_right" gives BOTTOM | END, the bottom
        // trailing corner, while "Top" or "middle" reaches the default and centers.
        switch (alignment) {
            case "top_center":
            case "top":
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case "top_right":
                return Gravity.TOP | Gravity.END;
            case "top_left":
                return Gravity.TOP | Gravity.START;
            case "bottom_center":
            case "bottom":
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case "bottom_right":
                return Gravity.BOTTOM | Gravity.END;
            case "bottom_left":
                return Gravity.BOTTOM | Gravity.START;
            case "left_center":
            case "left":
            case "start":
                return Gravity.CENTER_VERTICAL | Gravity.START;
            case "right_center":
            case "right":
                return Gravity.CENTER_VERTICAL | Gravity.END;
            case "end":
                return Gravity.CENTER_VERTICAL | Gravity.END;
            default:
                return Gravity.CENTER;
        }
    }
}
