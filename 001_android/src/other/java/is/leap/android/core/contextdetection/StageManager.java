/*
 * Tracks the currently detected stage and tells its StageListener when stages leave the page's
 * list. onStageDetected drops the previous stage once its listener-side frequency check passes. It
 * then counts the new stage when that stage has a perFlow limit. onInstructionComplete and
 * onAssistActionComplete finish the current stage, mark it dismissed and move a static flow to its
 * transition target. Removing a success stage triggers onSuccessStage.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.LeapCoreLogger;
import is.leap.android.core.data.model.Stage;

public class StageManager {
    private Stage stage;

    private final StageListener stageListener;

    public StageManager(StageListener stageListener) {
        this.stageListener = stageListener;
    }

    /**
     * this.stage is set before the same-id check, so the early return still stores the new object
     * without counting it again. Example: with perFlow 1, the first sighting counts 1. Moving to
     * another stage then removes it and, if it is a success stage, completes the flow.
     */
    public void onStageDetected(Stage stage) {
        Stage currentStage = getCurrentStage();
        this.stage = stage;
        if (currentStage != null) {
            if (stage != null && stage.id == currentStage.id)
                return;
            if (stageListener.shouldRemoveStage(currentStage)) {
                stageListener.removeStage(currentStage);
                if (currentStage.isSuccess) {
                    stageListener.onSuccessStage();
                }
            }
        }
        // Stages without a frequency or with perFlow -1 are never counted.
        if (stage != null && stage.frequency != null && stage.frequency.perFlow != -1) {
            stageListener.updateSeenCount(stage);
        }

        this.stage = stage;
    }

    public Stage getCurrentStage() {
        return stage;
    }

    public String getCurrentStageName() {
        if (stage == null)
            return null;
        return stage.name;
    }

    public void reset() {
        LeapCoreLogger.debugCore("StageManager reset()");
        stage = null;
    }

    /**
     * A stage that is neither auto-sequence nor auto-dismissible is left alone. With no stage, the
     * listener's removeStage receives null.
     */
    void onInstructionComplete() {
        if (stage != null) {
            if (!shouldRemoveStage(stage))
                return;
            stageListener.updateStaticFlowDismissMap(stage);
            setCurrentStaticStageID(stage);
        }
        removeStage();
    }

    /**
     * Unlike the listener's check, this one looks at how the stage ends, not at its sighting
     * count.
     */
    private boolean shouldRemoveStage(Stage stage) {
        return stage.isAutoSequence() || stage.isAutoDismissible();
    }

    private void removeStage() {
        stageListener.removeStage(stage);
        if (stage != null && stage.isSuccess) {
            stageListener.onSuccessStage();
        }
    }

    /**
     * Removes the stage even when it is not auto-sequence or auto-dismissible.
     */
    public void onAssistActionComplete() {
        if (stage == null)
            return;
        setCurrentStaticStageID(stage);
        stageListener.updateStaticFlowDismissMap(stage);
        removeStage();
    }

    private void setCurrentStaticStageID(Stage stage) {
        if (stage.transition != null) {
            stageListener.setCurrentStaticStageID(stage.transition.next);
        }
    }

    /**
     * Covers a success stage that is still current after reaching its limit, for example perFlow 1
     * after its first sighting. Such a stage is never dropped by a later detection.
     */
    public void checkLastDetectedSuccessStage() {
        if (stageListener.isProjectTypeStaticFlow())
            return;
        Stage currentStage = getCurrentStage();
        if (currentStage == null)
            return;
        boolean isSuccess = currentStage.isSuccess;
        if (!isSuccess)
            return;
        if (stageListener.shouldRemoveStage(currentStage)) {
            removeStage();
        }
    }

    public interface StageListener {
        boolean shouldRemoveStage(Stage stage);
        void removeStage(Stage stage);
        void updateStaticFlowDismissMap(Stage stage);
        void onSuccessStage();
        void updateSeenCount(Stage stage);
        void setCurrentStaticStageID(String nextTransitionID);
        boolean isProjectTypeStaticFlow();
    }
}
