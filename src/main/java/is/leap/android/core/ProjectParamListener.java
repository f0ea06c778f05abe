package is.leap.android.core;

import is.leap.android.core.data.model.ProjectParam;

/**
 * Callback that delivers a terminated project's ProjectParam together with its termination rule.
 */
public interface ProjectParamListener{
    void onProjectTerminated(String terminationRule, ProjectParam projectParam);
}
