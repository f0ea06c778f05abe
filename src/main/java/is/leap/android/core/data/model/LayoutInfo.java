package is.leap.android.core.data.model;

import android.view.Gravity;

import org.json.JSONObject;

/*
"layoutInfo": {
   "alignment": "bottom_left",
   "style": {
      "shape": "border_rectangle",
      "height": 200,
      "width": 300,
      "bgColor": "#E5001A"
   },
   "dismissAction": {
      "type": "navigationLink",
      "title": "CLOSE",
      "action": "ACTION_STOP_EXECUTION",
      "subTitle": "Close"
   }
},
"layoutInfo": {
   "alignment": "top_right",
   "style": {
      "shape": "border_rectangle",
      "height": 250,
      "width": 300,
      "bgColor": "#E5001A"
   },
   "dismissAction": {
      "type": "button",
      "title": "BUTTON",
      "action": "ACTION_STOP_EXECUTION",
      "subTitle": "Close",
      "bgColor": "#E5001A"
   }
},
 */

public class LayoutInfo {

    /**
     * alignment and style can be reassigned after build, but dismissAction cannot.
     */
    public String alignment;
    public Style style;
    public final DismissAction dismissAction;

    public LayoutInfo(String alignment, Style style, DismissAction dismissAction) {
        this.alignment = alignment;
        this.style = style;
        this.dismissAction = dismissAction;
    }

    public static LayoutInfo build(JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }


        // Defaults to "center" when absent. Style.fromJSON and DismissAction.build receive null when
        // their objects are missing.
        String alignment = jsonObject.optString("alignment", "center");

        JSONObject styleObj = jsonObject.optJSONObject("style");
        Style layoutStyle = Style.fromJSON(styleObj);

        JSONObject actionObj = jsonObject.optJSONObject("dismissAction");
        DismissAction layoutAction = DismissAction.build(actionObj);

        return new LayoutInfo(alignment, layoutStyle, layoutAction);

    }

    /**
     * Maps an alignment name to Gravity flags. For example, "top_left" gives TOP | START. START
     * and END follow layout direction, so they swap sides in right-to-left layouts. Null, empty
     * and unknown names give CENTER.
     */
    public static int getAlignment(String alignment) {
        if (alignment == null || alignment.isEmpty()) {
            return Gravity.CENTER;
        }

        // The match is case-sensitive, so "TOP" falls to the default, CENTER.
        switch (alignment) {
            case "top":
            case "top_center":
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case "top_left":
                return Gravity.TOP | Gravity.START;
            case "top_right":
                return Gravity.TOP | Gravity.END;
            case "bottom":
            case "bottom_center":
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case "bottom_left":
                return Gravity.BOTTOM | Gravity.START;
            case "bottom_right":
                return Gravity.BOTTOM | Gravity.END;
            case "left":
            case "left_center":
            case "start":
                return Gravity.START | Gravity.CENTER_VERTICAL;
            // "right" and "right_center" add CENTER_VERTICAL. "end" below does the same, as
            // "start" is grouped with left.
            case "right":
            case "right_center":
                return Gravity.END | Gravity.CENTER_VERTICAL;
            case "end":
                return Gravity.END | Gravity.CENTER_VERTICAL;
            case "center":
            default:
                return Gravity.CENTER;
        }
    }

}
