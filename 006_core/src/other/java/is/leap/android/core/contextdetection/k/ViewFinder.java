/*
 * Locates a target Android view in a snapshot tree of visible views, and checks view properties
 * against stored criteria. buildTree walks the live hierarchy once and drops views that are
 * hidden, zero-size, horizontally off-screen, Leap-owned or without content. It also computes each
 * node's touch-relevant bounds and prunes overlapping siblings in z order. findView then searches
 * that ViewNode tree depth-first. A node matches when findByIdentifier accepts its view, an
 * optional index path and a ViewProps check pass, and, if the anchor differs from the target, a
 * relative path of parent, sibling and child steps reaches a view that also passes the target
 * selector. All state lives in the arguments; no fields are kept.
 */
package is.leap.android.core.contextdetection.k;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.model.ColorValue;
import is.leap.android.core.data.model.ElementSelector;
import is.leap.android.core.data.model.IdParams;
import is.leap.android.core.data.model.NativeIdentifier;
import is.leap.android.core.data.model.ViewNode;
import is.leap.android.core.data.model.ViewProps;
import is.leap.android.core.util.DeviceIdUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Pure static utility class.
 */
public class ViewFinder {


    /**
     * Returns the first matching view in pre-order: the current node is tried before its children,
     * and children are tried in list order, which after buildTree's sort means lowest z first. A
     * null node, or a node whose view is gone, yields null. The target's idParams is read without
     * a null check.
     */
    public static View findView(ViewNode curr, Resources resources, String appPackage, NativeIdentifier target, String labelText) {
        if(curr == null) return null;
        View currView = curr.getView();
        if(currView == null) return null;

        View targetElement = findByIdentifier(currView, resources, labelText, appPackage, target.idParams);
        if(targetElement != null) {
            // The nesting path is applied to the identifier match, so the identifier may pick an
            // ancestor and the index path descends to the real anchor. A broken path returns null
            // for this whole subtree instead of going on to the children.
            if(target.hasNesting()) {
                targetElement = navigateIndexPath(targetElement, target.nesting);
                if (targetElement == null) return null;
            }
            // A failed property check also returns null at once and skips the children, whereas a
            // failed relation step below falls through to the child search.
            if (!matchesCriteria(targetElement, target.viewProps, labelText)) {
                return null;
            }
            if(target.anchorSameAsTarget) {
                return targetElement;
            } else{
                // relationToTarget walks from the anchor to the real target; for example
                // ["P","C1"] goes to the anchor's parent and then to that parent's second child.
                // The view reached must still satisfy the nested target selector.
                targetElement = navigatePath(targetElement, target.relationToTarget);
                if(targetElement != null){
                    if(matchesCriteriaGroup(targetElement, resources, labelText, appPackage, target.target)){
                        return targetElement;
                    }
                }
            }
        }

        List<ViewNode> children = curr.children;
        if(children == null || children.isEmpty()) return null;

        // A child is only descended into when its subtree holds a view with the wanted id or tag,
        // which prunes branches that cannot contain the anchor; with no match type every child is
        // searched.
        for (ViewNode vn : children) {
            View v = vn.getView();
            if(!matchesIdentifier(v, target.idParams, resources, appPackage)) {
                continue;
            }

            targetElement = findView(vn, resources, appPackage, target, labelText);
            if(targetElement != null) return targetElement;
        }
        return null;
    }


    /**
     * Builds the view tree from the root layout.
     * Applies ignore criteria: invisible, Leap UI, off-screen, empty leaf groups.
     */
    public static ViewNode buildTree(View root, Resources resources, int screenWidth) {
        // A null root gives null. The returned node's own clipBounds and bounds are not set here,
        // only those of its children.
        if (root == null) return null;

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            List<ViewNode> children = new ArrayList<>();

            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // Bounds come from DeviceIdUtil.getBounds and are checked before recursing, so an
                // ignored view's whole subtree is skipped.
                Rect bounds = DeviceIdUtil.getBounds(child);
                if(shouldIgnore(child, screenWidth, bounds, resources)){
                    LeapLogger.debug("Ignoring View : " + child.toString());
                    continue;
                }
                ViewNode childNode = buildTree(child, resources, screenWidth);
                if (childNode != null) {
                    // clipBounds must be set before computeBounds runs on this node below, because
                    // computeBounds clamps the result to it.
                    childNode.clipBounds = bounds;
                    children.add(childNode);
                }
            }

