/*
 * Top-level snapshot record that holds screen size, viewport, activity and package names, device
 * type and SDK version, plus the root Layout attached later through setLayout. toJSON assembles
 * these into one JSONObject. The layout and viewPort must both be non-null by then, because their
 * toJSON calls are made directly.
 */
package is.leap.android.fetch.hierarchy.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Hierarchy {

    public static final String Z_INDEX_MULTI_BOUNDS = "zIndexMultiBounds";
    public static final String DEVICE_TYPE = "deviceType";
    public static final String SDK_VERSION = "sdkVersion";
    private static final String ACTIVITY_NAME = "activity_name";
    private static final String CLIENT_PACKAGE = "client_package_name";
    private static final String WIDTH = "screen_width";
    private static final String HEIGHT = "screen_height";
    private static final String VIEW_PORT = "viewport";
    private static final String LAYOUT = "layout";
    private final int screenHeight;
    private final int screenWidth;
    private final ViewPort viewPort;
    private final String activityName;
    private final String clientPackageName;
    private final String deviceType;
    private final String sdkVersion;
    /**
     * This is the only mutable field. It stays null until setLayout is called, and toJSON
     * dereferences it.
     */
    private Layout layout;

    public Hierarchy(int screenHeight, int screenWidth, String deviceType, ViewPort viewPort, String activityName, String clientPackageName, String sdkVersion) {
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.deviceType = deviceType;
        this.viewPort = viewPort;
        this.activityName = activityName;
        this.clientPackageName = clientPackageName;
        this.sdkVersion = sdkVersion;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    public JSONObject toJSON() {
        JSONObject hierarchyObj = new JSONObject();
        try {
            // org.json drops a key whose value is null, so null string fields are left out rather
            // than written as null.
            hierarchyObj.put(Hierarchy.CLIENT_PACKAGE, clientPackageName);
            hierarchyObj.put(Hierarchy.ACTIVITY_NAME, activityName);
            hierarchyObj.put(Hierarchy.DEVICE_TYPE, deviceType);
            hierarchyObj.put(Hierarchy.WIDTH, screenWidth);
            hierarchyObj.put(Hierarchy.HEIGHT, screenHeight);
            // Only JSONException is caught. A JSONException from any put skips every later key,
            // but the partly filled object is still returned.
            hierarchyObj.put(Hierarchy.LAYOUT, layout.toJSON());
            hierarchyObj.put(Hierarchy.VIEW_PORT, viewPort.toJSON());
            // This flag is written as true on every snapshot.
            hierarchyObj.put(Hierarchy.Z_INDEX_MULTI_BOUNDS, true);
            hierarchyObj.put(Hierarchy.SDK_VERSION, sdkVersion);
        } catch (JSONException ignored) {
        }
        return hierarchyObj;
    }
}
