/*
 * Tracks the current Stage and reports each transition to a StageCallback. The callback decides
 * whether a stage may be removed and receives the entered, added, loaded, finished, removed and
 * checkpoint events. The manager itself keeps only currentStage: reset clears it and setStage
 * replaces it.
 */
package is.leap.android.core;

public class StageManager {

    public final StageCallback callback;

    public Stage currentStage;

    public interface StageCallback {

        void onStageEntered(Stage stage);

        void onStageAdded(Stage stage);

        void onStageLoaded(Stage stage);

        void onCheckpointReached();

        void onStageFinished(Stage stage);

        void onStageRemoved(Stage stage);

        boolean canRemoveStage(Stage stage);

        boolean isInStaticFlow();
    }

    public StageManager(StageCallback callback) {
        this.callback = callback;
    }

    public void setStage(Stage stage) {
        Stage current = getStage();
        // currentStage is set before the same-id check, so a new object with the old id still
        // replaces the old reference, with no events.
        currentStage = stage;

        if (current != null) {
            if (stage != null && stage.id == current.id) {
                Logger.logInfo("Same stage detected. Returning");
                return;
            }
            if (callback.canRemoveStage(current)) {
                callback.onStageRemoved(current);
                // Leaving a success stage counts as reaching a checkpoint, but only if the
                // callback allowed removal.
                if (current.isSuccess) callback.onCheckpointReached();
            }
        }

        // onStageLoaded fires only when a frequency limit is set with a perFlow other than -1.
        if (stage != null && stage.frequency != null && stage.frequency.perFlow != -1) {
            callback.onStageLoaded(stage);
        }

        currentStage = stage;
        if (stage != null) {
            enterStage(stage);
        }

        Logger.logInfo("Stage detected: " + stage);
    }

    public Stage getStage() {
        return currentStage;
    }

    public String getStageName() {
        return currentStage == null ? null : currentStage.name;
    }

    public void reset() {
        Logger.logInfo("StageManager reset()");
        currentStage = null;
    }

    public void removeStage() {
        if (currentStage != null) {
            // A stage that is neither a sequence nor completable is left in place, with no events.
            if (!isSequenceOrCompletable(currentStage)) return;
            callback.onStageFinished(currentStage);
            addStage(currentStage);
            enterStage(null);
        }

        // With no current stage this still calls onStageRemoved(null); currentStage itself is
        // never cleared here.
        removeCurrentStage();
    }

    public void skipStage() {

        if (currentStage == null) {
            return;
        }

        // Unlike removeStage, skipping marks the stage added and enters null before finishing it,
        // and it applies to any stage type.
        addStage(currentStage);
        enterStage(null);

        callback.onStageFinished(currentStage);
        removeCurrentStage();
    }

    public void checkStageCompletion() {
        if (callback.isInStaticFlow()) return;

        Stage stage = getStage();
        if (stage == null) return;

        if (!stage.isSuccess) return;

        if (callback.canRemoveStage(stage)) {
            removeCurrentStage();
        }
    }

    public final boolean isSequenceOrCompletable(Stage stage) {
        return stage.isSequence() || stage.hasCompletableInstruction();
    }

    public final void removeCurrentStage() {
        Logger.logInfo("Removing: " + currentStage);
        callback.onStageRemoved(currentStage);
        if (currentStage != null && currentStage.isSuccess) {
            callback.onCheckpointReached();
        }
    }

    public final void enterStage(Stage stage) {
        callback.onStageEntered(stage);
    }

    public final void addStage(Stage stage) {
        callback.onStageAdded(stage);
    }
}
