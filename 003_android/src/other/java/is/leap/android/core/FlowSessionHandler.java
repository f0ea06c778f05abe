package is.leap.android.core;

/**
 * Interface for managing flow session operations.
 */
public interface FlowSessionHandler {
    boolean hasActiveFlow();

    Stage nextFlow();

    /**
     * Looks up a stage of the flow by its uniqueID.
     */
    Stage getFlowStage(String stageUniqueId);

    void finishFlow();
}
