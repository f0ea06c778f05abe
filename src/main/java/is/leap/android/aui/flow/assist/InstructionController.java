/*
 * Runs one instruction at a time for the assist UI and turns UI, sound and web-content callbacks
 * into DiscoveryEvents calls. setInstruction must come before startInstruction or startFlow, which
 * bind the instruction's assist info to the AssistController and then attach to its pointer view
 * or show web assist. Playback starts from onShowStarted. An auto-dismiss is scheduled on the
 * background thread when playback stops, or when showing starts with no sound, if the instruction
 * has a positive delay. User events, web actions, onFinished, a new start and clearing all cancel
 * it. The flowType strings "discovery", "assist" and "flow" decide which branches run.
 */
package is.leap.android.aui.flow.assist;

import android.view.View;
import android.view.ViewGroup;

import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.overlay.assist.listener.CompletionListener;
import is.leap.android.aui.overlay.assist.listener.WebContentListener;
import is.leap.android.aui.ui.overlay.DiscoveryEvents;
import is.leap.android.aui.ui.overlay.OverlayActions;
import is.leap.android.aui.ui.overlay.OverlayHost;
import is.leap.android.aui.ui.overlay.OverlayViews;
import is.leap.android.aui.ui.sound.PlaybackListener;
import is.leap.android.aui.ui.sound.SoundManager;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.util.StringUtils;

import java.util.Map;

