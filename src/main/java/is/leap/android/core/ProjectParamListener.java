package is.leap.android.core;

import is.leap.android.core.data.model.ProjectParam;

/**
 * Callback that delivers a ProjectParam together with its project id.
 */
public interface ProjectParamListener{
    void onProjectParam(String projectId, ProjectParam projectParam);
}
