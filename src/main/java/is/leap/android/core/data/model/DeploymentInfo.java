/*
 * Holds project and deployment names, ids and version parsed from a JSON object, plus a mutable
 * pending flag. Instances come only from fromJson, since the constructor is private. A null object
 * gives null.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

/**
 * Deployment info class to hold the project and deployment details
 *
 */
public class DeploymentInfo {
    public final String projectName;
    public final String deploymentName;
    public final String projectId;
    public final String deploymentId;
    public final String deploymentVersion;

    /**
     * This is the only mutable field. It always starts false and is changed only by outside code.
     */
    public boolean pending;

    private DeploymentInfo(String projectName, String deploymentName, String projectId, String deploymentId, String deploymentVersion) {
        pending = false;
        this.projectName = projectName;
        this.deploymentName = deploymentName;
        this.projectId = projectId;
        this.deploymentId = deploymentId;
        this.deploymentVersion = deploymentVersion;
    }

    public static DeploymentInfo fromJson(JSONObject infoJson) {
        if (infoJson == null)
            return null;

        // optString yields "" for any missing key, so every string field is non-null after
        // parsing.
        String projectName = infoJson.optString("projectName");
        String deploymentName = infoJson.optString("deploymentName");
        String projectId = infoJson.optString("projectId");
        String deploymentId = infoJson.optString("deploymentId");
        String deploymentVersion = infoJson.optString("deploymentVersion");

        return new DeploymentInfo(projectName, deploymentName, projectId, deploymentId, deploymentVersion);
    }
}
