package is.leap.android.core;

/**
 * Interface for managing flow session operations.
 */
public interface FlowSessionHandler {
    /**
     * True while a static flow runs, so detection narrows to that flow's stages.
     */
    boolean isStaticFlow();

    /**
     * The first step of the running flow.
     */
    Stage getFirstStage();

    /**
     * Looks up a stage of the flow by its uniqueID.
     */
    Stage getStage(String stageUniqueId);

    void onFlowCompleted();
}
