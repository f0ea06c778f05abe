/*
 * Disables an assistant experience by persisting the disabled state for the deployment and context
 * id, then dropping that discovery and disabling the flow manager.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.LeapSharedPref;

public class DisableAssistantHandler {

    private final DiscoveryManager discoveryManager;
    private final FlowManager flowManager;

    public DisableAssistantHandler(DiscoveryManager discoveryManager, FlowManager flowManager) {
        this.discoveryManager = discoveryManager;
        this.flowManager = flowManager;
    }

    void handleDisabledAssistance(String deploymentId, int contextId) {
        LeapSharedPref leapSharedPref = LeapSharedPref.getInstance();

        leapSharedPref.setDisabledAssistantExperience(deploymentId, contextId);
        // This removes the discovery with this id and clears the current discovery.
        discoveryManager.disable(contextId);
        flowManager.disable();
    }
}
