package is.leap.android.aui.ui.overlay;

import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.WebContentAction;

/**
 * Instruction, web-content and audio operations, each keyed by the flow type;
 * onAssistActionTaken also passes the user's event, or null.
 */
public interface DiscoveryEvents {
    void onInstructionComplete(String flowType, Instruction instruction);
    void onAssistActionTaken(String flowType, Instruction instruction, String event);
    void onEndFlow(String flowType, WebContentAction action);
    void onWebAction(String flowType, WebContentAction action);
    void onInstructionVisible(String flowType, Instruction instruction);
    void onAssistClosed(String assistType);
    void onPlaybackStart();
    void onPlaybackStop();
}
