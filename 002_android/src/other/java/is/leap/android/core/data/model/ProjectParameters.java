/*
 * Holds project and deployment identifiers read from a JSON object, built only through fromJson;
 * enabled is the only field that is not final.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class ProjectParameters {
    public final String projectName;
    public final String projectId;
    public final String deploymentId;
    public final String deploymentVersion;
    /**
     * fromJson never sets this, so parsed instances start out false.
     */
    public boolean enabled = false;

    private ProjectParameters(final String projectName, final String deploymentName, final String projectId, final String deploymentId, final String deploymentVersion) {
        this.projectName = projectName;
        this.projectId = projectId;
        this.deploymentId = deploymentId;
        this.deploymentVersion = deploymentVersion;
    }

    /**
     * Returns null for null input. optString yields "" for missing keys, so the string fields of a
     * parsed instance are never null.
     */
    public static ProjectParameters fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            final String projectName = jsonObject.optString("projectName");
            final String deploymentName = jsonObject.optString("deploymentName");
            final String projectId = jsonObject.optString("projectId");
            final String deploymentId = jsonObject.optString("deploymentId");
            final String deploymentVersion = jsonObject.optString("deploymentVersion");
            return new ProjectParameters(projectName, deploymentName, projectId, deploymentId, deploymentVersion);
        }
        return null;
    }
}
