/*
 * Supplies the stages to detect for the current page. It keeps per-stage seen counts and
 * dismissals that persist across page changes until clearCounters or resetAll. onPageDetected
 * drops stages that canRemoveStage rejects when a page arrives. The StageCallback methods then
 * update counts, dismissals, currentStage and lastStage as stages load, show and finish.
 * getStageList reads that state, and in a flow it also asks FlowSessionHandler for the first stage
 * and for stages by unique id.
 */
package is.leap.android.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the current page and its candidate stages. While a flow is active (isInStaticFlow), detection
 * narrows to that flow's current stage, first step or next steps.
 */
public class PageManager implements StageManager.StageCallback {

  /**
   * Replaced with a fresh list on each new page, so a stage that reaches its limit stays listed
   * until the next page change or onStageRemoved.
   */
  public List<Stage> stages;
  public PageConfig currentPage;
  public final FlowSessionHandler stageProvider;

  /**
   * Keyed by stage uniqueID; each onStageLoaded adds one, so a stored count is always at least 1.
   */
  public final Map<String, Integer> seenCounts = new HashMap<>();
  /**
   * Filled only inside a flow, by onStageFinished.
   */
  public final Map<String, Boolean> dismissedStages = new HashMap<>();
  /**
   * Set by onStageAdded inside a flow and cleared by clearCurrentStage; lastStage is set by every
   * onStageEntered.
   */
  public Stage currentStage;
  public Stage lastStage;

  public PageManager(FlowSessionHandler stageProvider) {
    this.stageProvider = stageProvider;
    this.stages = new ArrayList<>();
  }

  public void onPageDetected(PageConfig page) {
    // A repeat of the same page id keeps the stage list as it was, without filtering it again.
    if (isSamePage(page, this.currentPage)) {
      Logger.debug("Same page detected. Returning");
      return;
    }

    this.currentPage = page;
    Logger.debug("Page detected: " + page);

    // A null page still clears currentPage above but leaves the previous stage list in place.
    if(page == null) return;

    List<Stage> availableStages = new ArrayList<>();
    List<Stage> pageStages = page.stages;

    if(pageStages == null || pageStages.isEmpty()) {
      this.stages = availableStages;
      return;
    }

    for (Stage stage : pageStages) {
      if (this.canRemoveStage(stage)) continue;
      availableStages.add(stage);
    }
    this.stages = availableStages;
  }

  public void resetPageManager() {
    Logger.debug("PageManager reset()");
    this.clearPage();
  }

  public void clearCounters() {
    this.seenCounts.clear();
    this.dismissedStages.clear();
  }

  public void removeSeenCount(String uniqueID) {
    this.seenCounts.remove(uniqueID);
  }

  public void clearPage() {
    this.stages = new ArrayList<>();
    this.currentPage = null;
  }

  /**
   * Outside a flow the live stages list itself is returned. Inside a flow the order of choice is
   * the current stage, then the first stage when nothing has been entered, then the last stage's
   * transitions. In a flow, an empty list means nothing is detected.
   */
  public List<Stage> getStageList() {
    if (!this.isInStaticFlow()) return this.stages;

    List<Stage> stageList = new ArrayList<>();

    if (this.currentStage != null) {
      Logger.verbose("getStageList: current stage present. Detecting only : " + this.currentStage);
      stageList.add(this.currentStage);
      return stageList;
    }

    if (this.lastStage == null) {
      // first step Detection
      Stage firstStep = this.stageProvider.getFirstStage();
      if (firstStep == null) {
        return stageList;
      }
      Logger.verbose("getStageList: No last stage. Detecting first step.");
      stageList.add(firstStep);
      return stageList;
    }

    NextStepInfo nextStepInfo = this.lastStage.transition;

    if (nextStepInfo == null) {
      Logger.verbose("getStageList: Detecting Next steps : " + stageList);
      return stageList;
    }

    // nextSteps takes precedence over the single next id. Ids with no flow stage are skipped.
    if (nextStepInfo.nextSteps != null) {
      Logger.verbose("getStageList: Next steps uniqueIds : " + nextStepInfo.nextSteps);
      for (String uniqueId : nextStepInfo.nextSteps) {
        Stage nextStage =
            this.stageProvider.getStage(uniqueId);
        if (nextStage == null) continue;
        stageList.add(nextStage);
      }

    } else {
      Stage nextStage =
          this.stageProvider.getStage(nextStepInfo.next);
      if (nextStage != null) {
        stageList.add(nextStage);
      }
    }
    Logger.verbose("getStageList: Detecting Next steps : " + stageList);
    return stageList;
  }

