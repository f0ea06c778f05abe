package is.leap.android.aui.ui.overlay;

import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.WebContentAction;

/**
 * Instruction, web-content and audio operations, each keyed by a tag; showInstructionWithLocale
 * also passes an audio locale.
 */
public interface DiscoveryEvents {
    void showInstruction(String tag, Instruction insn);
    void showInstructionWithLocale(String tag, Instruction insn, String audioLocale);
    void updateWebContent(String tag, WebContentAction action);
    void showWebContent(String tag, WebContentAction action);
    void updateInstruction(String tag, Instruction insn);
    void speakText(String text);
    void stopPlayback();
    void hideView();
}