            // Bounds are filled bottom-up: each recursive buildTree call has already set its own
            // children's bounds, so computeBounds here finds child.bounds present and seldom
            // recurses.
            for(ViewNode child : children){
                child.bounds = computeBounds(child);
            }

            // Sorting puts the highest-z sibling last, which filterOverlapping relies on when it
            // walks from the end of the list.
            if(children.size() > 1) {
                sortByZ(children);
                filterOverlapping(children);
            }

            if (children.isEmpty() && !root.isClickable() && !root.isFocusable()                    // Prevent losing clickable leaf views with no children
                            && !root.isLongClickable()) {
                return null;                                                                        // Prune this group — it has no children after filtering
            }
            return new ViewNode(root, children);
        }

        // A non-group leaf is kept only if it looks like content; otherwise it returns null and is
        // left out of the parent's list.
        if (!isContentView(root)) {                                                                 // value views like text, button, image...
            LeapLogger.debug("Invalid view: removed: "+ root.toString());
            return null;
        }

        return new ViewNode(root);
    }

    /**
     * A view is kept only if it is drawn (alpha above zero and VISIBLE), is not Leap UI, has
     * nonzero width and height, and overlaps the screen horizontally. A ViewGroup with no children
     * and no click, focus or long-click handling is also dropped. Vertical position is not
     * checked.
     */
    @SuppressWarnings("ConstantConditions")
    // isEmptyLeaf -> check handles group.children empty, else not leaf viewGroup
    private static boolean shouldIgnore(View v, int screenWidth, Rect bounds, Resources resources) {
        return v.getAlpha() <= 0
                        || v.getVisibility() != View.VISIBLE
                        || isLeapView(v)
                        || (v instanceof ViewGroup && isEmptyLeaf((ViewGroup) v))                   // no childrens, invalid view
                        || bounds.width() == 0
                        || bounds.height() == 0
                        || isOffscreen(bounds, screenWidth)
                        ;
    }

    /**
     * A clickable or long-clickable view uses its own clipBounds; any other node uses the union of
     * its children's bounds clipped to its own clipBounds, or null when there is nothing to
     * measure. For example, children at (10,10,50,50) and (40,20,120,60) give the union
     * (10,10,120,60), which clipped to (0,0,100,100) becomes (10,10,100,60).
     */
    private static Rect computeBounds(ViewNode node) {
        View v;
        if (node != null && (v = node.getView()) != null && (v.isClickable() || v.isLongClickable())) {
            // if your current value view is touchable the visibleRect is valid
            return node.clipBounds;
        }

        if (node != null && node.children != null) {
            Rect bounds = new Rect();
            boolean first = true;

            for (ViewNode child : node.children) {
                // A child without stored bounds is computed on demand; null results are skipped so
                // they do not stretch the union.
                Rect childBounds = child.bounds != null ? child.bounds : computeBounds(child);

                if (childBounds == null) {
                    continue; // Skip invalid children
                }

                bounds.left = first ? childBounds.left : Math.min(bounds.left, childBounds.left);
                bounds.top = first ? childBounds.top : Math.min(bounds.top, childBounds.top);
                bounds.right = first ? childBounds.right : Math.max(bounds.right, childBounds.right);
                bounds.bottom = first ? childBounds.bottom : Math.max(bounds.bottom, childBounds.bottom);

                first = false;
            }

            // An empty union, including the case where no child contributed and the rectangle
            // stayed all zero, yields null rather than a zero rectangle.
            if (bounds.isEmpty()) {
                return null;
            }

            // Clamping each edge keeps the result inside the node's own visible area, so children
            // that overflow the parent do not widen it.
            bounds.left = bounds.left < node.clipBounds.left ? node.clipBounds.left : bounds.left;
            bounds.top = bounds.top < node.clipBounds.top ? node.clipBounds.top : bounds.top;
            bounds.right = bounds.right > node.clipBounds.right ? node.clipBounds.right : bounds.right;
            bounds.bottom = bounds.bottom > node.clipBounds.bottom ? node.clipBounds.bottom : bounds.bottom;

            return bounds;
        }

        return null;
    }

    /**
     * Remove views completely hidden behind siblings with higher z-index.
     */
    private static void filterOverlapping(List<ViewNode> children) {

        // Iterate from top to bottom (Reverse order of z-order)
        for (int i = children.size() - 1; i > 0; i--) {

            //sometimes children may get deleted and index invalid is happeneing
            int index = i <= children.size() - 1 ?  i : children.size() - 1;
            // Removals shrink the list while i still counts from an older size, so index is
            // clamped to the current last element. An index of zero leaves nothing below to
            // compare, and the walk ends.
            if (index == 0) {
                break;
            }
            // next pass continues below the index actually processed
            i = index;

            // The top node is compared with each lower sibling. Removal is by identity, and only
            // elements at or after j shift, so the remaining lower indexes stay valid.
            ViewNode top = children.get(index);

            // Check against all children below (lower z-index)
            for (int j = index - 1; j >= 0; j--) {

                ViewNode below = children.get(j);

                // Fast check: bounds contains
                if(top.bounds == null){
                    // Without computed bounds the top node's clipBounds are used. When they cover
                    // the lower sibling's clipBounds, it is the top node that is dropped, and its
                    // inner scan stops.
                    if(top.clipBounds.contains(below.clipBounds)){
                        children.remove(top);
                        break;
                    }
                } else if (top.bounds.contains(below.clipBounds)
                                || (below.bounds != null && top.bounds.contains(below.bounds))) {
                    // Bottom view is completely covered by a top view
                    LeapLogger.debug("TAG filterOverlapping Removing Sibling :"+
                                    below.getView().toString() + " : by : " + top.getView().toString());
                    // Otherwise a lower sibling whose clipBounds or computed bounds lie wholly
                    // within the top's bounds is removed. For example, top bounds (0,0,100,100)
                    // remove a sibling at (10,10,90,90) but keep one at (10,10,110,90).
                    children.remove(below);
                }
            }
        }
    }

    /**
     * Collections.sort is stable, so siblings with equal z keep their child order; a null view
     * compares as equal to anything.
     */
    private static void sortByZ(List<ViewNode> children){
        Collections.sort(children, new Comparator<ViewNode>() {
            @Override
            public int compare(ViewNode e1, ViewNode e2) {
                View ev1 = e1.getView();
                View ev2 = e2.getView();

                if (ev1 == null || ev2 == null) {
                    return 0;
                }
                // Ascending order on getZ, which is elevation plus translationZ, leaves the
                // topmost sibling at the end.
                return Float.compare(ev1.getZ(), ev2.getZ());
            }
        });
    }


    /**
     * An empty group is dropped only when it cannot be clicked, focused or long-clicked; a null
     * group is not treated as empty.
     */
    @SuppressWarnings("ConstantConditions")
    private static boolean isEmptyLeaf(ViewGroup group) {
        if(group == null) return false;
        return group.getChildCount() == 0
                        && (!group.isClickable() && !group.isFocusable() && !group.isLongClickable());
    }


    /**
     * A non-group view counts as content when it is a TextView or an ImageView, accepts click,
     * focus or long click, or has a ColorDrawable background whose channels are not all zero.
     */
    private static boolean isContentView(View v) {
        return v instanceof TextView                             // text elements
                        || v instanceof ImageView                // image elements
                        || v.isClickable()                       // touchable elements
                        || v.isFocusable()                       // keyboard touchable elements
                        || v.isLongClickable()
                        || !hasNoBackground(v)                   // styled backgrounds
                ;
    }

    /**
     * Null text never matches, and the comparison is exact and case-sensitive.
     */
    private static boolean equalsText(String s, CharSequence charSequence) {
        return charSequence != null && charSequence.toString().equals(s);
    }

    /**
     * Only String tags are returned; any other tag object gives null.
     */
    private static String getTagString(View v) {
        Object tag = v.getTag();
        if (tag instanceof String) {
            return tag.toString();
        }
        return null;
    }

    /**
     * A view counts as Leap UI when its String tag is "LeapView" or its class's canonical name
     * starts with is.leap.android.aui. Anonymous and local classes have no canonical name, so they
     * never match by class.
     */
    private static boolean isLeapView(View v) {
        if(v == null) return false;
        String tag = getTagString(v);
        if ("LeapView".equals(tag)) return true;

        String canonicalName = v.getClass().getCanonicalName();
        return canonicalName != null && canonicalName.startsWith("is.leap.android.aui");
    }


    /**
     * Check if bounds are offscreen: right edge within 5px of the left side,
     * or left edge at or beyond the screen width.
     */
    private static synchronized boolean isOffscreen(Rect bounds, int screenWidth) {
        // Only the horizontal axis is tested. With screenWidth 1080, views spanning (-200,0,3,50)
        // or (1080,0,1300,50) are off-screen, while (-200,0,6,50) is not.
        return bounds.right <=5 || bounds.left >= screenWidth;
    }


    /**
     * Checks whether the view's subtree contains a view matching the identifier.
     */
    private static boolean matchesIdentifier(View view, IdParams params, Resources resources, String appPackage) {
        // With no match type every view passes. R_ID and AR_ID resolve the name to an id, AR_ID in
        // the "android" package, then search the subtree with findViewById. TAG uses
        // findViewWithTag. CONTENT_DESC always passes, because no subtree search is made for it.
        // Unknown types and any exception give false.
        if(params.matchType == null){
            return true;
        }

        String rName = params.rId;
        if("AR_ID".equals(params.matchType)) {
            rName = params.arId;
            appPackage = "android";
        }

        try {
            switch (params.matchType) {

                case "R_ID":
                case "AR_ID": {
                    int id = resources.getIdentifier(rName, "id", appPackage);
                    if (view == null) return false;
                    return view.findViewById(id) != null;
                }

                case "TAG": {
                    if(view == null) return false;
                    return view.findViewWithTag(params.tag) != null;
                }

                case "CONTENT_DESC": {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Only non-null ViewProps fields are tested, and the view passes when all of them hold. Null
     * viewProps means no constraint; a null view never passes.
     */
    private static boolean matchesCriteria(View targetElement, ViewProps viewProps, String labelText) {
        if(targetElement == null) return false;
        if(viewProps == null) return true;

        if(viewProps.checked != null) {
            // checked applies only to CompoundButton subclasses; any other view fails when a
            // checked state is requested.
            if(!(targetElement instanceof CompoundButton)) return false;
            if(viewProps.checked != ((CompoundButton) targetElement).isChecked())
                return false;
        }
        if(viewProps.selected != null) {
            if(viewProps.selected != targetElement.isSelected())
                return false;
        }
        if(viewProps.enabled != null) {
            if(viewProps.enabled != targetElement.isEnabled())
                return false;
        }
        if(viewProps.focused != null) {
            // focused is only tested on LinearLayout or EditText; hasFocus is also true when a
            // descendant holds focus.
            if(!(targetElement instanceof LinearLayout || targetElement instanceof EditText)) return false;
            if(viewProps.focused != targetElement.hasFocus())
                return false;
        }

        if(viewProps.className != null) {
            String className = targetElement.getClass().getCanonicalName();
            if(!viewProps.className.equals(className))
                return false;
        }

        if(viewProps.text != null) {
            String currText = getDisplayText(targetElement);
            // matchesTextMap returns true on a mismatch, so a true result rejects the view.
            // getDisplayText falls back to the hint when the text is empty, and textRegex serves
            // as the match mode.
            if(currText == null || matchesTextMap(currText, viewProps.text, viewProps.textRegex, labelText))
                return false;
        }

        if(viewProps.hint != null) {
            String currHint = getHintText(targetElement);
            if(currHint == null || matchesTextMap(currHint, viewProps.hint, viewProps.textRegex, labelText))
                return false;
        }

        // Any non-null checkError only requires that a TextView currently shows an error; the
        // error text is not compared.
        if(viewProps.checkError != null) {
            if(!(targetElement instanceof TextView)) return false;
            if(((TextView) targetElement).getError() == null) return false;
        }

        if(viewProps.bgColor != null) {
            // Only plain ColorDrawable backgrounds yield a color, so any other drawable fails a
            // bgColor requirement.
            ColorValue bgColor = getBackgroundColor(targetElement);
            if(bgColor == null) return false;
            if(!viewProps.bgColor.matches(bgColor))
                return false;
        }

        return true;
    }


    // Returns false when the current text matches an entered text, true otherwise.
    static private boolean matchesTextMap(String currText, Map<String, String> text, String matchType, String labelText) {

        // A null current text counts as a mismatch. Without labelText, any matching entry in the
        // map is enough; with labelText, only the entry under that key is tried, and a missing key
        // is a mismatch. Both sides are trimmed: currText " Pay " against {"en":"Pay "} with
        // labelText "en" and textEquals returns false, meaning matched.
        if(currText == null) return true;
        currText = currText.trim();

        if(labelText == null) {
            for (Map.Entry<String, String> entry : text.entrySet()) {
                String enteredText = entry.getValue();
                enteredText = enteredText.trim();
                if (matchesText(matchType, currText, enteredText)) {
                    return false;
                }
            }
        } else {
            String entry = text.get(labelText);
            if(entry == null) return true;
            entry = entry.trim();
            return !matchesText(matchType, currText, entry);
        }
        return true;
    }

    /**
     * The match mode chooses the comparison, and any unrecognised mode falls back to exact,
     * case-sensitive equality. For example, "textContains" with "Total: 20" and "20" matches.
     */
    static private boolean matchesText(String matchType, String currText, String enteredText) {
        if(currText == null) return false;

        switch (matchType) {
            case "textStartsWith":
                return currText.startsWith(enteredText);
            case "textEndsWith":
                return currText.endsWith(enteredText);
            case "textContains":
                return currText.contains(enteredText);
            case "textEqualsIgnoreCase":
                return currText.equalsIgnoreCase(enteredText);
            case "textEquals":
            default:
                return currText.equals(enteredText);
        }
    }

    /**
     * True when no target is given, or when the candidate matches the target's
     * identifier (if any) and its view properties.
     */
    private static boolean matchesCriteriaGroup(View candidate, Resources resources, String labelText, String appPackage, ElementSelector target) {
        if(target == null) {
            return true;
        }

        // Only the candidate itself is checked against the identifier, since findByIdentifier does
        // not search descendants.
        if(target.idParams != null && findByIdentifier(candidate, resources, labelText, appPackage, target.idParams) == null)
            return false;
        return matchesCriteria(candidate, target.viewProps, labelText);
    }


    /**
     * Tests only root itself: it is returned when every given identifier, hint, text and class
     * constraint holds, and null otherwise. The hint, text and class checks apply for any match
     * type, including none or an unknown one.
     */
    private static View findByIdentifier(View root, Resources resources, String labelText, String appPackage, IdParams idParams) {
        String currText, currHint;

        McHECK :
        if(idParams.matchType != null) {

            String rName = idParams.rId;
            if("AR_ID".equals(idParams.matchType)) {
                rName = idParams.arId;
                appPackage = "android";
            }

            // Cases fall through. R_ID and AR_ID also require any given tag and content
            // description to match, and TAG also requires any given content description; only
            // CONTENT_DESC stops after its own check.
            switch (idParams.matchType) {
                case "R_ID":
                case "AR_ID": {
                    int resId = resources.getIdentifier(rName, "id", appPackage);
                    if (root.getId() != resId) {
                        return null;
                    }
                }

                case "TAG": {
                    if(idParams.tag != null && !matchesTag(idParams.tag, root.getTag())){
                        return null;
                    }
                }

                case "CONTENT_DESC":
                    if (idParams.contentDesc != null && !equalsText(idParams.contentDesc, root.getContentDescription())) {
                        return null;
                    }
                    break;

                default:
                    // Leaving the labelled if skips the identifier checks for an unrecognised
                    // match type, so the view is judged only by hint, text and class name below.
                    break McHECK;
            }
        }

        if(idParams.hint != null)  {
            currHint = getHintText(root);
            // The hint is checked before the text. Because getDisplayText falls back to the hint,
            // a TextView with empty text is compared against idParams.text using its hint.
            if(currHint == null || matchesTextMap(currHint, idParams.hint, idParams.textMatchMode, labelText)) {
                return null;
            }
        }

        if(idParams.text != null) {
            currText = getDisplayText(root);
            if(currText == null || matchesTextMap(currText, idParams.text, idParams.textMatchMode, labelText)) {
                return null;
            }
        }

        String className;
        // A class with no canonical name, such as an anonymous subclass, skips the class-name
        // check instead of failing it.
        if(idParams.className != null && (className = root.getClass().getCanonicalName()) != null) {
            if(!className.equals(idParams.className)) {
                return null;
            }
        }

        return root;
    }

    /**
     * The string tag is converted to the obtained tag's type. "true" matches Boolean.TRUE ignoring
     * case, and "7" matches Integer 7. A non-numeric string against an Integer tag gives false,
     * and so does a tag of any other type.
     */
    static private boolean matchesTag(String tag, Object obtainedTag) {
        if (obtainedTag instanceof String) {
            return obtainedTag.equals(tag);
        }
        if(obtainedTag instanceof Boolean) {
            return obtainedTag.equals(Boolean.parseBoolean(tag));
        }
        if(obtainedTag instanceof Integer) {
            Integer obtainedTagInt = (Integer) obtainedTag;
            try {
                int tagInt = Integer.parseInt(tag);
                return obtainedTagInt.equals(tagInt);
            } catch (NumberFormatException e){
                return false;
            }
        }
        return false;
    }

    /**
     * nesting lists child indexes joined by '-'. For example, "0-2-1" takes child 0, then its
     * child 2, then that one's child 1. A non-group on the way, an index outside the child range
     * or a non-numeric part yields null.
     */
    private static View navigateIndexPath(View root, String nesting) {
        String[] nestingArr = nesting.split("-");
        try {
            for (String indexText : nestingArr) {
                int viewIndex = Integer.parseInt(indexText);

                if (!(root instanceof ViewGroup)) {
                    return null;
                }

                root = ((ViewGroup) root).getChildAt(viewIndex);
                if (root == null) {
                    return null;
                }
            }

            return root;

        } catch (NumberFormatException e) {
            // invalid index in nesting
        } catch (Exception e) {
            // navigation failed
        }
        return null;
    }

    /**
     * Steps act in order on a candidate that starts as current. "P" moves to the parent, "Sn" to
     * the n-th child of the candidate's parent, and "Cn" to the candidate's n-th child; a bare "S"
     * or "C" means index 0. Null or empty steps return current unchanged, and the walk returns
     * null as soon as a step lands on nothing. For example, ["P","S2"] from a button reaches its
     * parent's third sibling slot in the grandparent.
     */
    private static View navigatePath(View current, List<String> steps) {
        if(current == null) return null;

        if(steps == null || steps.isEmpty()) return current;
        View candidate = null;
        for(String step : steps) {
            if(step.equals("P")) {
                if(candidate == null) {
                    candidate = (View) current.getParent();
                    continue;
                }
                candidate = (View) candidate.getParent();
            } else if(step.startsWith("S")) {
                ViewGroup group;
                if(candidate == null) {
                    group = (ViewGroup) current.getParent();
                } else {
                    group = (ViewGroup) candidate.getParent();
                }
                int pos = parseIndex(step);
                if(pos != -1)
                    candidate = group.getChildAt(pos);
            } else if(step.startsWith("C")) {
                View temp;
                if(candidate == null) {
                    temp = current;
                } else {
                    temp = candidate;
                }
                // A "C" step on a non-group keeps the previous candidate, or ends the walk with
                // null when it is the first step.
                if (temp instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) temp;
                    int pos = parseIndex(step);
                    if(pos != -1)
                        candidate = group.getChildAt(pos);
                }
            }
            if(candidate == null) return null;
        }
        return candidate;
    }


    /**
     * Returns the number after the S or C prefix, 0 for any one-character step, and -1 for null or
     * any other prefix; "S12" gives 12.
     */
    private static int parseIndex(String step) {
        if(step == null) return -1;
        if(step.length() == 1) return 0;
        if (!(step.startsWith("S") || step.startsWith("C"))) return -1;

        return Integer.parseInt(step.substring(1));
    }

    /**
     * A ColorDrawable is split into its red, green, blue and alpha channels; any other drawable,
     * or none, gives null.
     */
    private static ColorValue getBackgroundColor(View element) {
        Drawable background = element.getBackground();
        if(background == null) return null;
        if(background instanceof ColorDrawable) {
            int colorInt = ((ColorDrawable) background).getColor();
            return new ColorValue(Color.red(colorInt),
                            Color.green(colorInt),
                            Color.blue(colorInt),
                            Color.alpha(colorInt));
        }
        return null;
    }

    /**
     * A null view, a non-color background and a color with all four channels zero all count as no
     * background.
     */
    private static boolean hasNoBackground(View element) {
        if(element == null) return true;        // null shall be ignored
        ColorValue bgColorValue = getBackgroundColor(element);
        return bgColorValue == null
                        || (bgColorValue.red == 0 && bgColorValue.green == 0 && bgColorValue.blue == 0
                        && bgColorValue.alpha == 0);
    }

    /**
     * Only TextView and its subclasses have a hint; every other view yields null.
     */
    public static String getHintText(View element) {
        if(element instanceof TextView) {
            CharSequence hint = ((TextView) element).getHint();
            if(hint != null) {
                return hint.toString();
            }
        }
        return null;
    }

    /**
     * An EditText showing only its placeholder reports the placeholder, since empty text counts as
     * missing.
     */
    public static String getDisplayText(View element) {
        if(element instanceof TextView) {
            CharSequence text = ((TextView) element).getText();
            if(text != null && text.length() > 0) {
                return text.toString();
            }
        }
        // getText may be null, get Hint too.
        return getHintText(element);
    }


    /**
     * Pre-order search for the first view whose canonical class name equals className, checking
     * the view before its children in child order. Transparent, non-VISIBLE, Leap UI and empty
     * non-interactive children are skipped with their subtrees. The starting view is not filtered,
     * and no size or position checks apply.
     */
    public static View findByClassName(View targetView, String className) {
        if(targetView == null) return null;
        String targetClassName = targetView.getClass().getCanonicalName();
        if(className.equals(targetClassName))  {
            return targetView;
        }
        if(targetView instanceof ViewGroup) {
            ViewGroup targetGroup = (ViewGroup) targetView;
            for (int i = 0; i < targetGroup.getChildCount(); i++) {
                View child = targetGroup.getChildAt(i);
                if(child.getAlpha() <= 0
                                || child.getVisibility() != View.VISIBLE
                                || isLeapView(child)
                                || (child instanceof ViewGroup && isEmptyLeaf((ViewGroup) child))
                ) {
                    continue;
                }
                View childClassView = findByClassName(child, className);
                if(childClassView != null) {
                    return childClassView;
                }
            }
        }
        return null;
    }
}
