/*
 * Supplies the active project's parameters and receives whether one is active.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.data.model.ProjectParam;

public interface ProjectListener {
    ProjectParam getProjectParam();

    void setActiveProject(boolean isProjectActive);
}
