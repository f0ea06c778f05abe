/*
 * Points to where a project's config lives and when it was last updated. fromJson requires all
 * three fields, since getString throws JSONException when one is missing. isUpdatedSince compares
 * timestamps by string inequality, not by order.
 */
package is.leap.android.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectConfigRef {
    public final String projectId;
    public final String configPath;
    public final String lastUpdatedAt;

    public ProjectConfigRef(String projectId, String configPath, String lastUpdatedAt) {
        this.projectId = projectId;
        this.configPath = configPath;
        this.lastUpdatedAt = lastUpdatedAt;
    }

    public static ProjectConfigRef fromJson(JSONObject json) throws JSONException {
        String projectId = json.getString("projectId");
        String configPath = json.getString("configPath");
        String lastUpdatedAt = json.getString("lastUpdatedAt");
        return new ProjectConfigRef(projectId, configPath, lastUpdatedAt);
    }

    /**
     * For example, "2" against a ref with "1" gives true, "2" against "2" gives false, and a null
     * own timestamp or a null ref gives false.
     */
    public boolean isUpdatedSince(ProjectConfigRef ref) {
        return this.lastUpdatedAt != null && ref != null && !this.lastUpdatedAt.equals(ref.lastUpdatedAt);
    }
}
