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
     * Three paths. Without assistInfo, the instruction is forwarded untouched. When not applied,
     * or for native assist info, pointer and scroll views are resolved and the WebView is
     * withheld. A web instruction that is applied scrolls within the WebView. Note that applied is
     * passed where applyInstruction and the listener take the web-mode flag.
     */
    public void dispatch(
            LeapContext context,
            String strategy, ViewNode container,
            Instruction instruction, boolean applied,
            WebView wv, String idRawNative, long idRawWeb
    ) {
        if (instruction == null) {
            return;
        }

        if (instruction.assistInfo == null) {
            if (listener != null) {
                listener.onDispatched(context, strategy, container, instruction, wv, applied, idRawNative, idRawWeb);
            }
            return;
        }

        if (!applied || !instruction.assistInfo.isWeb) {
            applyInstruction(container, instruction, applied, wv);
            if (listener != null) {
                listener.onDispatched(context, strategy, container, instruction, null, applied, idRawNative, idRawWeb);
            }
            return;
        }

        instruction.setScrollView(wv);
        if (listener != null) {
            listener.onDispatched(context, strategy, container, instruction, wv, applied, idRawNative, idRawWeb);
        }
    }

    public interface InstructionListener {
        void onDispatched(
                LeapContext context,
                String strategy, ViewNode node,
                Instruction instruction, WebView wv,
                boolean webMode, String idRawNative, long idRawWeb
        );
    }
}
