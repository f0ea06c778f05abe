/*
 * Applies the effects of a project action for one discovery. The project is recorded as disabled
 * in the state store unless the cache reports it as embedded. The discovery is then disabled
 * permanently and the current flow session is cleared.
 */
package is.leap.android.core;

import is.leap.android.core.data.LeapCoreCache;

public class ProjectHandler {
    public final DiscoveryManager discoveryManager;
    public final FlowSessionState flowSessionState;
    public DiscoveryStateStore stateStore;

    public ProjectHandler(DiscoveryManager discoveryManager,
                          FlowSessionState flowSessionState,
                          DiscoveryStateStore stateStore) {
        this.discoveryManager = discoveryManager;
        this.flowSessionState = flowSessionState;
        this.stateStore = stateStore;
    }

    public void handleProjectAction(final String projectId, final int discoveryId) {
        // Embedded projects skip the disabled-project record, but their discovery is still
        // disabled and the flow is still cleared below.
        if(!LeapCoreCache.isProjectEmbedded(projectId)){
            stateStore.addDisabledProject(projectId);
        }
        discoveryManager.disablePermanently(discoveryId);
        flowSessionState.clearFlow();
    }

}