  public int getCurrentPageId() {
    return this.currentPage == null ? -1 : this.currentPage.id;
  }

  public String getCurrentPageName() {
    return this.currentPage == null ? null : this.currentPage.name;
  }

  @Override
  public boolean isInStaticFlow() {
    return this.stageProvider.isStaticFlow();
  }

  @Override
  public boolean canRemoveStage(Stage stage) {
    // Inside a flow only dismissal matters; frequency limits apply only outside one.
    if (this.isInStaticFlow()) {
      boolean canRemoveStage = Boolean.TRUE.equals(this.dismissedStages.get(stage.uniqueID));
      if (canRemoveStage) {
        Logger.debug("Stage already dismissed in static flow. Removing stage: " + stage);
      }
      return canRemoveStage;
    }
    // A limit of -1 means the stage may be shown without limit
    boolean canRemoveStage =
        (stage.frequency != null
            && stage.frequency.perFlow != -1
            && this.getSeenCount(stage.uniqueID) >= stage.frequency.perFlow);
    if (canRemoveStage) {
      Logger.debug("Seen count more than once in a flow. Removing stage: " + stage);
    }
    return canRemoveStage;
  }

  @Override
  public void onStageRemoved(Stage stage) {
    if (stage == null) {
      return;
    }
    if (this.stages == null || this.stages.isEmpty()) return;
    // Ids are compared, but remove(stage) drops an element only if it equals the passed object.
    // The method returns right after, so the loop never continues over a changed list.
    for (Stage listedStage : this.stages) {
      if (stage.id == listedStage.id) {
        this.stages.remove(stage);
        return;
      }
    }
  }

  @Override
  public void onStageFinished(Stage stage) {
    // Dismissal is recorded only during a flow, where canRemoveStage checks it.
    if (!this.isInStaticFlow() || stage == null) return;
    String uniqueID = stage.uniqueID;
    Logger.debug("Marking: " + uniqueID + " as dismissed");
    this.dismissedStages.put(uniqueID, true);
  }

  @Override
  public void onCheckpointReached() {
    Logger.debug("Success stage detected");
    this.stageProvider.onFlowCompleted();
  }

  @Override
  public void onStageLoaded(Stage stage) {
    if (stage == null) {
      return;
    }

    this.incrementSeenCount(stage.uniqueID);
  }

  @Override
  public void onStageAdded(Stage stage) {
    if (!this.isInStaticFlow()) return;
    this.currentStage = stage;
  }

  public void clearCurrentStage() {
    this.currentStage = null;
  }

  @Override
  public void onStageEntered(Stage stage) {
    this.lastStage = stage;
  }

  public boolean isDifferentPage(PageConfig page) {
    // page must be non-null; with no current page every page counts as different.
    return this.currentPage == null || this.currentPage.id != page.id;
  }

  public boolean hasWebIdentifierStage() {
    List<Stage> stages = this.getStageList();
    if (stages == null) {
      return false;
    }

    for (Stage stage : stages) {
      if (stage.hasWebIdentifiers) {
        return true;
      }
    }
    return false;
  }

  public void clearLastStage() {
    this.lastStage = null;
  }

  public void clearStages() {
    this.clearCurrentStage();
    this.clearLastStage();
  }

  /**
   * Clears counters, then current and last stage, then the page and its stages.
   */
  public void resetAll() {
    this.clearCounters();
    this.clearStages();
    this.resetPageManager();
  }

  public final boolean isSamePage(PageConfig page, PageConfig other) {
    return other != null && page != null && other.id == page.id;
  }

  public final int getSeenCount(String uniqueID) {
    Integer count = this.seenCounts.get(uniqueID);
    if (count == null)
      return -1;
    return count;
  }

  public final void incrementSeenCount(String uniqueID) {
    Integer currentCount = this.seenCounts.get(uniqueID);
    if (currentCount == null) {
      currentCount = 0;
    }
    this.seenCounts.put(uniqueID, currentCount + 1);
  }
}
