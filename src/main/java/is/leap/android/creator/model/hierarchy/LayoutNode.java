/*
 * Describes one view in a captured layout tree: identity strings, state flags, on-screen geometry
 * and a list of child nodes. toJSON turns a node and, recursively, all of its descendants into
 * nested JSON objects with snake_case keys. Nothing here builds nodes, so callers fill the public
 * fields directly.
 */
package is.leap.android.creator.model.hierarchy;

import android.graphics.Rect;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutNode {

    /** Background color; left, top, right and bottom hold r, g, b and a */
    public Rect backgroundColor;

    public String nodeId;

    public String tag;
    public String uuid;
    public String contentDesc;
    public String text;
    public String packageName;
    public String className;

    public String accessLabel;

    public int locationYOnScreen;
    public int locationXOnScreen;
    public int nodeIndex;
    public boolean isFocusable;
    public boolean isFocused;
    public boolean isSelected;
    public boolean isEnabled;
    public boolean isScrollContainer;
    public boolean isActivated;
    public boolean isChecked;
    public boolean isClickable;
    public boolean isLongClickable;
    public Rect bounds;

    public Rect clickableBounds;
    public float alpha;

    /**
     * Written under the key z rather than elevation.
     */
    public float elevation;

    /**
     * May be null or empty; in either case toJSON writes an empty children array.
     */
    public List<LayoutNode> children;

    public String scrollContainerId;
    public boolean isHorizontalScrollview;


    public String hint;


    public String tint;
    public boolean isWebview;
    public String webChildren;
    public boolean isRecyclerview;
    public boolean isLeapReactNativeScreen;


    /**
     * String fields that are null are left out because putOpt skips null values, while every int,
     * float and boolean is always written.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject nodeJSON = new JSONObject();

        nodeJSON.putOpt("id", nodeId);
        nodeJSON.putOpt("uuid", uuid);
        nodeJSON.putOpt("tag", tag);
        nodeJSON.putOpt("content_desc", contentDesc);

        nodeJSON.putOpt("access_label", accessLabel);

        //bgColor parsing
        JSONObject bgColorObject = new JSONObject();
        // bg_color is always present and is an empty object when there is no background colour,
        // whereas bounds and clickable_bounds are omitted entirely when null.
        if (backgroundColor != null) {
            bgColorObject.putOpt("r", backgroundColor.left);
            bgColorObject.putOpt("g", backgroundColor.top);
            bgColorObject.putOpt("b", backgroundColor.right);
            bgColorObject.putOpt("a", backgroundColor.bottom);
        }
        nodeJSON.putOpt("bg_color", bgColorObject);

        nodeJSON.putOpt("text", text);
        nodeJSON.putOpt("package", packageName);
        nodeJSON.putOpt("class", className);
        nodeJSON.putOpt("is_selected", isSelected);
        nodeJSON.putOpt("is_focused", isFocused);
        nodeJSON.putOpt("is_focusable", isFocusable);
        nodeJSON.putOpt("is_enabled", isEnabled);
        nodeJSON.putOpt("is_activated", isActivated);
        nodeJSON.putOpt("is_scroll_container", isScrollContainer);
        nodeJSON.putOpt("is_checked", isChecked);
        nodeJSON.putOpt("is_clickable", isClickable);
        nodeJSON.putOpt("is_long_clickable", isLongClickable);
        nodeJSON.putOpt("node_index", nodeIndex);
        nodeJSON.putOpt("location_y_on_screen", locationYOnScreen);
        nodeJSON.putOpt("location_x_on_screen", locationXOnScreen);
        nodeJSON.putOpt("alpha", alpha);
        nodeJSON.putOpt("scrollcontainer_id", scrollContainerId);
        nodeJSON.putOpt("is_horizontal_scrollview", isHorizontalScrollview);

        //children parse
        JSONArray childrenArray = new JSONArray();

        if (this.children != null && this.children.size() != 0) {

            // Each child serialises itself through this same method, so the output nests as deep
            // as the tree, and a JSONException from any descendant propagates out of the top call.
            for (int i = 0; i < this.children.size(); i++) {

                childrenArray.put(this.children.get(i).toJSON());
            }
        }

        nodeJSON.putOpt("children", childrenArray);

        //bounds
        JSONObject boundsObject = new JSONObject();

        // Keys left, top, right and bottom copy the Rect's edges, so a Rect(0, 100, 1080, 250)
        // becomes {left:0, top:100, right:1080, bottom:250}.
        if (bounds != null) {

            boundsObject.putOpt("left", bounds.left);
            boundsObject.putOpt("top", this.bounds.top);
            boundsObject.putOpt("right", this.bounds.right);
            boundsObject.putOpt("bottom", this.bounds.bottom);

            nodeJSON.putOpt("bounds", boundsObject);
        }

        //Clickable bounds
        JSONObject clickableBoundsObject = new JSONObject();

        // Same shape as bounds, written under clickable_bounds only when the field is set.
        if (clickableBounds != null) {

            clickableBoundsObject.putOpt("left", clickableBounds.left);
            clickableBoundsObject.putOpt("top", this.clickableBounds.top);
            clickableBoundsObject.putOpt("right", this.clickableBounds.right);
            clickableBoundsObject.putOpt("bottom", this.clickableBounds.bottom);

            nodeJSON.putOpt("clickable_bounds", clickableBoundsObject);
        }


        nodeJSON.putOpt("tint", tint);
        nodeJSON.putOpt("hint", hint);
        nodeJSON.putOpt("is_webview", isWebview);
        nodeJSON.putOpt("web_children", webChildren);
        nodeJSON.putOpt("z", elevation);
        nodeJSON.putOpt("is_recyclerview", isRecyclerview);

        //react native
        nodeJSON.putOpt("is_leap_react_native_screen", isLeapReactNativeScreen);

        return nodeJSON;

    }
}
