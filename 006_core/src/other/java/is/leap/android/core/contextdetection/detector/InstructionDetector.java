package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ViewNode;

public class InstructionDetector extends ViewDetector {
    private final InstructionListener listener;

    public InstructionDetector(InstructionListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * Three paths. Without assistInfo, the instruction is forwarded untouched. Outside web mode,
     * or for native assist info, pointer and scroll views are resolved and the WebView is
     * withheld. A web instruction in web mode scrolls within the WebView.
     */
    public void dispatch(
            LeapContext context,
            String alias, ViewNode container,
            Instruction instruction, boolean webMode,
            WebView webView, String locale, long delay
    ) {
        if (instruction == null) {
            return;
        }

        if (instruction.assistInfo == null) {
            if (listener != null) {
                listener.onDispatched(context, alias, container, instruction, webView, webMode, locale, delay);
            }
            return;
        }

        if (!webMode || !instruction.assistInfo.isWeb) {
            applyInstruction(container, instruction, webMode, webView);
            if (listener != null) {
                listener.onDispatched(context, alias, container, instruction, null, webMode, locale, delay);
            }
            return;
        }

        instruction.setScrollView(webView);
        if (listener != null) {
            listener.onDispatched(context, alias, container, instruction, webView, webMode, locale, delay);
        }
    }

    public interface InstructionListener {
        void onDispatched(
                LeapContext context,
                String alias, ViewNode node,
                Instruction instruction, WebView webView,
                boolean webMode, String locale, long delay
        );
    }
}
