/*
 * Holds the current flow discovery and turns its display and the user's responses into a flow
 * selection or a dismissal. showDiscovery either auto-starts a single flow straight into selection
 * or hands the discovery's instruction to the InstructionController. handleAction and
 * handleWebAction route events to finishFlowSelection or dismissDiscovery, and both report through
 * the DiscoveryCallback. Both also set the shared AuiState.discoveryDismissed flag, which
 * resetAndHide reads to decide whether to drop the held discovery.
 */
package is.leap.android.aui.ui.discovery;

import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.flow.assist.InstructionController;
import is.leap.android.aui.ui.discovery.callback.DiscoveryCallback;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.WebContentAction;

/**
 * ✔ Acts as a mediator between AUI UI layer and Discovery callbacks.
 * ✔ Handles auto-start logic, overlay visibility, and flow selection events.
 * ✔ Manages opt-in and opt-out flows triggered via discovery interactions.
 */
public class DiscoveryManager {
    /**
     * Main-thread handler; scheduleOverlayHide posts the instruction clearing through it so that
     * clearing runs on the UI thread.
     */
    private final AppExecutors.ThreadHandler uiHandler;
    private final InstructionController instructionController;
    /**
     * Null until setDiscovery receives a non-null value; clearDiscovery empties it, and
     * resetAndHide does too once the discovery was dismissed.
     */
    private LeapFlowDiscovery discovery;
    private final DiscoveryCallback callback;

    public DiscoveryManager(DiscoveryCallback listener, InstructionController instructionController, AppExecutors executors) {
        this.callback = listener;
        this.uiHandler = executors.mainThread();
        this.instructionController = instructionController;
    }

    /**
     * Returns true once it has selected the discovery's single flow with no action, so
     * showDiscovery does not also show the instruction.
     */
    private boolean tryAutoStart(LeapFlowDiscovery discovery) {
        if (!isAutoStartSingleFlow(discovery)) return false;
        finishFlowSelection(discovery.getSingleFlowId(), null);
        return true;
    }

    /**
     * Only discoveries with autoStart set that are not flow menus skip straight to selection.
     */
    private boolean isAutoStartSingleFlow(LeapFlowDiscovery discovery) {
        return discovery.autoStart && !discovery.isFlowMenu();
    }
    private boolean isDismissAction(String event) {
        return "outsideAnchorClick".equals(event) ||
                "optOutClick".equals(event);
    }

    private void scheduleOverlayHide() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(instructionController == null) return;
                instructionController.clearInstruction();
            }
        });
    }



    ///////////////////////////// Public API Methods
    public void setDiscovery(LeapFlowDiscovery data){
        // A null argument leaves the previous discovery in place; clearDiscovery is the way to
        // empty it.
        if (data == null) return;
        discovery = data;
    }

    public LeapFlowDiscovery getDiscovery () {
        return discovery;
    }

    public void showDiscovery() {
        if (discovery == null) return;

        // Auto-start takes precedence over showing anything, and a discovery without an
        // instruction shows nothing.
        if (tryAutoStart(discovery)) return;
        if (discovery.instruction == null) return;
        instructionController.setInstruction(discovery.instruction);
        // The enable flag is set on a new IconSetting built from AuiState.iconSetting, not on
        // AuiState.iconSetting itself, so each discovery chooses its own icon state.
        IconSetting iconSetting = new IconSetting(AuiState.iconSetting);
        iconSetting.setEnable(discovery.enableIcon);
        instructionController.startInstruction("discovery", iconSetting, LeapCoreCache.getAudioLocale());

    }

    public void notifyFlowSelected(int flowId, WebContentAction action) {
        if (callback != null) callback.selectFlow(flowId, action);
    }

    public void hideOverlay() {
        if (instructionController != null) instructionController.clearInstruction();
    }

    /**
     * Expects a discovery to be set before any selecting event. For example, event "next" with a
     * non-null instruction calls finishFlowSelection(singleFlowId,
     * WebContentAction.withActionName("next")).
     */
    public void handleAction(Instruction instruction, String event) {
        if ("anchorClick".equals(event)) return; // Just click no action

        if (isDismissAction(event)) {
            dismissDiscovery();               // UI cleanup
            if (callback != null) callback.onDismiss();
            return;
        }

        if(instruction != null) {
            finishFlowSelection(discovery.getSingleFlowId(), WebContentAction.withActionName(event));
        }

    }

    /**
     * The overlay hide is posted first for every non-null action, whether it opts in or not. An
     * opt-in action is passed on with the discovery's single flow id.
     */
    public void handleWebAction(WebContentAction action){
        if (action == null) return;

        scheduleOverlayHide();
        if(action.isOptIn) {
            // Flow-menu discoveries take the flow the web content reports (its projectId, in the
            // action); single-flow ones use their own flow id.
            if(discovery.isFlowMenu()) {
                finishFlowSelection(discovery.getSingleFlowId(), action);
            } else {
                finishFlowSelection(discovery.getSingleFlowId(), action);
            }
        } else if (!action.isOptIn || action.isDismissed) {
            dismissDiscovery();
            if (callback != null) callback.onDismiss();
        }
    }

    /**
     * The order is: stop sound, clear the dismissed flag, notify the callback, then record in
     * shared preferences that a flow has been selected.
     */
    private void finishFlowSelection(int flowId, WebContentAction action) {
        instructionController.stopSound();
        AuiState.discoveryDismissed = false;
        notifyFlowSelected(flowId, action);
        LeapCoreInternal.getSharedPref().setFlowSelectedFirstTime(true);
    }

    /**
     * Setting discoveryDismissed here is what lets a later resetAndHide drop the held discovery.
     */
    public void dismissDiscovery() {
        instructionController.stopSound();
        instructionController.resetSound();
        AuiState.discoveryDismissed = true;
        scheduleOverlayHide();
    }

    /**
     * The discovery is kept unless it was dismissed. The overlay is cleared either way, directly
     * on the calling thread rather than posted.
     */
    public void resetAndHide() {
        if(AuiState.discoveryDismissed && discovery != null) {
            discovery = null;
        }
        hideOverlay();
    }

    /**
     * Returns false when no discovery is held, even if d is null.
     */
    public boolean isCurrentDiscovery(LeapFlowDiscovery d) {
        LeapFlowDiscovery current = getDiscovery();
        return current != null && current.equals(d);
    }

    public void clearDiscovery() {
        discovery = null;
    }

}
