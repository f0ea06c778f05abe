/*
 * Routes a ready instruction to an InstructionListener, using the assist-view logic it inherits
 * from ViewFinder2. Each instruction goes down one of two paths: a web path that keeps the
 * WebView, or a native path that assigns the assist view first.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.ViewFinder2;
import is.leap.android.core.ViewInfo;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;

/**
 * Hands instructions to the listener. Native assist instructions are applied
 * before they are handed on; web assist instructions get the WebView bound.
 */
public class PointerDetector extends ViewFinder2 {

    public interface InstructionListener {
        void onInstructionReady(LeapContext leapContext, String contextUniqueId, ViewInfo viewInfo, Instruction instruction, WebView webView, boolean isWeb, String locale, long triggerDelay);
    }

    public final InstructionListener listener;

    public PointerDetector(InstructionListener instructionListener) {
        this.listener = instructionListener;
    }

    public void dispatchInstruction(LeapContext leapContextArg,
                                    String contextUniqueIdArg,
                                    ViewInfo detectionParamsArg,
                                    Instruction instructionArg,
                                    WebView webViewArg,
                                    String localeArg,
                                    long triggerDelay) {
        if (instructionArg == null) return;

        // Missing assistInfo is treated like web assist, so the listener gets isWeb true and the
        // WebView in both cases.
        if (instructionArg.assistInfo == null || instructionArg.assistInfo.isWeb) {
            // Web assist (or no assist info): hand over with the WebView.
            if (instructionArg.assistInfo != null) {
                // Binding the WebView as scroll view needs assistInfo, so it is skipped when
                // assistInfo is null.
                instructionArg.setScrollView(webViewArg);
            }
            if (listener != null) {
                listener.onInstructionReady(leapContextArg, contextUniqueIdArg, detectionParamsArg, instructionArg, webViewArg, true, localeArg, triggerDelay);
            }
        } else {
            // Native assist: apply the instruction first.
            assignAssistView(detectionParamsArg, instructionArg);
            // The native assist view is already assigned from the view info here, so this runs
            // even when no listener is set; the listener gets a null WebView.
            if (listener != null) {
                listener.onInstructionReady(leapContextArg, contextUniqueIdArg, detectionParamsArg, instructionArg, null, false, localeArg, triggerDelay);
            }
        }
    }
}
