/*
 * Collects the current assists and flow discoveries into one list and passes it, with the view
 * tree and web view, to the inherited detection pass; it registers itself as both the selection
 * callback and the click callback. A selected context, or a native click, is forwarded to the
 * AssistListener together with the inherited page info, web mode and web view. A click in web mode
 * sends only the context's id string to the IdListener. A pass that selects nothing reports
 * onNotDetected.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.ViewNode;

import java.util.ArrayList;
import java.util.List;

public class AssistDetector extends BaseDetector
        implements BaseDetector.ContextCallback,BaseDetector.ViewClickCallback
{
    AssistListener listener;
    private final IdListener idListener; //Injectable
    /**
     * Reused across passes: collectContexts clears and refills it, so it only ever holds the
     * latest pass's contexts, with assists ahead of discoveries.
     */
    List<LeapContext> contexts = new ArrayList<>();

    AssistDetector(
            AssistListener listener,
            AppExecutors appExecutors,
            IdListener idListener //Injectable
    ) {
        super(appExecutors);
        setCallback(this);
        setClickListener(this);
        this.listener = listener;
        this.idListener = idListener;
    }

    void collectContexts(List<Assist> assistList, List<LeapFlowDiscovery> discoveries,
            ViewNode viewNode, boolean isWeb, WebView webView) {
        // Clearing first stops contexts from the previous pass from being matched again. A null
        // list adds nothing, so two null lists start detection on an empty list.
        contexts.clear();

        if (assistList != null)
            contexts.addAll(assistList);

        if (discoveries != null)
            contexts.addAll(discoveries);

        startDetection(contexts, viewNode, isWeb, webView);
    }

    @Override
    boolean usesFlow() {
        return true;
    }

    @Override
    public void onContextSelected(LeapContext assist){
        listener.onDetected(assist, pageInfo,webMode,getWebView());
    }

    @Override
    boolean isEligible(LeapContext context) {
        // No context is filtered out at this stage; every entry in the collected list stays a
        // candidate.
        return true;
    }

    @Override
    public void onNoneSelected() {
        //Notify change
        listener.onNotDetected();
    }

    @Override
    public void onContextClick(LeapContext context, boolean isWeb) {
        // Web clicks are reported by id string alone and never reach listener.onDetected, so a web
        // click does not itself mark a context as detected.
        if(isWeb) {
            idListener.onIdReceived(context.getIdString());
        }else{
            listener.onDetected(context,pageInfo,webMode,getWebView());
        }
    }

    interface AssistListener {
        void onNotDetected();

        void onDetected(LeapContext leapContext, ViewNode viewPoint, boolean isWeb,
                WebView webView);
    }
}
