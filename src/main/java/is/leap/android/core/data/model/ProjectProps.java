/*
 * Holds a project id with reset and embed flags, where the id may carry a sub-flow id after a #
 * separator. getProjectID and getSubFlowProjectID split the id on demand: A#B gives A and B, and a
 * plain A gives A and null.
 */
package is.leap.android.core.data.model;

public class ProjectProps {

    public static final String FLOW_MENU_PROJECT_ID_SPLITTER = "#";
    public final String projectID;
    public boolean resetProject;
    public boolean embed;

    public ProjectProps(String projectID) {
        this.projectID = projectID;
    }

    public boolean isResetProject() {
        return resetProject;
    }

    public boolean isEmbed() {
        return embed;
    }

    public void setResetProject(boolean resetProject) {
        this.resetProject = resetProject;
    }

    public void setEmbed(boolean embed) {
        this.embed = embed;
    }

    public String getProjectID() {
        if(projectID == null) return null;
        // Without the separator, the whole id is returned unchanged.
        return (startSubFlowProjectCalledByClient()) ? projectID.split(FLOW_MENU_PROJECT_ID_SPLITTER)[0] : projectID;
    }

    public boolean startSubFlowProjectCalledByClient() {
        if(projectID == null) return false;
        return projectID.contains(FLOW_MENU_PROJECT_ID_SPLITTER);
    }

    public String getSubFlowProjectID() {
        if(!startSubFlowProjectCalledByClient()) return null;
        return projectID.split(FLOW_MENU_PROJECT_ID_SPLITTER)[1];
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ProjectProps{");
        // The id is left out when it is null or empty, and resetProject is never printed.
        if (projectID != null && !projectID.isEmpty()) {
            sb.append("projectID:").append(projectID);
        }
        sb.append(",isEmbed:").append(embed);
        sb.append("}");
        return sb.toString();
    }
}
