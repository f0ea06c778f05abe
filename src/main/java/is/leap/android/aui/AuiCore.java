/*
 * Keeps a single UI instance, created by init once the core exists, and turns the core's detection
 * callbacks into views while sending user actions back through the listener obtained from the
 * core. Most core callbacks post their work to the main thread, where shared fields are read and
 * changed: the current activity, the mode flags, the alias of the shown instruction and the
 * pending delayed instruction. An instruction waits its trigger delay before it shows, and a newer
 * one replaces one still waiting. A flow instruction adds a draggable floating icon to the
 * activity's decor view. The icon snaps to a side edge or to a bottom-centre disable zone, and a
 * release there opens a dialog that can turn the assistant off.
 */
package is.leap.android.aui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import is.leap.android.aui.f.m.DisableAssistantDialog;
import is.leap.android.aui.flow.assist.InstructionController;
import is.leap.android.aui.observer.VisibilityObserver;
import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.ui.discovery.DiscoveryManager;
import is.leap.android.aui.ui.discovery.callback.DiscoveryCallback;
import is.leap.android.aui.ui.overlay.DiscoveryEvents;
import is.leap.android.aui.ui.overlay.OverlayCallbacks;
import is.leap.android.aui.ui.overlay.OverlayHost;
import is.leap.android.aui.ui.overlay.OverlayViews;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.view.DragTouchListener;
import is.leap.android.aui.view.FloatingIconView;
import is.leap.android.aui.view.LanguagePresenter;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.data.repository.ConfigRepositoryImpl;
import is.leap.android.core.data.repository.FileRepository;
import is.leap.android.core.networking.Priority;
import is.leap.android.core.util.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The UI module's entry. It receives what the core detects (ContextListener), shows it through
 * InstructionController, DiscoveryManager and LanguagePresenter, and hands the user's actions back
 * to the core's UIListener. Core callbacks may come from the detection thread; all view work is
 * posted to the main thread.
 */
