/*
 * Tracks the native and web stage plus the most recently set stage, and reports changes through a
 * StageListener, which PageManager implements. setStage counts a show for stages with a shown
 * limit and drops the outgoing stage from the page list once it hits its limit. A succeeded stage
 * is never replaced and triggers a refresh instead. The check and notify methods remove both
 * stages from the listener's lists and refresh when either succeeded.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.CoreLogger;
import is.leap.android.core.data.model.Stage;

public class StageManager {
    private Stage nativeStage;
    private Stage webStage;
    /**
     * Set at the very start of setStage, so it changes even when setStage returns early.
     */
    private Stage currentStage;
    private StageListener listener;

    public StageManager(StageListener listener) {
        this.listener = listener;
    }

    private boolean isFinished(Stage stage) {
        // A stage counts as finished when it is a sequence or carries a sequence instruction.
        return stage.isSequence() || stage.hasSequenceInstruction();
    }

    private void notifyStagesChanged() {
        // PageManager ignores null here, so a missing side is a no-op; refresh may fire twice when
        // both stages succeeded.
        listener.removePage(nativeStage);
        listener.removePage(webStage);

        if (nativeStage != null
                && nativeStage.isSuccess) {
            listener.refresh();
        }

        if (webStage != null
                && webStage.isSuccess) {
            listener.refresh();
        }
    }

    //region Set & clear stage
    public void setStage(Stage stage, boolean isWeb) {
        currentStage = stage;

        Stage existingStage = getStage(isWeb);

        if (existingStage != null) {
            // A succeeded stage stays in place: the call only refreshes, and the new stage is
            // neither counted nor stored.
            if (existingStage.isSuccess) {
                listener.refresh();
                return;
            }

            // Do nothing if the new stage is the same as the old stage
            if (stage != null && stage.id == existingStage.id) return;

            // The old stage reached its limit
            if ((!isWeb && listener.isNativeLimitReached(existingStage))
                    || (isWeb && listener.isWebLimitReached(existingStage))) {
                listener.removePage(existingStage);
            }
        }

        // Increment stage count
        if (stage != null
                && stage.frequency != null
                && stage.frequency.shownLimit != -1) {
            listener.incrementPageCount(stage);
        }

        if (!isWeb) nativeStage = stage;
        else webStage = stage;

        if (stage == null) return;
    }

    public Stage getStage(boolean isWeb) {
        return isWeb ? webStage : nativeStage;
    }

    public Stage getCurrentStage() {
        return currentStage;
    }

    public void reset() {
        CoreLogger.logCore("StageManager reset()");

        nativeStage = null;
        webStage = null;
        currentStage = null;
    }

    void checkStagesFinished() {
        // Notifies only when every stage present is finished; with both null it still notifies,
        // which just passes nulls to removePage.
        if (nativeStage != null && !isFinished(nativeStage)) return;
        if (webStage != null && !isFinished(webStage)) return;

        notifyStagesChanged();
    }

    void notifyIfChanged() {
        // Unlike checkStagesFinished, nothing happens when no stage is set.
        if (nativeStage == null && webStage == null) return;

        notifyStagesChanged();
    }
    //endregion

    //region Monitoring
    public void onStageFinished() {
        Stage stage = getCurrentStage();

        if (stage == null) return;

        if (!stage.isSuccess) return;

        listener.refresh();
    }

    /**
     * Returns whether that side's stage succeeded, refreshing the listener if so; false when the
     * side has no stage.
     */
    public boolean finishStage(boolean isWeb) {
        Stage stage = getStage(isWeb);

        if (stage == null) return false;

        boolean isSuccess = stage.isSuccess;

        if (isSuccess) {
            listener.refresh();
        }

        return isSuccess;
    }
    //endregion

    public interface StageListener {
        boolean isNativeLimitReached(Stage stage);
        boolean isWebLimitReached(Stage stage);
        void removePage(Stage stage);
        void refresh();
        void incrementPageCount(Stage stage);
    }
}
