/*
 * Resolves where an instruction's pointer should appear and passes the result to a listener.
 * Native instructions get their pointer view and scroll container from the inherited
 * updateInstruction and are reported without a WebView. Every other non-null instruction is
 * reported with the WebView and isWeb set to true.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.FilteredView;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;

public class PointerDetector extends ViewDetector {

    /**
     * May be null, in which case each notification is skipped.
     */
    private final Listener pointerDetectorListener;

    public PointerDetector(Listener pointerDetectorListener) {
        this.pointerDetectorListener = pointerDetectorListener;
    }

    public interface Listener {
        void onInstructionDetected(LeapContext context, String downloadAlias, FilteredView filteredView, Instruction instruction, WebView webView, boolean isWeb, String locale, long triggerDelay);
    }

    public void start(LeapContext context, String downloadAlias, FilteredView filteredView, Instruction instruction, WebView webView, String locale, long triggerDelay) {
        if (instruction == null) {
            return;
        }

        // Native instructions are resolved in the view tree; web instructions scroll inside the WebView
        AssistInfo assistInfo = instruction.assistInfo;
        if (assistInfo != null) {
            // An instruction with no AssistInfo skips this block and falls through to the web
            // notification below.
            if (!assistInfo.isWeb) {
                updateInstruction(filteredView, instruction);
                if (pointerDetectorListener != null)
                    pointerDetectorListener.onInstructionDetected(context, downloadAlias, filteredView, instruction, null, false, locale, triggerDelay);
                return;
            }
            // For web targets the WebView itself serves as the scroll container.
            instruction.setScrollView(webView);
        }

        if (pointerDetectorListener != null)
            pointerDetectorListener.onInstructionDetected(context, downloadAlias, filteredView, instruction, webView, true, locale, triggerDelay);
    }
}
