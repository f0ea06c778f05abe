/*
 * Callback that hands back either a built Layout tree on finish or an error string.
 */
package is.leap.android.fetch.hierarchy.flutter;

import is.leap.android.fetch.hierarchy.model.Layout;

public interface PlatformHierarchyBuilderListener {

    public void onFinish(Layout platformHierarchyLayout);

    public void onError(String err);

}
