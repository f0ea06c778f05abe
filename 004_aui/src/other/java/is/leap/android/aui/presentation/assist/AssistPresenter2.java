/*
 * Connects an AssistPresenter, built here with this object in five of its callback slots, to a
 * FlowCallback, and holds the current Instruction and flow type that every handler reads. Call
 * setInstruction before showFlow or showInstruction, because showInstruction returns early when no
 * instruction is held. showInstruction hands the assist info to the presenter and positions or
 * attaches the pointer. If there is no assist info, it plays a sound and reports the flow complete
 * at once. Later user, web, close and dismiss events cancel any pending auto-dismiss, may hide and
 * clear the presenter, and are forwarded to the flow listener. The "discovery" and "assist" flow
 * types skip some of these steps.
 */
package is.leap.android.aui.presentation.assist;

import android.view.View;
import android.view.ViewGroup;

import is.leap.android.aui.config.AssistConfig;
import is.leap.android.aui.ui.assist.listener.AssistCallback;
import is.leap.android.aui.ui.assist.listener.AssistDetector;
import is.leap.android.aui.ui.callback.AssistCallbackHelper;
import is.leap.android.aui.ui.callback.AssistHost;
import is.leap.android.aui.ui.callback.AssistListener;
import is.leap.android.aui.ui.callback.FlowCallback;
import is.leap.android.aui.ui.sound.OverlayListener;
import is.leap.android.aui.ui.sound.SoundPlayer;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.util.StringUtils;

import java.util.Map;
import java.util.Set;

//Receives notice from AssistPresenter in handling and displaying logic
public class AssistPresenter2 implements AssistCallback, OverlayListener, AssistDetector, AssistListener, AssistCallbackHelper, AssistPresenter.ViewSource {

    /**
     * Package-private so that AutoDismissTask can report the dismissal through the same listener.
     */
    final FlowCallback flowListener;
    private final AssistCallbackHelper callback;

    /**
     * Compared against the literals "discovery", "assist" and "flow" to choose which steps each
     * event handler takes.
     */
    String flowType;
    Instruction instruction;
    final AssistPresenter assistPresenter;
    final AppExecutors executors;
    final SoundPlayer soundHandler;
    /**
     * Set by showInstruction and read later by onShown, so the sound can play only after the
     * assist has appeared.
     */
    private String currentSoundKey;
    /**
     * A single instance, so cancelAutoDismiss can remove it from the background handler by
     * identity whichever method scheduled it.
     */
    private final Runnable autoDismissRunnable = new AutoDismissTask(this);

    public AssistPresenter2(FlowCallback flowListener,
                            AssistCallbackHelper callback,
                            AppExecutors executors,
                            AssistHost host) {
        this.flowListener = flowListener;
        this.callback = callback;
        this.executors = executors;

        this.assistPresenter = new AssistPresenter(executors, this, this, this, this, host, this);
        this.soundHandler  = new SoundPlayer(this);
    }

    /**
     * Takes one of three paths: if an assist is already showing, it only removes the arrow and
     * repositions; a web assist focuses the host; otherwise it attaches the instruction's pointer
     * view.
     */
    private void showAssistInfo(AssistInfo info) {
        if (info == null) return;

        // If Assist is already showing, remove the arrow and update the assist position
        if(assistPresenter.isAssistShowing()){
            assistPresenter.removeArrow();
            assistPresenter.updateAssistPosition();
            return;
        }

        if (info.isWeb) {
            assistPresenter.focusHost();
            return;
        }

        // else attach the assist / pointer view.
        View pointerView = instruction.getPointerView();
        // A missing pointer view is skipped silently; retryAssistInfo can run this path again
        // later.
        if (pointerView == null) return;
        assistPresenter.attachView(pointerView);
    }

    private void playSound(String key) {
        // Click-type assists never play sound, and a missing map or key returns without playing
        // anything.
        if (instruction.isAssistClickType()) return;
        Map<String, SoundInfo> soundInfoMap = instruction.soundInfoMap;
        if (soundInfoMap == null || soundInfoMap.isEmpty()) return;

        SoundInfo soundInfo = soundInfoMap.get(key);
        if (soundInfo == null) return;
        soundHandler.play(soundInfo, key);
    }

