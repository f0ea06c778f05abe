/*
 * Tracks one current discovery and either starts its flow, shows its instruction through the
 * assist icon, or launches a sub-flow directly, then turns anchor and web-content events into flow
 * starts or dismissals. Flows are started through the DiscoveryScreen view, while sound and icon
 * reset go through AssistPresenter2. Global discovery enablement and per-discovery state live in
 * the static AssistConfig, so these calls affect more than this manager. setCurrentDiscovery must
 * be called first, since showDiscovery and the event handlers do nothing useful while
 * currentDiscovery is null.
 */
package is.leap.android.aui.ui.discovery;

import android.util.SparseBooleanArray;

import is.leap.android.aui.AuiLogger;
import is.leap.android.aui.config.AssistConfig;
import is.leap.android.aui.presentation.assist.AssistPresenter2;
import is.leap.android.aui.ui.discovery.screen.DiscoveryScreen;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.WebContentAction;

public class DiscoveryManager {

    private final DiscoveryScreen view;
    private final AssistPresenter2 icon;
    private final AppExecutors.ThreadHandler mainHandler;
    /**
     * Keyed by discovery id. It is set in showDiscovery unless the discovery launches a sub-flow
     * directly, is read by isFlowShown, and is emptied only by clearShownFlows.
     */
    private final SparseBooleanArray shownFlows = new SparseBooleanArray();

    private LeapFlowDiscovery currentDiscovery;
    /**
     * Set only from outside through setPendingDiscovery, and cleared here only when showDiscovery
     * launches a sub-flow directly.
     */
    private LeapFlowDiscovery pendingDiscovery;

    public DiscoveryManager(DiscoveryScreen discoveryScreen, AssistPresenter2 icon, AppExecutors appExecutors) {
        this.view = discoveryScreen;
        this.mainHandler = appExecutors.mainThread();
        this.icon = icon;
    }

    /**
     * Returns true after starting the single flow, so showDiscovery skips the instruction and
     * reports an auto-start instead.
     */
    private boolean tryAutoStart(LeapFlowDiscovery discovery) {
        if (shouldAutoStart(discovery)) {
            showFlowById(discovery.getSingleFlowId());
            return true;
        }

        return false;
    }

    private boolean isDismissAction(String action) {
        return "outsideAnchorClick".equals(action) || "optOutClick".equals(action);
    }

