/*
 * Requests a Flutter hierarchy; the result is handed back through the supplied FlutterCallback.
 */
package is.leap.android.fetch.hierarchy;

import is.leap.android.fetch.hierarchy.flutter.model.HierarchyRequestData;

public interface FlutterListener {
    void getFlutterHierarchy(HierarchyRequestData requestData, FlutterCallback flutterCallback);
}
