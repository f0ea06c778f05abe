/*
 * Tracks the flow in progress and, when a flow is picked from the menu, its title and project id.
 * Flows are kept as new Flow objects built from the argument, and a null flow is ignored.
 * handleOnFlowCompleted marks the stored project as complete in LeapCoreCache and then clears all
 * three fields. After that, getCurrentFlowId returns -1 and getPages returns null. getProjectParam
 * looks up cached parameters using the current flow id with the "flow_" prefix.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Flow;
import is.leap.android.core.data.model.Page;
import is.leap.android.core.data.model.ProjectParam;

import java.util.ArrayList;
import java.util.List;

public class FlowManager {

    private Flow currentFlow;
    private String selectedFlowTitle;
    private String selectedProjectId;

    /**
     * Sets only the flow, so the title and project id keep whatever the last menu selection
     * stored.
     */
    void onFlowSelected(Flow flow) {
        setCurrentFlow(flow);
    }

    public void onFlowSelectedFromMenu(Flow flow, String flowTitle, String projectId) {
        setCurrentFlow(flow);
        this.selectedFlowTitle = flowTitle;
        this.selectedProjectId = projectId;
    }

    public String getSelectedFlowTitle() {
        return selectedFlowTitle;
    }

    public String getSelectedProjectId() {
        return selectedProjectId;
    }

    private void setCurrentFlow(Flow flow) {
        if (flow == null)
            return;
        currentFlow = new Flow(flow);
    }

    /**
     * Completion must be recorded before reset(), which nulls selectedProjectId.
     */
    public void handleOnFlowCompleted() {
        LeapCoreCache.setProjectCompletion(selectedProjectId);
        reset();
    }

    /**
     * -1 means no flow, and it is also what getProjectParam passes to the cache lookup in that
     * case.
     */
    public int getCurrentFlowId() {
        if (currentFlow != null) {
            return currentFlow.id;
        }
        return -1;
    }

    public void reset() {
        currentFlow = null;
        selectedProjectId = null;
        selectedFlowTitle = null;
    }

    public ProjectParam getProjectParam() {
        return LeapCoreCache.getProjectParamFromContextId(getCurrentFlowId(), "flow_");
    }

    public void disable() {
        reset();
    }

    public boolean hasWebPage() {
        if (currentFlow == null) return false;
        return currentFlow.webPageList != null && !currentFlow.webPageList.isEmpty();
    }

    /**
     * With no flow this returns null, but a flow without pages gives an empty list. Web pages come
     * first, so 2 web and 3 native pages give 5 entries with the web ones at indexes 0–1.
     */
    public List<Page> getPages() {
        if (currentFlow == null) return null;
        List<Page> pages = new ArrayList<>();
        List<Page> webPages = currentFlow.webPageList;
        if (webPages != null) {
            pages.addAll(webPages);
        }
        List<Page> nativePages = currentFlow.nativePageList;
        if (nativePages != null) {
            pages.addAll(nativePages);
        }
        return pages;
    }
}