public class AuiCore implements UIContextContract.ContextListener, OverlayViews, DiscoveryEvents,
        OverlayHost, DiscoveryCallback, OverlayCallbacks, DisableAssistantDialog.EventCallback,
        VisibilityObserver.Listener, DragTouchListener.DragCallback {

    /**
     * Set by the constructor as well as by init, and never cleared.
     */
    private static AuiCore instance;

    private final Application application;
    private final AppExecutors executors;
    private final UIContextContract.UIListener uiListener;
    private final InstructionController instructionController;
    private final DiscoveryManager discoveryManager;
    private final LanguagePresenter languagePresenter;
    private final VisibilityObserver visibilityObserver;

    /**
     * Weak, so the UI never keeps a finished activity from being collected; it is replaced on each
     * resume.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<WebView> webViewRef;
    /**
     * Replaced by onConfigFetched when the core sends a non-null list; while it is empty,
     * showLanguages opens nothing.
     */
    private List<LeapLanguage> languages = new ArrayList<>();
    /**
     * The delayed show of the latest instruction, kept so a later instruction, pause or reset can
     * remove it before it runs.
     */
    private Runnable pendingInstruction;
    /** Detection mode (assists and discoveries), which the core asks for; false while a flow runs. */
    private boolean inDiscovery = true;
    /** "assist", "flow" or "discovery": what the shown instruction belongs to. */
    private String currentAlias;
    /**
     * Set when a "flow" instruction shows and cleared by onEndFlow, reset and disabling; it
     * decides whether resume re-adds the icon and whether detach moves it.
     */
    private boolean flowActive;
    /** The discovery whose flow was started last (the UI's discovery may be dropped while it runs). */
    private LeapFlowDiscovery flowDiscovery;
    /** Where the language sheet was opened from, reported back when it closes. */
    private String languageSource;

    /**
     * Built on the first showIcon and reused afterwards; removeIcon only takes it out of its
     * parent.
     */
    private FloatingIconView iconView;
    /**
     * Created together with iconView, so moveIcon, which only runs once the icon exists, always
     * has it.
     */
    private DragTouchListener dragListener;

    /**
     * Joins the core (which must be initialised) and creates the UI. Returns null while the core
     * is not initialised; later calls return the first instance.
     */
    public static synchronized AuiCore init(Application application) {
        // A second call returns the existing instance without checking the core again.
        if (instance != null) return instance;
        if (LeapCoreInternal.peekInstance() == null) {
            AuiLogger.e("AuiCore.init(): the core is not initialised");
            return null;
        }
        instance = new AuiCore(application);
        return instance;
    }

    public static AuiCore getInstance() {
        return instance;
    }

    private AuiCore(Application application) {
        this.application = application;
        this.executors = LeapCoreInternal.getAppExecutors();
        // Sizes come from the application's display metrics until an activity resumes and supplies
        // its own.
        updateScreenSize(application);
        // Must exist before any instruction arrives, as InstructionController shows nothing
        // without an icon setting.
        AuiState.iconSetting = IconSetting.createDefault();
        // Assigned before the collaborators are built, so getInstance already returns this object
        // during their construction.
        instance = this;
        instructionController = new InstructionController(this, this, executors, this);
        discoveryManager = new DiscoveryManager(this, instructionController, executors);
        languagePresenter = new LanguagePresenter(this, executors);
        visibilityObserver = new VisibilityObserver(this, this);
        // Registers this object with the core and keeps the returned listener; every report to the
        // core goes through it and is skipped while it is null.
        uiListener = LeapCoreInternal.Injector.getUIListener(this);
        // Picks up an activity that resumed before init; otherwise the reference stays empty until
        // onActivityResume.
        Activity current = LeapCoreInternal.getCurrentActivity();
        if (current != null) activityRef = new WeakReference<>(current);
    }

    public Context getContext() {
        return application;
    }

    public Resources getResources() {
        return application.getResources();
    }

    public View inflate(int layoutRes) {
        // With a null root, the layout's own root layout parameters are not applied; callers
        // supply parameters when adding the view.
        return LayoutInflater.from(application).inflate(layoutRes, null);
    }

    /**
     * These pixel sizes feed getRestY, getEdgeX, shouldSnap and the drag bounds set in moveIcon.
     */
    private static void updateScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        AuiState.screenWidth = metrics.widthPixels;
        AuiState.screenHeight = metrics.heightPixels;
    }

    private void runOnMain(Runnable runnable) {
        // Always queues, even when called on the main thread, so posted work runs in the order it
        // was posted.
        executors.mainThread().post(runnable);
    }

    @Override
    public boolean isInDiscovery() {
        return inDiscovery;
    }

    @Override
    public void onActivityPause() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A delayed instruction must not appear over the paused activity, and the icon
                // leaves its decor view. flowActive is kept so that resume can show the icon
                // again.
                cancelPendingInstruction();
                discoveryManager.resetAndHide();
                languagePresenter.dismiss();
                visibilityObserver.detach();
                removeIcon();
            }
        });
    }

    @Override
    public void onActivityResume(final Activity activity) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                activityRef = new WeakReference<>(activity);
                // The resumed activity's metrics replace the earlier ones, for example after a
                // configuration change.
                updateScreenSize(activity);
                visibilityObserver.attach();
                // A flow still running gets its icon back on the new activity.
                if (flowActive) showIcon();
            }
        });
    }

    @Override
    public void resetUiComponents() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                cancelPendingInstruction();
                // Returns the UI to detection mode with nothing shown and no flow; the icon object
                // itself is kept for reuse.
                inDiscovery = true;
                flowActive = false;
                currentAlias = null;
                instructionController.resetAll();
                discoveryManager.clearDiscovery();
                languagePresenter.dismiss();
                removeIcon();
            }
        });
    }

    @Override
    public void onPageContext(String source, Map<String, String> pageContext) {
        // Nothing to show for a page by itself; its assists arrive through onInstruction.
    }

    @Override
    public void onLeapFlowDiscovery(final LeapFlowDiscovery leapFlowDiscovery) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted task; a null discovery changes no state.
                if (leapFlowDiscovery == null) return;
                // Icon settings are kept per discovery; the flow it starts keeps using it.
                IconSetting iconSetting = LeapCoreCache.iconSettingMap.get(String.valueOf(leapFlowDiscovery.id));
                if (iconSetting != null) AuiState.iconSetting = iconSetting;
                inDiscovery = true;
                currentAlias = "discovery";
                discoveryManager.setDiscovery(leapFlowDiscovery);
                discoveryManager.showDiscovery();
            }
        });
    }

    @Override
    public void onWindowDetected(View view) {
        // The overlay is the current activity's decor view; a new window needs no extra state.
    }

    @Override
    public void onWebViewDetected(WebView webview) {
        // Not posted to the main thread: only the weak reference is replaced.
        webViewRef = new WeakReference<>(webview);
    }

    @Override
    public void onInstruction(String contextUniqueId, final Instruction instruction, final String contextAlias,
                              String locale, long triggerDelay) {
        final Runnable show = new Runnable() {
            @Override
            public void run() {
                // Cleared first because this task is now running, so a later cancel does not try
                // to remove it.
                pendingInstruction = null;
                currentAlias = contextAlias;
                if ("flow".equals(contextAlias)) {
                    flowActive = true;
                    showIcon();
                }
                instructionController.setInstruction(instruction);
                // Uses AuiState.iconSetting as it is when the delay ends, which a discovery
                // arriving meanwhile may have replaced.
                instructionController.startInstruction(contextAlias, AuiState.iconSetting, LeapCoreCache.getAudioLocale());
            }
        };
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A newer instruction replaces one still waiting: two instructions with 500 ms
                // delays arriving 100 ms apart show only the second. A negative delay is treated
                // as zero.
                cancelPendingInstruction();
                pendingInstruction = show;
                executors.mainThread().postDelayed(show, Math.max(0, triggerDelay));
            }
        });
    }

    private void cancelPendingInstruction() {
        if (pendingInstruction != null) {
            executors.mainThread().removeCallbacks(pendingInstruction);
            pendingInstruction = null;
        }
    }

    /**
     * Detection results that take down what is shown: "reset" clears everything; with no assist or
     * discovery detected ("onLeapContextNotDetected") both go; a detected discovery drops the assist
     * ("onAssistNotDetected") and a detected assist drops the discovery ("onAssistDetected"). A
     * running flow is left alone except on reset.
     */
    @Override
    public void onLeapContextEvent(final String event) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Read before anything is cleared, since the clears below set currentAlias to
                // null.
                boolean assistShown = "assist".equals(currentAlias);
                boolean clearAssist, clearDiscovery;
                // String.valueOf turns a null event into "null", which reaches the default case
                // instead of failing in the switch.
                switch (String.valueOf(event)) {
                    case "reset":
                        clearAssist = clearDiscovery = true;
                        break;
                    case "onLeapContextNotDetected":
                        // Example: with a discovery shown (alias "discovery"), assistShown is
                        // false, so only the discovery is hidden and cleared. With alias "flow",
                        // the flow instruction stays.
                        clearAssist = assistShown;
                        clearDiscovery = true;
                        break;
                    case "onAssistNotDetected":
                        clearAssist = assistShown;
                        clearDiscovery = false;
                        break;
                    case "onAssistDetected":
                        clearAssist = false;
                        clearDiscovery = true;
                        break;
                    default:
                        return;
                }
                // Nothing is hidden when the manager holds no discovery, and currentAlias is then
                // left as it is.
                if (clearDiscovery && discoveryManager.getDiscovery() != null) {
                    discoveryManager.hideOverlay();
                    discoveryManager.clearDiscovery();
                    currentAlias = null;
                }
                if (clearAssist) {
                    cancelPendingInstruction();
                    instructionController.clearInstruction();
                    currentAlias = null;
                }
            }
        });
    }

    @Override
    public void onAnchorViewChanged(View anchorView) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The assist is laid out again against the new anchor.
                instructionController.refreshAssist();
            }
        });
    }

    @Override
    public void onConfigFetched(Map<String, List<SoundInfo>> projectConfigAudio, Map<String, String> auiContentUrlMap,
                                Map<String, String> prioritisedContentUrlMap, List<LeapLanguage> languages,
                                Map<String, String> defaultAccessibilityTextMap, Set<String> ignoredUrls) {
        // A null list keeps the previous languages.
        if (languages != null) this.languages = languages;
        // Runs on the calling thread; nothing here is posted to the main thread.
        downloadConfigSounds(projectConfigAudio);
    }

    @Override
    public void resetPastUserExpForProject(int projectId) {
        // The UI keeps no per-project history.
    }

    @Override
    public void downloadConfigSounds(Map<String, List<SoundInfo>> projectConfigAudio) {
        // Each sound file is fetched through the core's file download to SoundInfo.filePath, which
        // the player reads; one already there is kept, and a sound with no url (TTS only) has none.
        FileRepository files = ((ConfigRepositoryImpl) LeapCoreInternal.getInstance().repository).fileRepository;
        // Visits every project's sound list in turn.
        for (List<SoundInfo> sounds : projectConfigAudio.values()) {
            for (SoundInfo sound : sounds) {
                File file = new File(sound.filePath);
                if (sound.fullUrl != null && !file.exists()) files.download(file, sound.fullUrl, Priority.LOW);
            }
        }
    }

    @Override
    public void onOrientationChange(int orientation) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                // Without a current activity, the application's metrics are used for the new
                // orientation.
                updateScreenSize(activity != null ? activity : application);
                instructionController.refreshAssist();
            }
        });
    }

    @Override
    public void onSubFlowAutoStart(final LeapFlowDiscovery subFlowDiscovery) {
        // A sub-flow that starts by itself is shown like any other discovery.
        onLeapFlowDiscovery(subFlowDiscovery);
    }

    @Override
    public void onOfflineConfigFetched(Map<String, List<SoundInfo>> soundsMap, Map<String, String> auiContentUrlMap,
                                       Map<String, String> prioritisedContentUrlMap) {
    }

    @Override
    public void onLogout() {
        // Leaving the user resets the UI so nothing from the previous user stays on screen.
        resetUiComponents();
    }

    @Override
    public void onSetUserIdCalledByClient() {
        resetUiComponents();
    }

    @Override
    public void onClientLocaleNotSupportedForFlow() {
        AuiLogger.log("The app's locale is not supported by the flow");
    }

    @Override
    public View getOverlayView() {
        Activity activity = getActivity();
        // The decor view is where the floating icon is added; with no activity there is no
        // overlay.
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    @Override
    public WebView getWebView() {
        return webViewRef == null ? null : webViewRef.get();
    }

    @Override
    public Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    @Override
    public void onInstructionVisible(String flowType, Instruction instruction) {
        if (uiListener != null) uiListener.onInstructionVisible(flowType, instruction);
    }

    @Override
    public void onInstructionComplete(String flowType, Instruction instruction) {
        if (uiListener != null) uiListener.onInstructionComplete(flowType, instruction);
    }

    @Override
    public void onAssistActionTaken(String flowType, Instruction instruction, String event) {
        // Discovery actions stay in the UI and are handled by the manager rather than forwarded to
        // the core.
        if ("discovery".equals(flowType)) {
            // The discovery may have been taken down (context lost) while its page was closing.
            if (discoveryManager.getDiscovery() != null) discoveryManager.handleAction(instruction, event);
            return;
        }
        if (uiListener != null) uiListener.onAssistActionTaken(flowType, instruction, event);
    }

    @Override
    public void onEndFlow(String flowType, WebContentAction action) {
        // The UI returns to detection mode and drops the icon before telling the core the flow
        // ended.
        flowActive = false;
        inDiscovery = true;
        removeIcon();
        if (uiListener != null) uiListener.onEndFlowFromAUI(flowType, action);
    }

    @Override
    public void onWebAction(String flowType, WebContentAction action) {
        // The language button only opens the sheet; its source tells whether it came from a
        // discovery or from the flow's icon options, and the click is not forwarded to the core.
        if (action != null && action.isLanguageButtonClicked()) {
            showLanguages("discovery".equals(flowType) ? "fromDiscovery" : "fromIconOptions");
            return;
        }
        // Every other action is reported first, then discovery actions go to the manager and a
        // language picked inside a flow is applied.
        if (uiListener != null) uiListener.onActionTaken(flowType, action);
        if ("discovery".equals(flowType)) {
            if (discoveryManager.getDiscovery() != null) discoveryManager.handleWebAction(action);
        } else if (action != null && action.isLanguageSelected() && action.localeCode != null) {
            onLanguageSelected(action.localeCode);
        }
    }

    @Override
    public void onAssistClosed(String assistType) {
        // A dialog assist of a flow has closed: the icon goes back to the activity.
        detach();
    }

    @Override
    public void onPlaybackStart() {
        // A sound started: the icon shows the audio animation.
        if (iconView == null) return;
        iconView.loadAudioAnimation();
        iconView.hideContentView();
        iconView.showAudioView();
    }

    @Override
    public void onPlaybackStop() {
        if (iconView == null) return;
        iconView.hideAudioView();
        iconView.showContentView();
    }

    @Override
    public void attachTo(ViewGroup decor) {
        // Moves the icon into the given decor view, for example the window of a dialog.
        if (iconView == null || decor == null) return;
        moveIcon(decor);
    }

    @Override
    public void detach() {
        // Outside a flow the icon is not moved back; moveIcon takes it out of its current parent
        // first.
        if (iconView == null || !flowActive) return;
        View overlay = getOverlayView();
        if (overlay instanceof ViewGroup) moveIcon((ViewGroup) overlay);
    }

    @Override
    public void selectFlow(int selectedFlow, WebContentAction action) {
        // Leaving discovery mode is done even without a listener.
        inDiscovery = false;
        // Captured now because the manager's discovery may be dropped while the flow runs.
        flowDiscovery = discoveryManager.getDiscovery();
        if (uiListener == null) return;
        // A flow menu reports the chosen flow's project in the action (the core reports its opt-in).
        if (action != null && StringUtils.isNotNullAndNotEmpty(action.projectId)) {
            uiListener.onFlowSelectedFromMenu(action.projectId);
        } else {
            // Auto-started (no action) or opted into by the user: the core counts the discovery as
            // shown and reports the opt-in.
            uiListener.onAutoFlowStart();
            uiListener.onFlowStarted(selectedFlow);
        }
    }

    @Override
    public void onDismiss() {
        // Closing a discovery is reported as the user opting out.
        if (uiListener != null) uiListener.onDiscoveryOptOut();
    }

    @Override
    public void onLanguageSelected(String localeCode) {
        // The stage shows again in the new language: its sound plays anew.
        instructionController.resetSound();
        // Read before selectLanguage changes it, so the core gets both values, e.g. ("en", "hi").
        String previousLocale = LeapCoreCache.getAudioLocale();
        LeapCoreCache.selectLanguage(localeCode);
        if (uiListener == null) return;
        uiListener.onLanguageSelected(previousLocale, localeCode);
        uiListener.onAction("langSelectedFromSettingEvent", localeCode);
    }

    @Override
    public void onClosed() {
        // languageSource is the source recorded by the last showLanguages; it is null if the sheet
        // was never opened.
        if (uiListener != null) uiListener.onAction("langOptionDismissed", languageSource);
    }

    private void showLanguages(String source) {
        Activity activity = getActivity();
        if (activity == null || languages.isEmpty()) return;
        // During a flow the discovery that started it supplies the language option; without that
        // option no sheet opens.
        LeapFlowDiscovery discovery = flowActive ? flowDiscovery : discoveryManager.getDiscovery();
        if (discovery == null || discovery.languageOption == null) return;
        languageSource = source;
        // The click is reported before the sheet is shown.
        if (uiListener != null) uiListener.onAction("changeLangClickedEvent", null);
        languagePresenter.showLanguages(activity, flowActive, discovery.languageOption, languages);
    }

    @Override
    public void onEvent(String event, boolean value) {
        if ("disableAssistantVisible".equals(event) && !value && iconView != null) {
            // The dialog closed: the icon leaves the disable zone for its side edge.
            iconView.animate().x(getEdgeX()).y(getRestY()).setDuration(200).start();
        }
        if (uiListener == null) return;
        // Every event is forwarded, including the ones handled here.
        uiListener.onAction(event, value);
        // Only a click with value true disables; any other value leaves the flow running.
        if ("disableAssistantClickEvent".equals(event) && value) {
            // Turning the assistant off ends the running flow and disables its discovery for good.
            flowActive = false;
            inDiscovery = true;
            removeIcon();
            instructionController.resetAll();
            // -1 is sent when no flow has been started.
            uiListener.onLeapDisabled(flowDiscovery != null ? flowDiscovery.id : -1);
        }
    }

    @Override
    public void onVisibilityChanged(boolean keyboardVisible) {
        // Showing or hiding the keyboard changes the free space, so the assist is laid out again.
        instructionController.refreshAssist();
    }

    private void showIcon() {
        Activity activity = getActivity();
        IconSetting iconSetting = AuiState.iconSetting;
        if (activity == null || iconSetting == null) return;
        // The icon and its drag handling are built once; a tap opens the language sheet only when
        // the core allows the language button.
        if (iconView == null) {
            iconView = FloatingIconView.createLarge(application);
            iconView.showContent(iconSetting.bgColor, iconSetting.htmlUrl, iconSetting.contentUrls);
            // Snapping is horizontal, with positions taken from getSnapX and getSnapY.
            dragListener = new DragTouchListener(this, executors, getIconSizePx());
            dragListener.setSnapEnabled(true);
            dragListener.setHorizontal(true);
            iconView.setTouchListener(dragListener);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LeapCoreCache.shouldShowLanguageButton()) showLanguages("fromIconOptions");
                }
            });
        }
        View overlay = getOverlayView();
        if (!(overlay instanceof ViewGroup)) return;
        // The side is read before the icon joins its parent: a new icon takes it from leftAlign.
        float edgeX = getEdgeX();
        // An icon already in this overlay is not re-added; it is only placed again.
        if (iconView.getParent() != overlay) moveIcon((ViewGroup) overlay);
        iconView.setX(edgeX);
        iconView.setY(getRestY());
        iconView.show();
    }

    private void moveIcon(ViewGroup parent) {
        if (iconView.getParent() instanceof ViewGroup) {
            ((ViewGroup) iconView.getParent()).removeView(iconView);
        }
        // The icon is a square of 52 units at the top-start corner; its position comes from setX
        // and setY.
        int size = getIconSizePx();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.TOP | Gravity.START;
        parent.addView(iconView, params);
        // Drag bounds are refreshed from the current screen size on every move, so a rotation
        // between moves is taken into account.
        dragListener.setWidth(AuiState.screenWidth);
        dragListener.setHeight(AuiState.screenHeight);
    }

    private void removeIcon() {
        // iconView is kept, so a later showIcon reuses it.
        if (iconView != null && iconView.getParent() instanceof ViewGroup) {
            ((ViewGroup) iconView.getParent()).removeView(iconView);
        }
    }

    private int getIconSizePx() {
        return ViewUtils.toPixelsInt(application, 52);
    }

    private float getRestY() {
        IconSetting iconSetting = AuiState.iconSetting;
        int bottomMargin = iconSetting != null ? iconSetting.iconBottomMargin : IconSetting.DEFAULT_ICON_BOTTOM_MARGIN;
        // Example: with screenHeight 2000, an icon of 104 px and a margin of 32 px, the rest
        // height is 2000 - 104 - 32 = 1864.
        return AuiState.screenHeight - getIconSizePx() - ViewUtils.toPixelsInt(application, bottomMargin);
    }

    /** The disable zone: a strip at the bottom centre of the screen. */
    @Override
    public boolean shouldSnap() {
        if (iconView == null) return false;
        // The icon's centre is used. Example: with width 1080 and 80 units converting to 200 px,
        // centre x must lie between 340 and 740, and centre y must lie within the bottom strip.
        float centerX = iconView.getX() + getIconSizePx() / 2f;
        float centerY = iconView.getY() + getIconSizePx() / 2f;
        return Math.abs(centerX - AuiState.screenWidth / 2f) < ViewUtils.toPixels(application, 80)
                && centerY > AuiState.screenHeight - ViewUtils.toPixels(application, 160);
    }

    /** In the disable zone the icon centres on it; elsewhere it goes to the nearer side edge. */
    @Override
    public float getSnapX() {
        int size = getIconSizePx();
        // Example: width 1080 and icon 104 give (1080 - 104) / 2 = 488.
        if (shouldSnap()) return (AuiState.screenWidth - size) / 2f;
        return getEdgeX();
    }

    private float getEdgeX() {
        int size = getIconSizePx();
        int margin = ViewUtils.toPixelsInt(application, 12);
        // An attached icon chooses the side its centre is on. Example: x 700 and size 104 give
        // centre 752, which is beyond 540, so it goes right to 1080 - 104 - margin. A detached
        // icon uses leftAlign.
        boolean left = iconView != null && iconView.getParent() != null
                ? iconView.getX() + size / 2f < AuiState.screenWidth / 2f
                : AuiState.iconSetting != null && AuiState.iconSetting.leftAlign;
        return left ? margin : AuiState.screenWidth - size - margin;
    }

    @Override
    public float getSnapY() {
        // Every release ends at the rest height; only the x position differs.
        return getRestY();
    }

    @Override
    public void onDragEnd() {
    }

    /**
     * 0: released in the disable zone, which asks whether to turn the assistant off; 1: over the
     * zone; 2: released elsewhere; 3: long press.
     */
    @Override
    public void onStateChanged(int state) {
        // Only a release in the disable zone acts; the dialog gets this object as its event
        // callback.
        if (state != 0) return;
        Activity activity = getActivity();
        if (activity == null) return;
        new DisableAssistantDialog(activity, this).show();
    }
}
