/*
 * Holds the current page and the stages on it that may still be shown, and acts as StageManager's
 * listener for removing stages and counting sightings. Stages are filtered when a new page is
 * detected and removed as StageManager reports them done. Normal projects filter by per-flow
 * sighting counts keyed by stage uniqueID. Static-flow projects filter by a dismissed set and
 * expose only the stage named by currentStaticStageID. The project type is asked of FlowListener
 * on every call, so it can change between calls.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.LeapCoreLogger;
import is.leap.android.core.data.model.Page;
import is.leap.android.core.data.model.Stage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageManager implements StageManager.StageListener {

    /**
     * Sighting counts per stage uniqueID for the current flow; reset() leaves them, only
     * clearFreqPerFlow clears them.
     */
    private final Map<String, Integer> stageSeenPerFlow = new HashMap<>();
    /**
     * Static-flow stages already dismissed, by uniqueID; only true is ever stored.
     */
    private final Map<String, Boolean> staticFlowStageDismissMap = new HashMap<>();
    private List<Stage> stages;
    private final FlowListener flowListener;
    private Page page;
    /**
     * uniqueID of the static-flow stage to show next, taken from a stage's transition.next.
     */
    private String currentStaticStageID;

    public PageManager(FlowListener flowListener) {
        this.flowListener = flowListener;
        stages = new ArrayList<>();
    }

    /**
     * Replaces the page without rebuilding stages, unlike onPageDetected, so the previous stage
     * list stays.
     */
    public void setPage(Page page) {
        if (page == null) {
            this.page = null;
            return;
        }
        this.page = page;
    }

    /**
     * A repeat of the same page id returns early, so stages removed while on the page do not come
     * back. A null page clears the page but keeps the old stage list.
     */
    public void onPageDetected(Page page) {
        if (isSamePage(page, this.page)) {
            return;
        }
        this.page = page;
        if (page == null) {
            return;
        }
        List<Stage> newStageList = new ArrayList<>();
        List<Stage> stageList = page.stages;
        if (stageList != null && !stageList.isEmpty()) {
            for (Stage stage : stageList) {
                if (shouldRemoveStage(stage)) {
                    continue;
                }
                newStageList.add(stage);
            }
        }

        stages = newStageList;
    }

    /**
     * Null on either side counts as a different page, so the first detection after a reset always
     * rebuilds the stage list.
     */
    private boolean isSamePage(Page currentPage, Page previousPage) {
        if (previousPage == null || currentPage == null)
            return false;
        return previousPage.id == currentPage.id;
    }

    public String getCurrentPageName() {
        if (page == null)
            return null;
        return page.name;
    }

    public void reset() {
        LeapCoreLogger.debugCore("PageManager reset()");
        resetPageAndStage();
    }

    public void clearFreqPerFlow() {
        stageSeenPerFlow.clear();
        staticFlowStageDismissMap.clear();
    }

    public void clearFreqPerFlow(String uniqueStageID) {
        stageSeenPerFlow.remove(uniqueStageID);
    }

    public void resetPageAndStage() {
        stages = new ArrayList<>();
        page = null;
    }

    /**
     * -1 for an unseen stage keeps it below any limit of 0 or more, so a perFlow of 0 still lets
     * an unseen stage show.
     */
    private int getSeenStageCount(String key) {
        Integer count = stageSeenPerFlow.get(key);
        return count == null ? -1 : count;
    }

    /**
     * For non-static projects this returns the live list. In static flow it returns at most one
     * stage, the first whose uniqueID matches currentStaticStageID, or an empty list if none
     * matches.
     */
    public List<Stage> getStageList() {
        if (!isProjectTypeStaticFlow()) {
            return stages;
        }
        List<Stage> staticStages = new ArrayList<>();
        for (Stage stage : stages) {
            if (stage.uniqueID.equals(currentStaticStageID)) {
                staticStages.add(stage);
                return staticStages;
            }
        }
        return staticStages;
    }

    public int getCurrentPageId() {
        if (page == null)
            return -1;
        return page.id;
    }

    @Override
    public boolean isProjectTypeStaticFlow() {
        return flowListener.isProjectTypeStaticFlow();
    }

    @Override
    public boolean shouldRemoveStage(Stage stage) {
        if (isProjectTypeStaticFlow()) {
            Boolean isDismissed = staticFlowStageDismissMap.get(stage.uniqueID);
            return isDismissed != null && isDismissed;
        }
        return stage.frequency != null && stage.frequency.perFlow != -1
                && getSeenStageCount(stage.uniqueID) >= stage.frequency.perFlow;
    }

    @Override
    public void removeStage(Stage stage) {
        if (stage == null)
            return;

        if (stages == null || stages.isEmpty())
            return;

        for (Stage stageItr : stages) {
            if (stage.id != stageItr.id) {
                continue;
            }
            stages.remove(stage);
            return;
        }
    }

    @Override
    public void updateStaticFlowDismissMap(Stage stage) {
        if (!isProjectTypeStaticFlow() || stage == null)
            return;
        String key = stage.uniqueID;
        LeapCoreLogger.debugCore("staticFlowStageDismissMap updateStaticFlowDismissMap: " + key + ": marking as true");
        staticFlowStageDismissMap.put(key, true);
    }

    @Override
    public void onSuccessStage() {
        flowListener.onFlowCompleted();
    }

    /**
     * A missing key counts as 0, so the first sighting stores 1.
     */
    private void updateSeenCount(String key) {
        Integer count = stageSeenPerFlow.get(key);
        if (count == null) {
            count = 0;
        }
        count = count + 1;
        stageSeenPerFlow.put(key, count);
    }

    @Override
    public void updateSeenCount(Stage stage) {
        if (stage == null)
            return;
        String key = stage.uniqueID;
        updateSeenCount(key);
    }

    public void setCurrentStaticStageID(String nextTransitionID) {
        if (!isProjectTypeStaticFlow())
            return;
        currentStaticStageID = nextTransitionID;
    }

    /**
     * currentPage must be non-null, because its id is read whenever a page is set.
     */
    public boolean isNewPage(Page currentPage) {
        return page == null || page.id != currentPage.id;
    }

    public void resetCurrentStaticFlowStageID() {
        currentStaticStageID = null;
    }

    /**
     * Goes through getStageList, so in static flow only the current static stage is checked.
     */
    public boolean hasWebStage() {
        List<Stage> stageList = getStageList();
        if (stageList == null)
            return false;
        for (Stage stage : stageList) {
            if (stage.hasWebIdentifiers) {
                return true;
            }
        }
        return false;
    }
}
