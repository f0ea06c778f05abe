package is.leap.android.core;

import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ProjectParam;

import java.util.List;

public class ProjectLeapContext extends LeapContext {
    public final ProjectParam projectParam;

    public ProjectLeapContext(int id, String tag, List<String> webIdentifiers,
                              List<String> nativeIdentifiers, int weight, ActionEvents contextType,
                              boolean hasWebIdentifier, Trigger trigger, String dispatchId, ProjectParam param) {
        // The priority comes from param before projectParam is assigned, so a null param throws
        // NullPointerException here.
        super(id, tag, webIdentifiers, nativeIdentifiers, weight, contextType, hasWebIdentifier, trigger, dispatchId, param.getPriority());
        this.projectParam=param;
    }

}