    private void cancelAutoDismiss() {
        // Drops only a dismissal that is still queued; it does not undo one that has already run.
        executors.bgThread().removeCallbacks(autoDismissRunnable);
    }

    public void showFlow(String flowType, String key) {
        // Uses the default icon setting and no flow tags.
        showInstruction(flowType, AssistConfig.defaultIconSetting, key, null);
    }

    public void showInstruction(String flowType, IconSetting iconSetting, String key, Set<String> flowTags) {
        // Stored before the null check, so the key changes even when this call returns early.
        currentSoundKey = key; // save key for later use

        // A null instruction is of no use
        if (instruction == null) return;

        this.flowType = flowType;

        // Cleared before the new assist is shown, so a dismissal scheduled for the previous
        // instruction cannot fire on this one.
        assistPresenter.resetScrolling();
        cancelAutoDismiss();

        AssistInfo assistInfo = instruction.assistInfo;
        // if its assist/pointer info is empty, we shall only play a sound
        if (assistInfo == null) {
            playSound(key);
            // Completion is reported here directly, because without assist info onShown is never
            // reached.
            flowListener.onFlowComplete(flowType, instruction);
            return;
        }

        assistPresenter.showAssist(assistInfo, instruction.contentFileUriMap, iconSetting, key, flowTags, instruction.shouldTrackTouchOnAUI());
        showAssistInfo(assistInfo);
    }

    public void reset() {
        // With the instruction cleared, showInstruction, onShown and retryAssistInfo all return
        // early until setInstruction is called again.
        instruction = null;
        cancelAutoDismiss();
        assistPresenter.resetScrolling();
    }

    @Override
    public void onHide() {
        flowListener.onHide();
    }

    @Override
    public void onShown() {
        Instruction instruction = this.instruction;
        if (instruction == null) return;

        // Completion is reported first. Then the instruction either plays its sound or schedules
        // an auto-dismiss, never both. For example, an empty soundName with a delay of 3000 queues
        // autoDismissRunnable with that delay on the background thread.
        flowListener.onFlowComplete(this.flowType, instruction);
        if (StringUtils.isNotNullAndNotEmpty(this.instruction.soundName)) {
            playSound(currentSoundKey);
        } else if (this.instruction.getAutoDismissDelay() > 0) {
            executors.bgThread().setDelay(this.instruction.getAutoDismissDelay())
                    .executeDelayed(autoDismissRunnable);
        }
    }

    public void retryAssistInfo() {
        // Repeats only the placement step, without calling showAssist again.
        if (instruction == null) return;
        AssistInfo assistInfo = instruction.assistInfo;
        if (assistInfo == null) return;

        showAssistInfo(assistInfo);
    }

    // User interaction
    @Override
    public void onUserEvent(String action) {
        onEvent(action, null);
    }

    @Override
    public void onEvent(String action, Object obj) {
        // Outside discovery flows, an anchor click on an assist that is not dismissible on anchor
        // click is ignored entirely: nothing is hidden, no sound stops and no callback is made.
        cancelAutoDismiss();
        if(!"discovery".equals(flowType)) {
            if ("anchorClick".equals(action)) {
                AssistInfo assistInfo = instruction != null ? instruction.assistInfo : null;
                if (assistInfo != null && !assistInfo.isDismissibleOnAnchorClick())
                    return;
                assistPresenter.resetScrolling(); // else
            }
        }
        // Hiding depends on dismissibleOnUserInput, but the sound is stopped and the listener is
        // told in every case that gets this far.
        if (this.instruction != null && this.instruction.dismissibleOnUserInput) {
            assistPresenter.hideAll();
            assistPresenter.clearState();
        }
        stopSound();

        // The instruction passed on may be null after reset.
        flowListener.onInstructionAction(flowType, this.instruction, action);
    }