public class InstructionController implements WebContentListener, PlaybackListener,
        CompletionListener, OverlayActions, OverlayHost {
    final DiscoveryEvents eventListener;
    final AppExecutors executors;
    /**
     * A single DismissTask instance, so removeCallbacks in cancelDismissTask can find whatever was
     * scheduled.
     */
    private final Runnable dismissTask;
    private final OverlayHost parentListener;
    final AssistController assistController;
    private final SoundManager soundManager;
    /**
     * Package-visible because DismissTask reads the instruction and flowType to report completion.
     */
    Instruction instruction;
    String flowType;
    /**
     * Passed to attachView for native assists. resume and clearInstruction reset it to false.
     */
    private boolean suspended;
    private String audioLocale;

    public InstructionController(DiscoveryEvents eventListener,
                                OverlayHost parentListener,
                                AppExecutors executors,
                                OverlayViews host) {
        dismissTask = new DismissTask(this);
        this.eventListener = eventListener;
        this.parentListener = parentListener;
        this.executors = executors;
        assistController = new AssistController(executors, this, this, this,
                this, host);
        soundManager = new SoundManager(this);
    }

    /**
     * An existing guide takes priority: its arrow is removed and it is refreshed, and nothing is
     * attached. Otherwise web assists are shown, and native ones attach to the pointer view. A
     * null pointer view leaves nothing attached.
     */
    private void handleAssistInfo(AssistInfo assistInfo) {
        if (assistInfo == null) {
            return;
        }

        if (assistController.hasGuide()) {
            assistController.removeArrow();
            assistController.refreshGuide();
            return;
        }

        if (assistInfo.isWeb) {
            assistController.showWebAssist();
        } else {
            View sourceView = instruction.getPointerView();
            if (sourceView == null) {
                return;
            }
            assistController.attachView(sourceView, suspended);
        }
    }

    private void playSound(String locale) {
        // Click-type assists never play a sound.
        if (instruction.isAssistClickType()) {
            return;
        }
        Map<String, SoundInfo> soundInfoMap = instruction.soundInfoMap;
        if (soundInfoMap == null || soundInfoMap.isEmpty()) {
            return;
        }
        // Looks up only the exact locale key, with no fallback, so a missing locale plays nothing.
        SoundInfo info = soundInfoMap.get(locale);
        if (info == null) {
            return;
        }
        soundManager.play(info, locale);
    }

    private void cancelDismissTask() {
        // Removes dismissTask from the same background handler that executeDelayed uses. It does
        // nothing if no dismiss is pending.
        executors.bgThread().removeCallbacks(dismissTask);
    }

    public void startFlow(String flowType, String audioLocale) {
        // Uses the global icon setting. If that is null, startInstruction returns early and
        // nothing is shown.
        startInstruction(flowType, AuiState.iconSetting, audioLocale);
    }

    public void startInstruction(String flowType, IconSetting config, String audioLocale) {
        // The locale is stored before the null check, so onShowStarted plays the latest locale even
        // when this call returns early.
        this.audioLocale = audioLocale;
        if (instruction == null || config == null) return;
        this.flowType = flowType;
        // Before the new assist info is bound, the assist UI is restarted and any auto-dismiss
        // left by the previous instruction is cancelled.
        assistController.restart();
        cancelDismissTask();
        AssistInfo assistInfo = instruction.assistInfo;
        // With no assist info, only the sound plays and the event listener is updated.
        if (assistInfo == null) {
            playSound(audioLocale);
            // With no assist info, visibility is reported here at once. Otherwise it is reported
            // from onShowStarted.
            eventListener.onInstructionVisible(flowType, instruction);
            return;
        }

        View scrollView = instruction.getScrollView();
        View appBarView = instruction.getAppBarLayoutView();
        assistController.bindAssist(assistInfo, instruction.contentFileUriMap, config,
                scrollView, appBarView, audioLocale);

        // Binding comes first, so handleAssistInfo places an assist that already has its content,
        // config and scroll or app-bar views.
        handleAssistInfo(assistInfo);
    }

    public void clearInstruction() {
        instruction = null;
        cancelDismissTask();
        assistController.restart();
        resume();
    }

    @Override
    public void onPlaybackStart() {
        eventListener.onPlaybackStart();
    }

    @Override
    public void onPlaybackStop() {
        eventListener.onPlaybackStop();

        // A positive delay hands dismissal to dismissTask and skips the rest of the method. For
        // example, a delay of 0 falls through to the flow-type checks.
        if (this.instruction != null && this.instruction.getAutoDismissDelay() > 0) {
            executors.bgThread()
                    .setDelay(this.instruction.getAutoDismissDelay())
                    .executeDelayed(dismissTask);
            return;
        }

        // Discovery flows do not complete when the sound ends; they wait for a user action or the
        // auto-dismiss.
        if ("discovery".equals(flowType)) {
            return;
        }

        if (instruction != null) {
            // Dismissible instructions have their assist suspended and cleared before completion
            // is reported. Other instructions stay on screen, but completion is still reported.
            if (instruction.dismissible) {
                assistController.suspendAll();
                assistController.clearState();
            }
        }

        eventListener.onInstructionComplete(flowType, instruction);
    }

    /**
     * Places the current assist again without rebinding or restarting it.
     */
    public void refreshAssist() {
        if (this.instruction == null) {
            return;
        }

        AssistInfo assistInfo = this.instruction.assistInfo;

        if (assistInfo == null) {
            return;
        }

        handleAssistInfo(assistInfo);
    }

    @Override
    public void notifyMessage(String message) {
        // A plain message is dispatched as an event with a null value.
        dispatchEvent(message, null);
    }

    @Override
    public void dispatchEvent(String eventName, Object value) {
        // Any event cancels a pending auto-dismiss, even one that is dropped below.
        cancelDismissTask();

        if (!"discovery".equals(flowType)) {
            if ("anchorClick".equals(eventName)) {
                // If the assist is not dismissible on anchor click, the event is dropped entirely:
                // no sound stop and no event listener call. Discovery flow skips this check.
                if (instruction != null && instruction.assistInfo != null && !instruction.assistInfo.isDismissibleOnAnchorClick()) {
                    return;
                }
                assistController.restart();
            }
        }

        if (instruction != null && instruction.dismissibleOnUserInput) {
            assistController.suspendAll();
            assistController.clearState();
        }

        // The sound is stopped before the listener hears about the action.
        stopSound();

        eventListener.onAssistActionTaken(flowType, instruction, eventName);
    }

    @Override
    public void performAction(WebContentAction action) {
        cancelDismissTask();

        if (action == null) {
            return;
        }

        boolean earlyEnd = action.endFlow;

        // endFlow ends every flow except "assist": views are released and onEndFlow is called
        // instead of onWebAction. In an "assist" flow the action goes on as an ordinary web
        // action.
        if (earlyEnd && !"assist".equals(flowType)) {
            assistController.releaseViews();
            eventListener.onEndFlow(flowType, action);
            return;
        }

        if (instruction != null && instruction.dismissibleOnUserInput) {
            assistController.suspendAll();
            assistController.clearState();
        }

        eventListener.onWebAction(flowType, action);
    }

    @Override
    public void onFinished() {
        cancelDismissTask();
        // A null event name tells the listener that the assist finished rather than that the user
        // acted.
        eventListener.onAssistActionTaken(flowType, instruction, null);
    }

    public void resetAll() {
        clearInstruction();
        // The guide is hidden only after all instruction state is cleared.
        assistController.hideGuide();
    }

    public void setSuspended(boolean suspend) {
        // Affects only later attachView calls from handleAssistInfo.
        suspended = suspend;
    }

    public void resume() {
        suspended = false;
    }

    @Override
    public void onShowStarted() {
        if (this.instruction == null) return;

        eventListener.onInstructionVisible(flowType, instruction);

        // With a non-empty sound name, the auto-dismiss is left to onPlaybackStop once playback
        // ends.
        if (StringUtils.isNotNullAndNotEmpty(this.instruction.soundName)) {
            playSound(audioLocale);
            return;
        }

        if (this.instruction.getAutoDismissDelay() > 0) {
            executors.bgThread()
                    .setDelay(this.instruction.getAutoDismissDelay())
                    .executeDelayed(dismissTask);
        }
    }

    @Override
    public void onShown() {

    }

    @Override
    public void onHideStarted() {

    }

    @Override
    public void onHidden() {
        // The sound is stopped and a playback stop is reported even if nothing was playing.
        stopSound();
        eventListener.onPlaybackStop();
    }

    @Override
    public void onAssistHidden(String assistType) {
        // Assist flows do not report that an assist closed.
        if ("assist".equals(flowType)) return;

        eventListener.onAssistClosed(assistType);
    }

    public void stopSound() {
        soundManager.stopAll();
    }

    @Override
    public void detach() {
        if (parentListener != null) {
            parentListener.detach();
        }
    }

    @Override
    public void attachTo(ViewGroup decor) {
        // Attach is forwarded only for "flow" instructions, while detach is forwarded for every
        // flow type.
        if (!"flow".equals(flowType)) return;

        // filter not assist dialog.
        if (Instruction.isAssistNotDailogType(this.instruction)) return;

        if (parentListener != null) {
            parentListener.attachTo(decor);
        }
    }

    public void resetSound() {
        soundManager.reset();
    }

    public void setInstruction(Instruction instruction) {
        // reset sound when the instruction changes
        if (this.instruction != instruction) {
            soundManager.reset();
        }
        this.instruction = instruction;
    }

    public Instruction getInstruction() {
        return instruction;
    }
}
