/*
 * Callback receiving a terminated project's id with its parameters.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.data.model.ProjectParam;

public interface ProjectTerminationListener {
    void onProjectTerminated(String projectId, ProjectParam projectParam);
}
