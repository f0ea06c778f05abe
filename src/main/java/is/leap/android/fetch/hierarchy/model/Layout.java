/*
 * Layout is one node of a captured view hierarchy, held as public mutable fields plus a list of
 * child nodes, so a whole tree hangs off its root node. The string constants are the JSON keys
 * used when a node is written out. toJSON walks the tree depth first and turns each node into a
 * JSONObject with nested children. getFlutterHierarchyLayout goes the other way, building a Layout
 * tree from a Flutter JSON object and linking each child to its parent through parentUUID. The two
 * directions do not read and write the same keys or fields, so a round trip does not restore every
 * field.
 */
package is.leap.android.fetch.hierarchy.model;

import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Layout {

    public String id;
    public String resPkgName;
    public String uuid;
    public String parentUUID;
    public int nodeIndex;
    public String clazz;
    public float alpha;
    public String packaze;
    public String tag;
    public String accessibilityLabel;
    public String contentDescription;
    /**
     * May be null: toJSON then leaves the bounds key out entirely, and the Flutter parser sets it
     * to null when its input has no bounds object.
     */
    public Rect bounds;
    public Rect clickableBounds;
    public String text;
    public boolean isFocusable;
    public boolean isFocused;
    public boolean isSelected;
    public boolean isEnabled;
    public boolean isChecked;
    public boolean isActivated;
    public boolean isClickable;
    public boolean isLongClickable;
    public boolean isScrollContainer;
    public int visibility;
    public int locationXOnScreen;
    public int locationYOnScreen;
    /**
     * Starts as an empty list rather than null, but the field is public and can be replaced, which
     * is why toJSON still checks for null.
     */
    public List<Layout> children = new ArrayList<>();
    public String scrollParentId;
    public String tint;
    public String hint;
    public boolean isWebview;
    public String webChildren;
    public boolean isHorizontalScrollView;
    public float zIndex;
    /**
     * Holds a colour, not a rectangle: toJSON writes left as red, top as green, right as blue and
     * bottom as alpha.
     */
    public Rect rgba;
    public boolean isRecyclerView;
    public boolean isScreenReactNative;
    public boolean isEditable;
    public boolean isTextView;
    public boolean isImageView;
    public boolean isFlutterView;
    public int depth;
    public String semanticLabel;
    public boolean isInteractive;
    public boolean isViewGroup;
    public boolean hasChildWithTextOrImageView;
    public int importantForAccessibility;
    public String importantForAccessibilityStr;
    /**
     * Boxed so it can be null, in which case putOpt leaves drawingOrder out of the JSON.
     */
    public Integer drawingOrder;
    public float scale;
    /**
     * Weak, so keeping a Layout does not keep its View alive, and get() may return null once the
     * View is collected; toJSON does not write it.
     */
    public WeakReference<View> view;
    public boolean isHorizontallyScrollable;
    public boolean isVerticallyScrollable;

    /**
     * Keys written by toJSON; the Flutter parser reads its own string literals, and several of
     * them happen to match these keys.
     */
    public static final String ID = "id";
    public static final String RES_PKG_NAME = "resPkgName";
    public static final String UUID = "uuid";
    public static final String PARENT_UUID = "parent_uuid";
    public static final String NODEINDEX = "node_index";
    public static final String CLASS = "class";
    public static final String ALPHA = "alpha";
    public static final String BGCOLOR = "bg_color";
    public static final String PACKAGE = "package";
    public static final String TAG = "tag";
    public static final String ACCLABEL = "access_label";
    public static final String CONTENTDESC = "content_desc";
    public static final String BOUNDS = "bounds";
    public static final String CLICKABLE_BOUNDS = "clickable_bounds";
    public static final String TEXT = "text";
    public static final String ISFOCUSABLE = "is_focusable";
    public static final String ISFOCUSED = "is_focused";
    public static final String ISSELECTED = "is_selected";
    public static final String ISENABLED = "is_enabled";
    public static final String ISCHECKED = "is_checked";
    public static final String ISACTIVATED = "is_activated";
    public static final String ISCLICKABLE = "is_clickable";
    public static final String IS_LONG_CLICKABLE = "is_long_clickable";
    public static final String IS_TEXT_VIEW = "is_text_view";
    public static final String IS_HORIZONTALLY_SCROLLABLE = "is_horizontally_scrollable";
    public static final String IS_VERTICALLY_SCROLLABLE = "is_vertically_scrollable";
    public static final String IS_IMAGE_VIEW = "is_image_view";
    public static final String ISSCROLLCONTAINER = "is_scroll_container";
    public static final String VISIBILITY = "visibility";
    public static final String LOCATIONXONSCREEN = "location_x_on_screen";
    public static final String LOCATIONYONSCREEN = "location_y_on_screen";
    public static final String CHILDREN = "children";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";
    public static final String COLOR_RED = "r";
    public static final String COLOR_GREEN = "g";
    public static final String COLOR_BLUE = "b";
    public static final String COLOR_ALPHA = "a";
    public static final String SCROLLCONTAINER = "scrollcontainer_id";
    public static final String TINT = "tint";
    public static final String HINT = "hint";
    public static final String ISWEBVIEW = "is_webview";
    public static final String WEBCHILDREN = "web_children";
    public static final String HORIZONTALSCROLLVIEW = "is_horizontal_scrollview";
    public static final String ZINDEX = "z";
    public static final String IS_RECYCLERVIEW = "is_recyclerview";
    public static final String IS_REACT_NATIVE_SCREEN = "is_leap_react_native_screen";
    public static final String IS_EDITABLE = "is_editable";
    public static final String IMPORTANT_FOR_ACCESSIBILITY = "importantForAccessibility";
    public static final String IMPORTANT_FOR_ACCESSIBILITY_STR = "importantForAccessibilityStr";
    public static final String IS_VIEW_GROUP = "is_view_group";
    public static final String WEBVIEW_SCALE = "scale";
    public static final String IS_FLUTTER_VIEW = "is_flutter_view";
    public static final String DEPTH = "depth";
    public static final String SEMANTIC_LABEL = "semantic_label";
    public static final String IS_INTERACTIVE = "is_interactive";
    public static final String DRAWING_ORDER = "drawingOrder";
    public static final String HAS_CHILD_WITH_TEXT_OR_IMAGE = "has_child_with_text_or_image";

    /**
     * Builds the JSON for this node and, through recursion, its whole subtree. putOpt skips a key
     * whose value is null, so null strings and a null drawingOrder simply do not appear, while
     * primitive fields are always written, including false and 0. A JSONException can come out of
     * here, for instance when a float field such as alpha is NaN.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject layoutJSON = new JSONObject();
        layoutJSON.putOpt(ID, id);
        layoutJSON.putOpt(RES_PKG_NAME, resPkgName);
        layoutJSON.putOpt(UUID, uuid);
        layoutJSON.putOpt(PARENT_UUID, parentUUID);
        layoutJSON.putOpt(TAG, tag);
        layoutJSON.putOpt(CONTENTDESC, contentDescription);
        layoutJSON.putOpt(ACCLABEL, accessibilityLabel);

        // The bg_color object is always added, and it is empty when rgba is null; bounds, by
        // contrast, is omitted when null.
        JSONObject bgColorObj = new JSONObject();
        if (rgba != null) {
            bgColorObj.putOpt(COLOR_RED, rgba.left);
            bgColorObj.putOpt(COLOR_GREEN, rgba.top);
            bgColorObj.putOpt(COLOR_BLUE, rgba.right);
            bgColorObj.putOpt(COLOR_ALPHA, rgba.bottom);
        }
        layoutJSON.putOpt(BGCOLOR, bgColorObj);

        layoutJSON.putOpt(TEXT, text);
        layoutJSON.putOpt(PACKAGE, packaze);
        layoutJSON.putOpt(CLASS, clazz);
        layoutJSON.putOpt(ISSELECTED, isSelected);
        layoutJSON.putOpt(ISFOCUSED, isFocused);
        layoutJSON.putOpt(ISFOCUSABLE, isFocusable);
        layoutJSON.putOpt(ISENABLED, isEnabled);
        layoutJSON.putOpt(ISWEBVIEW, isWebview);
        layoutJSON.putOpt(ISACTIVATED, isActivated);
        layoutJSON.putOpt(ISSCROLLCONTAINER, isScrollContainer);
        layoutJSON.putOpt(VISIBILITY, visibility);
        layoutJSON.putOpt(ISCHECKED, isChecked);
        layoutJSON.putOpt(ISCLICKABLE, isClickable);
        layoutJSON.putOpt(IS_LONG_CLICKABLE, isLongClickable);
        layoutJSON.putOpt(IS_TEXT_VIEW, isTextView);
        layoutJSON.putOpt(IS_IMAGE_VIEW, isImageView);
        layoutJSON.putOpt(IS_HORIZONTALLY_SCROLLABLE, isHorizontallyScrollable);
        layoutJSON.putOpt(IS_VERTICALLY_SCROLLABLE, isVerticallyScrollable);
        layoutJSON.putOpt(NODEINDEX, nodeIndex);
        layoutJSON.putOpt(LOCATIONYONSCREEN, locationYOnScreen);
        layoutJSON.putOpt(LOCATIONXONSCREEN, locationXOnScreen);
        layoutJSON.putOpt(ALPHA, alpha);
        layoutJSON.putOpt(SCROLLCONTAINER, scrollParentId);
        layoutJSON.putOpt(HORIZONTALSCROLLVIEW, isHorizontalScrollView);
        layoutJSON.putOpt(DRAWING_ORDER, drawingOrder);
        layoutJSON.putOpt(IS_VIEW_GROUP, isViewGroup);
        // has_child_with_text_or_image is written only for view groups, so for other nodes the key
        // is absent rather than false.
        if (isViewGroup){
            layoutJSON.putOpt(HAS_CHILD_WITH_TEXT_OR_IMAGE, hasChildWithTextOrImageView);
        }
        //Adding children
        if (children != null && !children.isEmpty()) {
            // Children are written in list order, each by a recursive toJSON call, so the nesting
            // in the output mirrors the tree; the children key is left out when the list is null
            // or empty.
            JSONArray childrenArr = new JSONArray();
            for (int i = 0; i < children.size(); i++) {
                childrenArr.put(children.get(i).toJSON());
            }
            layoutJSON.putOpt(CHILDREN, childrenArr);
        }

        //Adding bounds obj
        JSONObject boundsObj = new JSONObject();
        // Example: bounds (10, 20, 110, 220) becomes {left:10, top:20, right:110, bottom:220}; no
        // bounds key is written when bounds is null.
        if (bounds != null) {
            boundsObj.putOpt(LEFT, bounds.left);
            boundsObj.putOpt(TOP, bounds.top);
            boundsObj.putOpt(RIGHT, bounds.right);
            boundsObj.putOpt(BOTTOM, bounds.bottom);
            layoutJSON.putOpt(BOUNDS, boundsObj);
        }

        //Adding clickable bounds obj
        JSONObject clickableBoundsObj = new JSONObject();
        // Same rule as bounds: omitted when null, otherwise written as its four edges.
        if (clickableBounds != null) {
            clickableBoundsObj.putOpt(LEFT, clickableBounds.left);
            clickableBoundsObj.putOpt(TOP, clickableBounds.top);
            clickableBoundsObj.putOpt(RIGHT, clickableBounds.right);
            clickableBoundsObj.putOpt(BOTTOM, clickableBounds.bottom);
            layoutJSON.putOpt(CLICKABLE_BOUNDS, clickableBoundsObj);
        }

        layoutJSON.putOpt(TINT, tint);
        layoutJSON.putOpt(HINT, hint);
        layoutJSON.putOpt(ISWEBVIEW, isWebview);
        layoutJSON.putOpt(WEBCHILDREN, webChildren);
        // zIndex is written under the short key z.
        layoutJSON.putOpt(ZINDEX, zIndex);
        layoutJSON.putOpt(IS_RECYCLERVIEW, isRecyclerView);
        layoutJSON.putOpt(IS_REACT_NATIVE_SCREEN, isScreenReactNative);
        layoutJSON.putOpt(IS_EDITABLE, isEditable);
        layoutJSON.putOpt(IMPORTANT_FOR_ACCESSIBILITY, importantForAccessibility);
        layoutJSON.putOpt(IMPORTANT_FOR_ACCESSIBILITY_STR, importantForAccessibilityStr);
        layoutJSON.putOpt(WEBVIEW_SCALE, scale);
        layoutJSON.putOpt(IS_FLUTTER_VIEW, isFlutterView);

        return layoutJSON;
    }

    /**
     * Builds a Layout subtree from a Flutter hierarchy JSON object, recursing into children and
     * passing this node's uuid as their parentUUID. uuid and class are required, because getString
     * throws JSONException when either is missing. A non-object entry in children also throws,
     * which aborts the whole build. Only a subset of fields is read, and the rest keep Java
     * defaults of null, false or 0.
     */
    public static Layout getFlutterHierarchyLayout(JSONObject flutterHierarchy, String parentUUID) throws JSONException {

        Layout currentLayout = new Layout();
        currentLayout.uuid = flutterHierarchy.getString("uuid");
        currentLayout.parentUUID = parentUUID;
        currentLayout.clazz = flutterHierarchy.getString("class");
        // optString returns an empty string for a missing key and the text null for a JSON null,
        // so both count as absent. The value is stored in id, not tag, so toJSON writes it under
        // id.
        String tag = flutterHierarchy.optString("tag");
        if (!tag.isEmpty() && !tag.equals("null")) {
            currentLayout.id = flutterHierarchy.getString("tag");
        }

        // Uses the same filter as tag: a missing key, an empty string or a JSON null leaves text
        // null.
        String text = flutterHierarchy.optString("text");
        if (!text.isEmpty() && !text.equals("null")) {
            currentLayout.text = flutterHierarchy.getString("text");
        }
        // Each flag falls back to false when its key is missing or cannot be read as a boolean.
        currentLayout.isChecked = flutterHierarchy.optBoolean("is_checked", false);
        currentLayout.isFocused = flutterHierarchy.optBoolean("is_focused", false);
        currentLayout.isSelected = flutterHierarchy.optBoolean("is_selected", false);
        currentLayout.isEnabled = flutterHierarchy.optBoolean("is_enabled", false);
        currentLayout.isWebview = flutterHierarchy.optBoolean("is_webview", false);
        // scale falls back to 0 when absent and is narrowed from double to float.
        currentLayout.scale = (float) flutterHierarchy.optDouble("scale", 0);
        String webChildren = flutterHierarchy.optString("web_children");
        if (!webChildren.isEmpty() && !webChildren.equals("null")) {
            currentLayout.webChildren = flutterHierarchy.getString("web_children");
        }

        // A missing bounds object leaves bounds null. A present object with missing edges fills
        // those edges with 0, so {left:5, top:8} gives Rect(5, 8, 0, 0).
        JSONObject bounds = flutterHierarchy.optJSONObject("bounds");
        if (bounds != null) {
            Rect rect = new Rect();
            rect.left = bounds.optInt("left", 0);
            rect.top = bounds.optInt("top", 0);
            rect.right = bounds.optInt("right", 0);
            rect.bottom = bounds.optInt("bottom", 0);
            currentLayout.bounds = rect;
        } else {
            currentLayout.bounds = null;
        }
        //Children are appended in the order they appear in the JSON
        currentLayout.children = new ArrayList<>();
        // Example: {uuid:a, class:X, children:[{uuid:b, class:Y}]} yields node a with one child b
        // whose parentUUID is a. Recursion goes as deep as the JSON nesting.
        JSONArray childrenArray = flutterHierarchy.optJSONArray("children");
        if (childrenArray != null) {
            for (int i = 0; i < childrenArray.length(); i++) {
                JSONObject childJson = childrenArray.getJSONObject(i);
                Layout childLayout = getFlutterHierarchyLayout(childJson, currentLayout.uuid);
                currentLayout.children.add(childLayout);
            }
        }

        return currentLayout;
    }

}
