/*
 * Records one view of a captured hierarchy, with the tree linked by ids rather than references: a
 * random uuid is made at construction, the parent is named by parentUuid and children by
 * childUuids. The view itself is held through a WeakReference, so this record does not keep it
 * alive and getView returns null once it is collected. Every other attribute is filled in
 * afterwards by callers through the setters.
 */
package is.leap.android.core;

import android.graphics.Rect;
import android.view.View;

import is.leap.android.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class ViewInfo {

    public final String uuid;

    public final String parentUuid;

    public final WeakReference<View> viewRef;

    public final int index;

    /**
     * Null until setChildUuids is called. hasNoChildren treats null and an empty list the same.
     */
    public List<String> childUuids;

    public boolean isTextView;

    public boolean isImageView;

    public boolean hasTextOrImageChild;

    public boolean hasAndroidId;

    public String resourceId; // id without name space

    public String tag;

    public String className;

    public String contentDescription;

    public Rect bounds;
    public Rect visibleRect;


    public ViewInfo(View view, String parentUuid, int index) {
        viewRef = new WeakReference<>(view);
        this.parentUuid = parentUuid;
        this.index = index;
        this.childUuids = null;
        // A fresh id per instance, so two records of the same view still get different uuids.
        uuid = StringUtils.getRandomUUID();
    }

    public String getParentUuid() {
        return parentUuid;
    }

    public void setChildUuids(List<String> childUuids) {
        this.childUuids = childUuids;
    }

    public List<String> getChildUuids() {
        return childUuids;
    }

    public boolean hasNoChildren() {
        return childUuids == null || childUuids.isEmpty();
    }

    public View getView() {
        return viewRef.get();
    }

    public boolean isTextView() {
        return isTextView;
    }

    public void setIsTextView(boolean isTextView) {
        this.isTextView = isTextView;
    }

    public boolean isImageView() {
        return isImageView;
    }

    public void setIsImageView(boolean isImageView) {
        this.isImageView = isImageView;
    }

    public boolean hasTextOrImageChild() {
        return hasTextOrImageChild;
    }

    public void setHasTextOrImageChild(boolean hasTextOrImageChild) {
        this.hasTextOrImageChild = hasTextOrImageChild;
    }

    public void setViewId(String viewId) {
        // os ids will have namespace ie id will be android:id/
        // resource ids will be id without any namespace
        hasAndroidId = viewId != null && viewId.startsWith("android:id");
        // Everything after "id/" is kept, e.g. "com.app:id/button" gives hasAndroidId false and
        // resourceId "button", and "android:id/content" gives true and "content"; null or a string
        // without "id/" gives "".
        resourceId = viewId != null && viewId.contains("id/") ? viewId.split("id/")[1] : "";
    }

    public boolean isAndroidId() {
        return hasAndroidId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }

}
