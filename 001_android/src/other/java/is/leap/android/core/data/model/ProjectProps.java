/*
 * Carries a project id with two mutable flags, reset and embed, which both start false until their
 * setters are called.
 */
package is.leap.android.core.data.model;

public class ProjectProps {

    public final String projectID;
    private boolean resetProject;
    private boolean isEmbed;

    public ProjectProps(String projectID) {
        this.projectID = projectID;
    }

    public boolean isResetProject() {
        return resetProject;
    }

    public boolean isEmbed() {
        return isEmbed;
    }

    public void setResetProject(boolean resetProject) {
        this.resetProject = resetProject;
    }

    public void setEmbed(boolean embed) {
        isEmbed = embed;
    }

}
