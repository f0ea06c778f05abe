/*
 * Holds one deployment's project parameters. build reads them out of a JSON object, and
 * getDeploymentProjectParamJSON later serialises just the config id. Most fields are final and
 * fixed at construction, while flagged, enabled and priority stay writable through public fields
 * or setters. The type helpers answer by exact, case-sensitive string matches against the stored
 * project and deployment types.
 */
package is.leap.android.core.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectParam {

    public final String deploymentName;
    public final String projectName;
    public final String projectId;
    public final String deploymentVersion;
    public final String deploymentId;
    public final String configId;
    /**
     * Mutable state flags, not read from JSON by build.
     */
    public boolean flagged = false;
    public final String deploymentType;
    public final String projectType;
    public final String parentProjectId;
    public boolean enabled = true;
    /**
     * Boxed so it can stay null when the JSON gives no usable value.
     */
    public Integer priority;

    public final String appId;
    public final String surveyId;
    public final String surveyDeploymentId;
    public final String surveyDeploymentVersion;

    /**
     * Arguments are positional and most are Strings, so a swapped pair still compiles; build
     * passes them in exactly this order.
     */
    public ProjectParam(String projectName, String deploymentName, String projectId,
                 String deploymentId, String deploymentVersion, String deploymentType,
                 String projectType, String parentProjectId, String configId, Integer priority,
                 String appId, String surveyId, String surveyDeploymentId, String surveyDeploymentVersion){
        this.projectName = projectName;
        this.deploymentName = deploymentName;
        this.projectId = projectId;
        this.deploymentId = deploymentId;
        this.deploymentVersion = deploymentVersion;
        this.deploymentType = deploymentType;
        this.projectType = projectType;
        this.parentProjectId = parentProjectId;
        this.configId = configId;
        this.priority = priority;

        this.appId = appId;
        this.surveyId = surveyId;
        this.surveyDeploymentId = surveyDeploymentId;
        this.surveyDeploymentVersion = surveyDeploymentVersion;
    }

    /**
     * A null object gives null. Every field is optional, and priority is the only one that can
     * come back null.
     */
    public static ProjectParam build(JSONObject obj) {

        if(obj == null) return null;

        // optString also turns non-string values into their text, so a numeric projectId arrives
        // as a String such as "42".
        String projectName = obj.optString("projectName");
        String deploymentName = obj.optString("deploymentName");
        String projectId = obj.optString("projectId");
        String configId = obj.optString("configId");
        String deploymentId = obj.optString("deploymentId");
        String deploymentVersion = obj.optString("deploymentVersion");
        String deploymentType = obj.optString("deploymentType");
        String projectType = obj.optString("projectType");
        String parentProjectId = obj.optString("parentProjectId");
        // opt hands back the raw value, so priority keeps its JSON type; a JSON null comes back as
        // JSONObject.NULL, whose toString is "null", which parsePriority checks for.
        Integer priority = parsePriority(obj.opt("priority"));

        String appId = obj.optString("appId");
        String surveyId = obj.optString("surveyId");
        String surveyDeploymentId = obj.optString("surveyDeploymentId");
        String surveyDeploymentVersion = obj.optString("surveyDeploymentVersion");
        return new ProjectParam(projectName, deploymentName, projectId, deploymentId,
                deploymentVersion, deploymentType, projectType, parentProjectId, configId, priority,
                appId, surveyId, surveyDeploymentId, surveyDeploymentVersion);
    }

    /**
     * Traced: Integer 3 gives 3, JSONObject.NULL gives null, and a String "3" or a Long throws
     * ClassCastException from the cast.
     */
    public static Integer parsePriority(Object obj) {
        // a missing priority may also arrive as the text "null"
        boolean isNull = obj == null || obj.toString().equals("null");
        // Any value other than null or "null" must already be an Integer.
        return isNull ? null : (Integer) obj;
    }

    /**
     * Null when the object is null or has no "configId".
     */
    public static String getConfigIDFromDeploymentProjectParamJSON(JSONObject deploymentObject) {
        if(deploymentObject == null) {
            return null;
        }
        try {
            // Unlike optString, getString throws for an absent key, and the catch turns that into
            // null.
            return deploymentObject.getString("configId");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * These four project types all count as flow menus.
     */
    public boolean isProjectTypeFlowMenu() {
        // The constant goes first in each equals, so a null projectType yields false instead of
        // throwing.
        return "DYNAMIC_FLOW_MENU".equals(projectType) ||
               "DYNAMIC_FLOW_CHECKLIST".equals(projectType) ||
               "STATIC_FLOW_CHECKLIST".equals(projectType) || 
               "STATIC_FLOW_MENU".equals(projectType);
    }

    public boolean isLinkDeployment() {
        // Case-sensitive, so "link" does not count as a link deployment.
        return "LINK".equals(this.deploymentType);
    }

    public boolean isEnabled() {
        return enabled;
    }
    /**
     * enabled starts true, and build never changes it; only this setter or a direct field write
     * does.
     */
    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Only configId is written; getConfigIDFromDeploymentProjectParamJSON reads it back.
     */
    public JSONObject getDeploymentProjectParamJSON() {
        JSONObject deploymentParam = new JSONObject();
        try {
            // In org.json, putting a null value removes the key, so a null configId yields an
            // empty object and the reader then returns null; the empty catch returns the object as
            // it stands.
            deploymentParam.put("configId", configId);
        } catch (JSONException e) {
        }
        return deploymentParam;
    }

    /**
     * The int is autoboxed, so priority is never null right after this call.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Integer getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        // Shows only type, deployment id and priority, for example "ProjectParam{type:
        // STATIC_FLOW_MENU id:d1 priority: 2}".
        return "ProjectParam{" +
                "type: " + projectType +
                " id:" + deploymentId +
                " priority: " + priority +
                '}';
    }
}
