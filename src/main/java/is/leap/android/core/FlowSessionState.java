package is.leap.android.core;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the currently active flow, its ID, and alias.
 */
public class FlowSessionState {
    public Flow currentFlow;
    // Flow name and project id of currently starting flow
    public String flowName;
    public String selectedProjectId;

    /**
     * A null flow leaves the current state unchanged.
     */
    public void updateFlow(Flow flow) {
        setFlowState(flow);
    }

    public void startFlow(Flow flow, String flowName, String projectId) {
        // A null flow keeps the previous currentFlow, but flowName and selectedProjectId are still
        // overwritten.
        this.setFlowState(flow);
        this.flowName = flowName;
        this.selectedProjectId = projectId;
    }

    public String getFlowName() {
        return flowName;
    }

    public String getSelectedProjectId() {
        return selectedProjectId;
    }

    public void deleteFlowData() {
        // The project completion is recorded under selectedProjectId before reset clears
        // it. Swapping the two lines would pass null.
        LeapCoreCache.setProjectCompletion(selectedProjectId);
        reset();
    }

    public int getFlowId() {
        // Returns the int Flow.flowId, not the String flowName field. The result is -1 when no flow
        // is set.
        if (currentFlow != null) return currentFlow.flowId;
        return -1;
    }


    public void reset() {
        currentFlow = null;
        selectedProjectId = null;
        flowName = null;
    }

    public ProjectParam getProjectParam() {
        // With no current flow, the lookup runs with index -1.
        return LeapCoreCache.getProjectParamById(getFlowId(), "flow_");
    }

    public void clearFlow() {
        reset();
    }

    public boolean hasStages() {
        if (currentFlow == null) return false;
        // Only web pages count here, so a flow with native pages alone reports false.
        return currentFlow.webPages != null && !currentFlow.webPages.isEmpty();
    }

    public List<PageConfig> getFlowItems() {
        if (currentFlow == null) return null;
        List<PageConfig> flowItems = new ArrayList<>();
        // Web pages come first, then native pages.
        if(currentFlow.webPages != null) flowItems.addAll(currentFlow.webPages);
        if(currentFlow.nativePages != null) flowItems.addAll(currentFlow.nativePages);
        return flowItems;
    }

    public Stage getFirstStage() {
        if (currentFlow == null) {
            return null;
        }

        // Returns null when firstStep names no stage in stagesByUniqueId.
        return getStage(currentFlow.firstStep);
    }

    public Stage getStage(String stageUniqueId) {
        if (currentFlow == null || stageUniqueId == null) {
            return null;
        }
        return currentFlow.stagesByUniqueId.get(stageUniqueId);
    }

    public final void setFlowState(Flow flow) {
        if (flow == null) {
            return;
        }

        currentFlow = new Flow(flow);
        Logger.info("Current flow: " + flow);
    }
}