    /**
     * The reset is posted to the main-thread handler, and the null check runs when the task
     * executes rather than when it is posted.
     */
    private void hideIconOnMainThread() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (icon == null) {
                    return;
                }
                icon.reset();
            }
        });
    }

    private void showFlowFromAction(WebContentAction action) {
        updateFlowShown(true);
        startFlowFromAction(action);
    }

    private void showFlowById(int flowId) {
        updateFlowShown(true);
        startFlowById(flowId);
    }

    public void setCurrentDiscovery(LeapFlowDiscovery leapFlowDiscovery) {
        if (leapFlowDiscovery == null) {
            return;
        }
        AuiLogger.log("DiscoveryManager: leapFlowDiscovery" + leapFlowDiscovery);
        this.currentDiscovery = leapFlowDiscovery;
    }

    public LeapFlowDiscovery getCurrentDiscovery() {
        return currentDiscovery;
    }

    public boolean isCurrentFlowMenu() {
        return currentDiscovery != null && currentDiscovery.isFlowMenu();
    }

    public void showDiscovery() {
        AuiLogger.log("DiscoveryManager: showDiscovery");
        if (currentDiscovery == null) {
            return;
        }

        // The sub-flow path records the discovery state as false, disables discovery and clears
        // the pending discovery. It returns before shownFlows is updated and before any
        // instruction is shown.
        if (currentDiscovery.isStartSubFlowWithoutDiscovery()) {
            updateFlowShown(false);
            view.startSubFlow(currentDiscovery.getSubFlowProjectId());
            pendingDiscovery = null;
            return;
        } else if (!shownFlows.get(currentDiscovery.id)) {
            shownFlows.put(currentDiscovery.id, true);
        }

        if (tryAutoStart(currentDiscovery)) {
            view.onDiscoveryAutoStarted();
            return;
        }

        Instruction instruction = currentDiscovery.instruction;
        if (instruction == null) {
            return;
        }

        icon.setInstruction(instruction);

        // A new IconSetting is built from the default and then given this discovery's enableIcon
        // before the instruction is shown under the "discovery" type.
        IconSetting iconSetting = new IconSetting(AssistConfig.defaultIconSetting);
        iconSetting.setEnable(currentDiscovery.enableIcon);
        icon.showInstruction("discovery", iconSetting, LeapCoreCache.getAudioLocale(), currentDiscovery.flowProjectIds);
    }

    public boolean shouldAutoStart(LeapFlowDiscovery discovery) {
        // Flow menus never auto-start, even when autoStart is set, because the user has to pick an
        // entry from the instruction.
        return discovery != null && discovery.autoStart && !discovery.isFlowMenu();
    }

    public void startFlowById(int flowId) {
        if (view != null) {
            view.startFlow(flowId);
        }
    }

    public void startFlowFromAction(WebContentAction action) {
        if (view != null && action != null) {
            view.startFlowWithDeepLink(action.projectId, action.deepLink, action.flowTitle);
        }
    }

    public void hideIcon() {
        if (icon != null) {
            icon.reset();
        }
    }

    /**
     * "anchorClick" is ignored, and "outsideAnchorClick" or "optOutClick" dismiss the discovery.
     * Any other action starts the single flow, provided both an instruction and a current
     * discovery exist.
     */
    public void onAnchorEvent(Instruction instruction, String actionType) {
        if ("anchorClick".equals(actionType)) {
            return;
        }

        if (isDismissAction(actionType)) {
            activateFlow();
            if (view != null) {
                view.onDiscoveryDismissed();
            }
        } else if (instruction != null && currentDiscovery != null) {
            showFlowById(currentDiscovery.getSingleFlowId());
        }
    }

    public void onWebAction(WebContentAction action) {
        if (action == null) {
            return;
        }

        // The icon is hidden for every non-null action, including the language button, before the
        // action type is checked.
        hideIconOnMainThread();

        if (action.isLanguageButtonClicked()) {
            this.view.showLanguageOptions(this.currentDiscovery);
            return;
        }

        if (action.isOptIn) {
            if (currentDiscovery == null) {
                return;
            }

            // A flow menu starts the flow through the action's project id and deep link, while any
            // other discovery starts its single flow id.
            if (currentDiscovery.isFlowMenu()) {
                showFlowFromAction(action);
            } else {
                showFlowById(currentDiscovery.getSingleFlowId());
            }
        } else if (action.isDismissed) {
            activateFlow();
            if (view != null) {
                view.onDiscoveryDismissed();
            }
        }
    }

    /**
     * Called with true just before a flow starts and with false for a direct sub-flow. In both
     * cases it stops the sound and turns discovery off globally. Unlike hideIcon, it does not
     * check icon for null.
     */
    public void updateFlowShown(boolean flowShown) {
        icon.stopSound();
        AssistConfig.setDiscoveryEnabled(false);

        if (currentDiscovery != null) {
            AssistConfig.discoveryStates.put(currentDiscovery.id, flowShown);
        }
    }

    /**
     * This is the dismissal path. It stores true for the discovery, stops and releases the sound,
     * and turns global discovery back on.
     */
    public void activateFlow() {
        if (currentDiscovery != null) {
            AssistConfig.discoveryStates.put(currentDiscovery.id, true);
        }

        icon.stopSound();
        icon.releaseSound();
        AssistConfig.setDiscoveryEnabled(true);
    }

    public void onActivityPause() {
        AuiLogger.log("onActivityPause");

        // While a flow is active, the current discovery is dropped on pause, except for a sub-flow
        // discovery, which is kept until it finishes.
        if (AssistConfig.flowActive && currentDiscovery != null && !currentDiscovery.isStartSubFlowWithoutDiscovery()) {
            currentDiscovery = null;
        }

        hideIcon();
    }

    public boolean isCurrentDiscovery(LeapFlowDiscovery current) {
        LeapFlowDiscovery leapFlowDiscovery = getCurrentDiscovery();
        return leapFlowDiscovery != null && leapFlowDiscovery.equals(current);
    }

    public void resetCurrentDiscovery() {
        AuiLogger.log("DiscoveryManager: resetCurrentDiscovery");
        this.currentDiscovery = null;
    }

    public boolean isFlowShown(int flowId) {
        return shownFlows.get(flowId);
    }

    public void clearShownFlows() {
        shownFlows.clear();
    }

    public void finishCurrentFlow() {
        if (currentDiscovery != null) {
            if (currentDiscovery.isStartSubFlowWithoutDiscovery()) {
                currentDiscovery.resetFlowMenuData();
            }

            // The discovery is marked before the check below, so it is recorded even while a flow
            // is still active.
            AssistConfig.markDiscovery(currentDiscovery.id, true);
        }

        // Discovery is re-enabled only when no flow is active, so another prompt cannot appear on
        // top of a running flow.
        if (!AssistConfig.flowActive) {
            AssistConfig.setDiscoveryEnabled(true);
        }
    }

    public void setPendingDiscovery(LeapFlowDiscovery discovery) {
        pendingDiscovery = discovery;
    }

    public LeapFlowDiscovery getPendingDiscovery() {
        return pendingDiscovery;
    }
}
