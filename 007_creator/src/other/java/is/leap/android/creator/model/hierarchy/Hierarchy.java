/*
 * Collects a captured screen's layout tree, screen size, viewport and app identifiers through
 * setters, then turns them into one JSON object. Callers fill the fields first, and toJSON reads
 * them all in a single pass; there are no getters.
 */
package is.leap.android.creator.model.hierarchy;

import is.leap.android.creator.model.ViewPort;

import org.json.JSONException;
import org.json.JSONObject;

public class Hierarchy {

    /**
     * Represents a parsed hierarchy.
     */

    private String activityName;
    private String clientPackageName;
    private int screenWidth;
    private int screenHeight;
    private LayoutNode layout;
    private ViewPort viewPort;

    public void setActivityName(String activityName) {

        this.activityName = activityName;
    }

    public void setClientPackageName(String clientPackageName) {

        this.clientPackageName = clientPackageName;
    }

    public void setScreenWidth(int screenWidth) {

        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {

        this.screenHeight = screenHeight;
    }

    public void setLayout(LayoutNode layout) {

        this.layout = layout;
    }

    /**
     * Generates json representation of the inner variables.
     *
     * @return JSON representation of the hierarchy
     */
    public JSONObject toJSON() {

        JSONObject hierarchyObj = new JSONObject();

        // layout and viewPort must be set before this runs, since each is asked for its own JSON.
        // A JSONException stops filling midway, so the returned object then holds only the keys
        // put before it.
        try {

            hierarchyObj.put("client_package_name", clientPackageName);
            hierarchyObj.put("activity_name", activityName);
            hierarchyObj.put("screen_width", screenWidth);
            hierarchyObj.put("screen_height", screenHeight);
            hierarchyObj.put("layout", layout.toJSON());
            hierarchyObj.put("viewport", viewPort.toJSON());

        } catch (JSONException exception) {

            exception.printStackTrace();
        }

        return hierarchyObj;
    }

    public void setViewPort(ViewPort viewPort) {

        this.viewPort = viewPort;
    }
}
