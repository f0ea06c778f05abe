/*
 * Holds the deployment and project identifiers parsed from JSON, plus two mutable flags for
 * whether the project is active and enabled. build returns null for a null object and reads every
 * string with optString, so missing keys never throw. The two predicates classify the project type
 * as a menu or checklist, and the deployment type as a link.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class ProjectParam {

    public final String projectName;
    public final String deploymentName;
    public final String projectId;
    public final String deploymentId;
    public final String deploymentVersion;
    public final String deploymentType;
    public final String projectType;
    public final String parentProjectId;
    /**
     * build does not set it; it starts false and callers change it directly.
     */
    public boolean isProjectActive = false;
    /**
     * Starts true and changes only through setEnabled.
     */
    private boolean isEnabled = true;

    private ProjectParam(String projectName, String deploymentName, String projectId, String deploymentId, String deploymentVersion,
                         String deploymentType, String projectType, String parentProjectId) {
        this.projectName = projectName;
        this.deploymentName = deploymentName;
        this.projectId = projectId;
        this.deploymentId = deploymentId;
        this.deploymentVersion = deploymentVersion;
        this.deploymentType = deploymentType;
        this.projectType = projectType;
        this.parentProjectId = parentProjectId;
    }

    public boolean isProjectTypeFlowMenu() {
        // True for the four menu and checklist types, static or dynamic; any other value,
        // including an absent type, gives false.
        return "DYNAMIC_FLOW_MENU".equals(this.projectType)
                || "DYNAMIC_FLOW_CHECKLIST".equals(this.projectType)
                || "STATIC_FLOW_CHECKLIST".equals(this.projectType)
                || "STATIC_FLOW_MENU".equals(this.projectType);
    }

    public boolean isLinkDeployment() {
        // Exact match only, so "link" in lower case gives false.
        return "LINK".equals(this.deploymentType);
    }

    public static ProjectParam build(JSONObject jsonObj) {
        if (jsonObj == null) return null;

        String projectName = jsonObj.optString("projectName");
        String deploymentName = jsonObj.optString("deploymentName");
        String projectId = jsonObj.optString("projectId");
        String deploymentId = jsonObj.optString("deploymentId");
        String deploymentVersion = jsonObj.optString("deploymentVersion");
        String deploymentType = jsonObj.optString("deploymentType");
        String projectType = jsonObj.optString("projectType");
        String parentProjectId = jsonObj.optString("parentProjectId");

        return new ProjectParam(projectName, deploymentName, projectId, deploymentId, deploymentVersion, deploymentType, projectType, parentProjectId);
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
