/*
 * Bundles the inputs of one hierarchy request so they travel as a single object: a client package
 * name, an index, screen width and height, a FinishListener, a parent UUID and parent z index, a
 * Hierarchy, a layout map and several boolean flags. Every field is set once in the constructor
 * and only read through getters afterwards. The fields are package-private, so code in this
 * package could still change them directly.
 */
package is.leap.android.fetch.hierarchy.flutter.model;

import is.leap.android.fetch.hierarchy.FinishListener;
import is.leap.android.fetch.hierarchy.model.Hierarchy;
import is.leap.android.fetch.hierarchy.model.Layout;

import java.util.Map;

public class HierarchyRequestData {
    String clientPackageName;
    int index;
    int screenWidth;
    int screenHeight;
    boolean filterElementsOutsideViewPort;
    FinishListener finishListener;
    String parentUUID;
    Hierarchy hierarchy;
    Map<String, Layout> layoutMap;
    float parentZIndex;
    boolean isImmersiveAndIsRootAndDecorSame;
    boolean shouldFetchWeb;

    /**
     * Stores each argument as given, with no null or range checks, so a null listener, hierarchy
     * or map only shows up when some later code uses it.
     */
    public HierarchyRequestData(String clientPackageName,
                                int index, int screenWidth, int screenHeight, boolean filterElementsOutsideViewPort,
                                FinishListener finishListener, String parentUUID, Hierarchy hierarchy,
                                Map<String, Layout> layoutMap, float parentZIndex, boolean isImmersiveAndIsRootAndDecorSame,
                                boolean shouldFetchWeb) {
        this.clientPackageName = clientPackageName;
        this.index = index;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.filterElementsOutsideViewPort = filterElementsOutsideViewPort;
        this.finishListener = finishListener;
        this.parentUUID = parentUUID;
        this.hierarchy = hierarchy;
        this.layoutMap = layoutMap;
        this.parentZIndex = parentZIndex;
        this.isImmersiveAndIsRootAndDecorSame = isImmersiveAndIsRootAndDecorSame;
        this.shouldFetchWeb = shouldFetchWeb;
    }

    public String getClientPackageName() {
        return clientPackageName;
    }

    public int getIndex() {
        return index;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public boolean isFilterElementsOutsideViewPort() {
        return filterElementsOutsideViewPort;
    }

    public FinishListener getFinishListener() {
        return finishListener;
    }

    public String getParentUUID() {
        return parentUUID;
    }

    /**
     * Returns the Hierarchy reference passed in, so all holders of this request share one object.
     */
    public Hierarchy getHierarchy() {
        return hierarchy;
    }

    /**
     * Returns the map passed to the constructor, not a copy, so a write through it is seen by
     * every holder of that map.
     */
    public Map<String, Layout> getLayoutMap() {
        return layoutMap;
    }

    public float getParentZIndex() {
        return parentZIndex;
    }

    public boolean isImmersiveAndIsRootAndDecorSame() {
        return isImmersiveAndIsRootAndDecorSame;
    }

    public boolean isShouldFetchWeb() {
        return shouldFetchWeb;
    }
}
