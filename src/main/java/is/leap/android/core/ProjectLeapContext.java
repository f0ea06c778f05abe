/*
 * A LeapContext that also carries the project parameters it was built from, taking its priority
 * from those parameters.
 */
package is.leap.android.core;

import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ProjectParam;

import java.util.List;

public class ProjectLeapContext extends LeapContext {
    public final ProjectParam projectParam;

    public ProjectLeapContext(int id, String name, List<String> nativeIdentifiers,
                              List<String> webIdentifiers, int weight, ActionEvents taggedEvents,
                              boolean hasCheckPoint, Trigger trigger, String uniqueID, ProjectParam param) {
        // param must be non-null, because getPriority is called while building the super call and
        // before the field is assigned.
        super(id, name, nativeIdentifiers, webIdentifiers, weight, taggedEvents, hasCheckPoint, trigger, uniqueID, param.getPriority());
        this.projectParam=param;
    }

}
