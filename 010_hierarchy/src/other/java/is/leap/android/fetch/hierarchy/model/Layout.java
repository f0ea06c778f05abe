/*
 * Holds a snapshot of one Android view as public fields and turns it into a JSON object tree.
 * Other code fills the fields and links nodes through children, then calls toJSON on the root.
 * toJSON writes each field under its key constant and calls itself on every child, so one call on
 * the root serializes the whole tree. The live view is kept only through a weak reference, and
 * toJSON never reads it. The tree must be acyclic, since a node reachable from its own children
 * would recurse until the stack overflows.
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

/**
 * One node of the view tree. Nodes nest through children, and toJSON recurses to the full depth.
 */
public class Layout {

    /**
     * Each constant is the key that toJSON writes for the matching field, so renaming one changes
     * the output format. Most keys are snake_case, but resPkgName, importantForAccessibility,
     * importantForAccessibilityStr and drawingOrder are camelCase.
     */
    public static final String RES_PKG_NAME = "resPkgName";
    public static final String ID = "id";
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
    /**
     * LEFT, RIGHT, TOP and BOTTOM are the keys inside the nested bounds and clickable_bounds
     * objects, not in the node object itself.
     */
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";
    /**
     * COLOR_RED to COLOR_ALPHA are the keys inside the nested bg_color object.
     */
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
    public static final String DRAWING_ORDER = "drawingOrder";
    public static final String HAS_CHILD_WITH_TEXT_OR_IMAGE = "has_child_with_text_or_image";
    /**
     * toJSON reads this flag only when isViewGroup is true, so a true value on a non-group node is
     * never written.
     */
    public boolean hasChildWithTextOrImageView;
    public int importantForAccessibility;
    public String importantForAccessibilityStr;
    public boolean isViewGroup;
    public boolean isEditable;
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
    public Rect bounds;
    public Rect clickableBounds;
    /**
     * Starts as an empty list, so a new node serializes as a leaf. List order becomes the order of
     * the children array.
     */
    public List<Layout> children = new ArrayList<>();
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
    /**
     * Like the other int, float and boolean fields, this is always written, so an unset field
     * appears as 0 or false rather than being left out.
     */
    public int visibility;
    public int locationXOnScreen;
    public int locationYOnScreen;
    public String scrollParentId;
    public String tint;
    public String hint;
    public boolean isWebview;
    public boolean isHorizontalScrollView;
    public float zIndex;
    /**
     * RGBA.toRect packs the colour as left=r, top=g, right=b, bottom=a, and toJSON unpacks it in
     * that order.
     */
    public Rect rgba;
    /**
     * Stored and written as a plain string, so any JSON text in it reaches the output as a quoted
     * string and is not parsed into an array.
     */
    public String webChildren;
    public boolean isRecyclerView;
    public boolean isScreenReactNative;
    public boolean isTextView;
    public boolean isImageView;
    /**
     * Held weakly so a snapshot does not keep the view, or its Activity, from being collected.
     */
    public WeakReference<View> view;
    public float scale;
    public boolean isHorizontallyScrollable;
    public boolean isVerticallyScrollable;
    /**
     * As an Integer it can be null, which removes the drawingOrder key, while a value of 0 is
     * still written.
     */
    public Integer drawingOrder;

    /**
     * putOpt skips null values, so null Strings, bounds and drawingOrder leave their keys out.
     * putOpt throws JSONException for a NaN or infinite alpha, zIndex or scale.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject layoutJSON = new JSONObject();
        // uuid and parentUUID are copied as given, and nothing here checks that parent_uuid
        // matches the node this one is nested under.
        layoutJSON.putOpt(ID, id);
        layoutJSON.putOpt(RES_PKG_NAME, resPkgName);
        layoutJSON.putOpt(UUID, uuid);
        layoutJSON.putOpt(PARENT_UUID, parentUUID);
        layoutJSON.putOpt(TAG, tag);
        layoutJSON.putOpt(CONTENTDESC, contentDescription);
        layoutJSON.putOpt(ACCLABEL, accessibilityLabel);

        // bg_color is always written, as an empty object when there is no colour.
        JSONObject bgColorObj = new JSONObject();
        // For example, Rect(255, 0, 0, 128) becomes {"r":255,"g":0,"b":0,"a":128}.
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
        // Booleans and ints are boxed before putOpt, and a boxed value is never null, so these
        // keys are always present.
        layoutJSON.putOpt(ISSELECTED, isSelected);
        layoutJSON.putOpt(ISFOCUSED, isFocused);
        layoutJSON.putOpt(ISFOCUSABLE, isFocusable);
        layoutJSON.putOpt(ISENABLED, isEnabled);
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
        // is_view_group is always written, even when false, so a reader can tell a non-group node
        // from one that lacks the has_child key.
        layoutJSON.putOpt(IS_VIEW_GROUP, isViewGroup);

        // has_child_with_text_or_image is written only for view groups.
        if (isViewGroup) {
            layoutJSON.putOpt(HAS_CHILD_WITH_TEXT_OR_IMAGE, hasChildWithTextOrImageView);
        }

        // children is written only when the list is non-empty, so leaf nodes have no children key.
        if (children != null && !children.isEmpty()) {
            JSONArray childrenArr = new JSONArray();
            for (int i = 0; i < children.size(); i++) {
                // Each child builds its own full subtree before it is added, so the nesting depth
                // of the JSON matches the depth of the tree. A null element in the list throws
                // NullPointerException here.
                childrenArr.put(children.get(i).toJSON());
            }
            layoutJSON.putOpt(CHILDREN, childrenArr);
        }

        // Unlike bg_color, bounds and clickable_bounds are left out completely when null.
        JSONObject boundsObj = new JSONObject();
        if (bounds != null) {
            // The Rect edges are written as they are, not as a size. For example, Rect(10, 20,
            // 110, 70) gives left 10, top 20, right 110 and bottom 70, and the width of 100 is
            // left for the reader to compute.
            boundsObj.putOpt(LEFT, bounds.left);
            boundsObj.putOpt(TOP, bounds.top);
            boundsObj.putOpt(RIGHT, bounds.right);
            boundsObj.putOpt(BOTTOM, bounds.bottom);

            layoutJSON.putOpt(BOUNDS, boundsObj);
        }

        JSONObject clickableBoundsObj = new JSONObject();
        if (clickableBounds != null) {
            // Uses the same four keys as bounds. It is filled separately, so its values can differ
            // from bounds.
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
        // zIndex and scale are floats and go through the same finite-number check as alpha.
        layoutJSON.putOpt(ZINDEX, zIndex);
        layoutJSON.putOpt(IS_RECYCLERVIEW, isRecyclerView);
        layoutJSON.putOpt(IS_REACT_NATIVE_SCREEN, isScreenReactNative);
        layoutJSON.putOpt(IS_EDITABLE, isEditable);
        layoutJSON.putOpt(IMPORTANT_FOR_ACCESSIBILITY, importantForAccessibility);
        layoutJSON.putOpt(IMPORTANT_FOR_ACCESSIBILITY_STR, importantForAccessibilityStr);
        layoutJSON.putOpt(WEBVIEW_SCALE, scale);

        // A new JSONObject is built on every call, so later changes to the fields or to children
        // show up only in later calls.
        return layoutJSON;
    }
}