    // User interaction from web content
    @Override
    public void onWebAction(WebContentAction action) {
        cancelAutoDismiss();
        if (action == null) return;

        // An endFlow action ends the flow for every type except "assist", which falls through to
        // normal web-action handling.
        if (action.endFlow && !"assist".equals(flowType)) {
            assistPresenter.releaseResources();
            flowListener.onWebFlowEnd(this.flowType, action);
            return;
        }

        if (this.instruction != null && this.instruction.dismissibleOnUserInput) {
            assistPresenter.hideAll();
            assistPresenter.clearState();
        }

        flowListener.onWebContentAction(this.flowType, action);
    }

    @Override
    public void onClose() {
        cancelAutoDismiss();
        // A null action marks a close rather than a user action.
        flowListener.onInstructionAction(this.flowType, this.instruction, null);
    }

    @Override
    public void onStop() {
        stopSound();
        flowListener.onStopped();
    }

    @Override
    public void onDismiss() {
        // The listener hears onStopped before any auto-dismiss or hide decision is made.
        flowListener.onStopped();

        // If there is auto-dismiss for this instruction, schedule it instead
        if(this.instruction != null && this.instruction.getAutoDismissDelay() > 0){
            // Returns before stopping the sound, hiding or reporting the dismissal;
            // AutoDismissTask reports the dismissal when the delay expires.
            executors.bgThread().setDelay(instruction.getAutoDismissDelay()).executeDelayed(autoDismissRunnable);
            return;
        }

        //stop playing sound
        soundHandler.stop();

        // The discovery flow is not informed of the dismiss
        if("discovery".equals(this.flowType)) return;

        // Only dismissible instructions are hidden, but the dismissal is still reported below.
        if(this.instruction != null && this.instruction.dismissible) {
            assistPresenter.hideAll();
            assistPresenter.clearState();
        }

        flowListener.onInstructionDismissed(this.flowType, this.instruction);
    }

    @Override
    public void onAction(String actionData) {
        if("assist".equals(flowType)) return; // ignore any action for assist flow
        flowListener.onAction(actionData);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    public void stopSound(){
        soundHandler.stopPlaying();
    }

    @Override
    public void onAttach(ViewGroup container) {
        // Only for user flow
        if(!"flow".equals(flowType)) return;

        if(Instruction.isAssistNotDailogType(instruction)) return;

        // The helper may be null, in which case attach and progress notices go nowhere.
        if(callback != null) callback.onAttach(container);
    }

    @Override
    public void onProgress(float offset) {
        if(callback != null) callback.onProgress(offset);
    }

    public void releaseSound(){
        soundHandler.release();
    }

    public void setInstruction(Instruction instruction) {
        // The sound is released only when a different instance is set, so setting the same object
        // again keeps the player.
        if(this.instruction != instruction) releaseSound();

        this.instruction = instruction;
    }

    public Instruction getInstruction(){
        return this.instruction;
    }

    public ViewGroup getOverlayContainer() {
        return assistPresenter.getScrollContainer();
    }

    public boolean isOverlayShowing() {
        // Reports whether the presenter holds a web assist.
        return assistPresenter.isWebAssist();
    }

    public void attachPointer(View pointer){
        assistPresenter.attachToView(pointer);
    }

    @Override
    public View getScrollView() {
        // Both view sources return null when no instruction is held.
        return instruction == null ? null : instruction.getScrollView();
    }

    @Override
    public View getAppBarView() {
        return instruction == null ? null : instruction.getAppBarLayoutView();
    }

    public void setPointerPosition(int position) {
        assistPresenter.onAssistPageChanged(position);
    }



    public void stopOverlay() {
        // Unlike reset, this keeps the instruction and releases the presenter's resources.
        cancelAutoDismiss();
        assistPresenter.releaseResources();
    }

    public void destroy() {
        // Clears the instruction and pending dismissal before asking the presenter to refresh.
        reset();
        assistPresenter.refreshAssist();
    }


}
