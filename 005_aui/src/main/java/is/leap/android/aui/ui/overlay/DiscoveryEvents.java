package is.leap.android.aui.ui.overlay;

import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.WebContentAction;

/**
 * Instruction, web-content and audio operations, each keyed by the flow type;
 * showInstructionWithLocale also passes the user's event, or null.
 */
public interface DiscoveryEvents {
    void showInstruction(String flowType, Instruction instruction);
    void showInstructionWithLocale(String flowType, Instruction instruction, String event);
    void updateWebContent(String flowType, WebContentAction action);
    void showWebContent(String flowType, WebContentAction action);
    void updateInstruction(String flowType, Instruction instruction);
    void speakText(String assistType);
    void stopPlayback();
    void hideView();
}
