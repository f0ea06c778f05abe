/*
 * Reports flow completion and exposes the current flow's id and type.
 */
package is.leap.android.core.contextdetection;

public interface FlowListener {
    void onFlowCompleted();

    int getCurrentFlowId();

    boolean isProjectTypeStaticFlow();
}
