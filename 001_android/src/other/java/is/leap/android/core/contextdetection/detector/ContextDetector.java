/*
 * Runs a background polling loop about once a second that reads the activity's top window, builds
 * a filtered view hierarchy, looks for a web view, and passes them either to discovery and assist
 * detection or to flow menu and page detection, depending on whether the listener reports it is in
 * discovery. Detector results chain through the listener fields: a detected page starts stage
 * detection, a detected stage or new assist starts pointer detection, and pointer detection
 * reports instructions to the context listener and may attach touch listeners. The loop, the
 * detector callbacks and the reset methods share mutable state: the last delivered flow and assist
 * instructions, weak references to the last root view and web view, the screen rotation and the
 * web injection flag. start begins the loop, stop cancels it, and the reset methods clear the
 * managers and cached state.
 */
package is.leap.android.core.contextdetection.detector;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import is.leap.android.WindowUtil;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapCoreLogger;
import is.leap.android.core.analytics.AnalyticsUtils;
import is.leap.android.core.contextdetection.AssistManager;
import is.leap.android.core.contextdetection.DiscoveryManager;
import is.leap.android.core.contextdetection.FlowManager;
import is.leap.android.core.contextdetection.PageManager;
import is.leap.android.core.contextdetection.StageManager;
import is.leap.android.core.contextdetection.finder.NativeViewFinder;
import is.leap.android.core.contextdetection.finder.WebViewFinder;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.FilteredView;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapEventContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.Page;
import is.leap.android.core.data.model.Stage;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StatusUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContextDetector {

  /**
   * Delay in milliseconds before each reschedule of the polling loop, applied through setDelay on
   * the background handler.
   */
  public static final int ONE_SEC_DELAY = 1000;
  private final PageDetector pageDetector;
  private final StageDetector stageDetector;
  private final DiscoveryContextDetector discoveryContextDetector;
  /**
   * Two PointerDetector instances, so flow stage instructions and assist instructions go to
   * different listeners and are deduplicated against different fields.
   */
  private final PointerDetector pointerDetector, assistPointerDetector;
  private final FlowMenuStartScreenDetector flowMenuStartScreenDetector;
  private final DiscoveryManager discoveryManager;
  private final FlowManager flowManager;
  private final PageManager pageManager;
  private final StageManager stageManager;
  private final AssistManager assistManager;
  private final AnchorViewChangeDetector anchorViewChangeDetector;

  private UIContextContract.ContextListener contextListener;

  /**
   * The last instruction delivered for flow and for assist. Each is compared with equals so the
   * same instruction is not re-sent on every tick, and null makes the next instruction count as
   * new.
   */
  private Instruction currentAUIInstruction = null, currentAssistInstruction = null;
  /**
   * The self-rescheduling loop body. Each start call replaces it and stop sets it to null.
   */
  private Runnable oneSecLoopRunnable;
  private final AppExecutors.ThreadHandler bgThreadHandler;
  private final AppExecutors.ThreadHandler mainThreadHandler;
  /**
   * Holds -1 until the first rotation is read, then the most recent rotation.
   */
  private int screenOrientation = -1;
  /**
   * Held weakly so this class does not keep views alive. Compared by identity to notice a new
   * window or web view.
   */
  private WeakReference<View> rootViewRef;
  private WeakReference<WebView> webViewRef;
  /**
   * Records whether the last detection pass ran as web. Only a change of this flag emits
   * onPlatformInjectionChanged.
   */
  private boolean isWebInjected;

  /**
   * Java runs the listener field initializers before the constructor body, so each detector
   * receives a non-null listener here.
   */
  public ContextDetector(AppExecutors appExecutors,
                         DiscoveryManager discoveryManager,
                         FlowManager flowManager, PageManager pageManager, StageManager stageManager,
                         AssistManager assistManager, AnalyticsAnchorTouchListener analyticsAnchorTouchListener) {
    this.discoveryManager = discoveryManager;
    this.flowManager = flowManager;
    this.pageManager = pageManager;
    this.stageManager = stageManager;
    this.assistManager = assistManager;
    pageDetector = new PageDetector(auiPageDetectorListener, appExecutors);
    stageDetector = new StageDetector(auiStageDetectorListener, appExecutors, analyticsAnchorTouchListener);
    pointerDetector = new PointerDetector(auiPointerDetectorListener);
    flowMenuStartScreenDetector = new FlowMenuStartScreenDetector(flowMenuStartScreenDetectionListener, appExecutors);
    discoveryContextDetector = new DiscoveryContextDetector(discoveryContextDetectionListener, appExecutors, analyticsAnchorTouchListener);
    assistPointerDetector = new PointerDetector(assistPointerDetectorListener);
    anchorViewChangeDetector = new AnchorViewChangeDetector(anchorViewChangeListener);
    bgThreadHandler = appExecutors.bgThread();
    mainThreadHandler = appExecutors.mainThread();
  }

  /**
   * Turns flow menu start screen results into named context events. Both callbacks do nothing when
   * no listener is set.
   */
  private final FlowMenuStartScreenDetector.FlowMenuStartScreenDetectionListener flowMenuStartScreenDetectionListener = new FlowMenuStartScreenDetector.FlowMenuStartScreenDetectionListener() {
    @Override
    public void onStartScreenContextNotDetected() {
      if (contextListener != null) {
        contextListener.onLeapContextEvent("onFlowMenuStartScreenNotDetected");
      }
    }

    @Override
    public void onStartScreenContextDetected() {
      if (contextListener != null) {
        contextListener.onLeapContextEvent("onFlowMenuStartScreenDetected");
      }
    }
  };

  private final AnchorViewChangeDetector.AnchorViewChangeListener anchorViewChangeListener = new AnchorViewChangeDetector.AnchorViewChangeListener() {
    @Override
    public void onAnchorViewChanged(View anchorView) {
      contextListener.onAnchorViewChanged(anchorView);
    }
  };

  /**
   * Handles discovery mode results. An Assist and a LeapFlowDiscovery are mutually exclusive, and
   * detecting either clears the state of the other.
   */
  private final DiscoveryContextDetector.DiscoveryContextDetectionListener discoveryContextDetectionListener = new DiscoveryContextDetector.DiscoveryContextDetectionListener() {

    @Override
    public void onDiscoveryContextNotDetected() {
      // When nothing matches, emits the not-detected event, clears assist state and its cached
      // instruction, clears discovery, and stops anchor tracking.
      handleJinyContextNotDetected();
      handleNoAssistDetected();
      discoveryManager.handleNoDiscoveryDetected();
      anchorViewChangeDetector.reset();
    }

    @Override
    public void onAnchorClicked(String type) {
      // Only an "assist" anchor click completes an action. Any other type is ignored.
      if ("assist".equals(type)) {
        assistManager.onAssistActionComplete();
      }
    }

    @Override
    public void onDiscoveryContextDetected(LeapContext leapContext, FilteredView topWindowView, WebView webView) {
      if (leapContext instanceof Assist) {
        Assist assist = (Assist) leapContext;
        // Anchor change tracking is restarted before the duplicate check, so it runs on every tick
        // the same assist is seen.
        if (assist.instruction != null && assist.instruction.isAnchoredAssist()) {
          anchorViewChangeDetector.detectAnchorChange(assist.instruction.assistInfo.identifier);
        }
        LeapCoreLogger.debugJinyContext("Assist Detected: " + assist.id);
        // For an assist that is already active, returns before the event and the pointer start, so
        // pointer detection for an assist begins only when the assist id is new.
        if (assistManager.isNotNewAssist(assist.id)) {
          LeapCoreLogger.debugJinyContext("Same Assist Detected. Returning ");
          return;
        }
        contextListener.onLeapContextEvent("onAssistDetected");
        assistManager.onAssistDetected(assist);
        assistManager.setActiveProject(true);
        // An assist takes priority over a flow discovery, so the discovery state is cleared.
        discoveryManager.handleNoDiscoveryDetected();
        LeapCoreCache.disableAllProjectParamWithEmbed(assistManager.getProjectDeploymentId(assist.id));
        // Instructions found by this pointer detection go to assistPointerDetectorListener.
        assistPointerDetector.start(assist, assist.getDownloadAlias(), topWindowView, assist.instruction, webView, assist.localeCode, assist.getTriggerDelay());
      } else if (leapContext instanceof LeapFlowDiscovery) {
        LeapFlowDiscovery discovery = (LeapFlowDiscovery) leapContext;
        if (discovery.instruction != null && discovery.instruction.isAnchoredAssist()) {
          anchorViewChangeDetector.detectAnchorChange(discovery.instruction.assistInfo.identifier);
        }
        if (discoveryManager.isNotNewDiscovery(discovery.id)) {
          LeapCoreLogger.debugJinyContext("Same Flow Discovery Detected. Returning ");
          return;
        }
        // A new discovery without an instruction is neither announced nor stored as current.
        if (discovery.instruction == null) {
          return;
        }
        LeapCoreCache.setAudioLocale(discovery.localeCodes);
        // A flow discovery replaces any assist: the event is emitted and the assist state and its
        // cached instruction are cleared before the discovery is stored.
        contextListener.onLeapContextEvent("onAssistNotDetected");
        handleNoAssistDetected();
        discoveryManager.setCurrentDiscovery(discovery);
        discoveryManager.setActiveProject(true);
        LeapCoreCache.disableAllProjectParamWithEmbed(discoveryManager.getProjectDeploymentId(discovery.id));
        LeapCoreLogger.debugCore("Detected Discovery id " + discovery.id + " : name " + discovery.name);
        if (contextListener != null) {
          contextListener.onLeapFlowDiscovery(discovery);
        }
      }
    }

    // Clearing currentAssistInstruction makes any later assist instruction be delivered again,
    // even if it is equal to the previous one.
    private void handleNoAssistDetected() {
      resetCurrentAssistInstruction();
      assistManager.handleNoAssistDetected();
      assistManager.reset();
    }
  };

  private View getRootView() {
    return AppUtils.getView(rootViewRef);
  }

  private WebView getWebView() {
    return AppUtils.getWebView(webViewRef);
  }

  private void handleJinyContextNotDetected() {
    if (contextListener != null) {
      contextListener.onLeapContextEvent("onLeapContextNotDetected");
    }
  }

  /**
   * Receives page results in flow mode and starts stage detection for the page's stages.
   */
  private final PageDetector.Listener auiPageDetectorListener = new PageDetector.Listener() {

    @Override
    public void onPageDetected(FilteredView topWindowView, boolean isValidWebViewInScreen, Page page, WebView webView) {
      if (flowManager == null) {
        return;
      }
      // No page means no stage either: the instruction cache, the page and anchor tracking are
      // cleared, and the not-detected event is emitted.
      if (page == null) {
        LeapCoreLogger.debugJinyContext("Page Not Detected");
        handleJinyContextNotDetected();
        resetCurrentAUIInstruction();
        pageManager.onPageDetected(null);
        anchorViewChangeDetector.reset();
        return;
      }
      LeapCoreLogger.debugJinyContext("Page Detected: " + page.id);
      // Stage state is reset only when the page changes, so the current stage survives repeated
      // detections of the same page.
      if (pageManager.isNewPage(page)) {
        pageManager.onPageDetected(page);
        stageManager.reset();
      }

      List<Stage> stageList = pageManager.getStageList();
      // A page without stages emits the not-detected event and runs no stage detection.
      if (stageList == null || stageList.isEmpty()) {
        handleJinyContextNotDetected();
        return;
      }

      // Web stage matching is turned on only when the page has a web stage and a valid web view is
      // on screen. Otherwise the third argument is false. Both calls pass the cached web view, not
      // the webView parameter.
      if (pageManager.hasWebStage() && isValidWebViewInScreen) {
        stageDetector.start(topWindowView, true, true, stageList, LeapCoreCache.getWebView());
      } else {
        stageDetector.start(topWindowView, isValidWebViewInScreen, false, stageList, LeapCoreCache.getWebView());
      }

      // The page context and its download map are reported on every tick the page is detected, not
      // only when it changes.
      if (contextListener != null) {
        contextListener.onPageContext(page.getDownloadAlias(), StatusUtils.generateDownloadMapForPage(page, LeapCoreCache.audioLocale));
      }
    }
  };

  private final StageDetector.Listener auiStageDetectorListener = new StageDetector.Listener() {
    @Override
    public void onStageDetected(FilteredView rootView, Stage stage, WebView webView) {
      // Clears the instruction cache and the current stage so the next stage found is handled as
      // new.
      if (stage == null) {
        LeapCoreLogger.debugJinyContext("Stage Not Detected");
        resetCurrentAUIInstruction();
        handleJinyContextNotDetected();
        stageManager.onStageDetected(null);
        anchorViewChangeDetector.reset();
        return;
      }

      LeapCoreLogger.debugJinyContext("Stage Detected: " + stage.id);

      if (stage.instruction != null && stage.instruction.isAnchoredAssist()) {
        anchorViewChangeDetector.detectAnchorChange(stage.instruction.assistInfo.identifier);
      }
      Stage prevStage = stageManager.getCurrentStage();
      // The stage manager is updated only when there was no stage before or the id differs.
      // handleDetectedStage still runs on every detection, and repeats are filtered later through
      // currentAUIInstruction.
      if (prevStage == null || prevStage.id != stage.id) {
        stageManager.onStageDetected(stage);
        LeapCoreLogger.debugJinyContext("Same Stage Detected. Returning.");
      }
      handleDetectedStage(stage, rootView, stage.instruction, webView);
    }

    @Override
    public void onAnchorClicked() {
      stageManager.onAssistActionComplete();
    }

    // A stage with no instruction starts no pointer detection.
    private void handleDetectedStage(Stage stage, FilteredView topWindowView, Instruction instruction, WebView webView) {
      if (instruction == null) {
        return;
      }

      pointerDetector.start(stage, stage.getDownloadAlias(), topWindowView, instruction, webView, LeapCoreCache.audioLocale, stage.getTriggerDelay());
    }
  };

  /**
   * Delivers assist instructions as type "assist" and attaches a touch listener when
   * shouldTrackTouch allows it.
   */
  private final PointerDetector.Listener assistPointerDetectorListener = new PointerDetector.Listener() {
    @Override
    public void onInstructionDetected(LeapContext leapContext, String contextDownloadAlias, FilteredView rootView, Instruction instruction, WebView webView, boolean isWeb, String localeCode, long assistTriggerDelay) {
      LeapCoreLogger.debugJinyContext("assistPointerDetectorListener : ");
      // currentAssistInstruction is updated even when no listener is set, so an instruction seen
      // without a listener is not delivered later until the cache is cleared.
      boolean isDifferentInstruction = currentAssistInstruction == null || !(currentAssistInstruction.equals(instruction));
      if (isDifferentInstruction && contextListener != null) {
        // The discovery detector's touch tracker is cleared before a new instruction may attach
        // listeners.
        discoveryContextDetector.resetTouchTracker();
        boolean isTrackTouch = shouldTrackTouch(isWeb, instruction);
        boolean shouldTrackTouchOnAUI = shouldTrackTouchOnAUI(isWeb, instruction);
        // Stores the native touch tracking decision on the instruction for whoever handles
        // onInstruction.
        instruction.setShouldTrackTouchOnAUI(shouldTrackTouchOnAUI);
        contextListener.onInstruction(contextDownloadAlias, instruction, "assist", localeCode, assistTriggerDelay);
        if (isTrackTouch) {
          attachTouchListener(leapContext, isWeb);
        }
      }
      currentAssistInstruction = instruction;
    }
  };

  private final PointerDetector.Listener auiPointerDetectorListener = new PointerDetector.Listener() {
    @Override
    public void onInstructionDetected(LeapContext leapContext, String contextDownloadAlias, FilteredView rootView, Instruction instruction, WebView webView, boolean isWeb, String localeCode, long triggerDelay) {
      LeapCoreLogger.debugJinyContext("auiPointerDetectorListener : isWeb : " + isWeb);
      // Same pattern as the assist listener, but the stage detector's touch tracker is reset for
      // every new instruction, even when no listener is set.
      boolean isDifferentInstruction = currentAUIInstruction == null || !(currentAUIInstruction.equals(instruction));
      if (isDifferentInstruction) {
        stageDetector.resetTouchTracker();
        if (contextListener != null) {
          boolean isTrackTouch = shouldTrackTouch(isWeb, instruction);
          boolean shouldTrackTouchOnAUI = shouldTrackTouchOnAUI(isWeb, instruction);
          instruction.setShouldTrackTouchOnAUI(shouldTrackTouchOnAUI);
          contextListener.onInstruction(contextDownloadAlias, instruction, "flow", localeCode, triggerDelay);
          if (isTrackTouch) {
            attachTouchListener(leapContext, isWeb);
          }
        }
      }
      currentAUIInstruction = instruction;
    }
  };

  /**
   * Returns true only for a native (non-web) instruction whose assist is eligible for anchor
   * events and that also has an ImageView pointer, or is a zero-overlay TOOLTIP whose anchor is
   * clickable and dismisses on click, or is a FINGER_RIPPLE, BEACON or LABEL. Example: an eligible
   * TOOLTIP with highlightAnchor false, anchorClickable true and dismiss on click returns true,
   * but with highlightAnchor true it returns false unless the pointer is an ImageView.
   */
  private boolean shouldTrackTouchOnAUI(boolean isWeb, Instruction instruction) {
    if (instruction==null){
      return false;
    }
    AssistInfo assistInfo = instruction.assistInfo;
    if (assistInfo == null) {
      return false;
    }
    String assistType = assistInfo.type;
    boolean isEligibleForAnchorEvent = AnalyticsUtils.isAssistEligibleForAnchorEvent(assistType, assistInfo.highlightAnchor);
    if (!isEligibleForAnchorEvent) {
      return false;
    }
    if (isWeb) {
      return false;
    }
    // Tooltip with 0 overlay && we need touch on anchor view
    // Finger ripple
    // Beacons
    View pointerView = instruction.getPointerView();
    boolean isPointerViewImageView = pointerView instanceof ImageView;
    if (isPointerViewImageView) {
      return true;
    }
    boolean isTooltipAssist = "TOOLTIP".equals(assistType);
    boolean isInZeroOverlayMode = isTooltipAssist && !assistInfo.highlightAnchor;
    boolean isExpectedTransition = assistInfo.anchorClickable && assistInfo.isDismissibleOnAnchorClick();
    if (isInZeroOverlayMode && isExpectedTransition) {
      return true;
    }
    if ("FINGER_RIPPLE".equals(assistType)) {
      return true;
    }
    if ("BEACON".equals(assistType)) {
      return true;
    }
    if ("LABEL".equals(assistType)) {
      return true;
    }
    return  false;
  }

  /**
   * The web counterpart of shouldTrackTouchOnAUI: returns true only for an eligible instruction
   * when isWeb is true. shouldTrackTouchOnAUI returns false for web, so the two never both return
   * true for the same call.
   */
  private boolean shouldTrackTouch(boolean isWeb, Instruction instruction) {
    if (instruction == null) {
      return false;
    }
    AssistInfo assistInfo = instruction.assistInfo;
    if (assistInfo == null) {
      return false;
    }
    boolean isEligibleEventForAnchorEvent = AnalyticsUtils.isAssistEligibleForAnchorEvent(assistInfo.type, assistInfo.highlightAnchor);
    if (!isEligibleEventForAnchorEvent) {
      return false;
    }
    return isWeb;
  }

  /**
   * Builds the event map for the single context on the calling thread, then posts the attach to
   * the main thread, where the views are handled. Stage contexts go to the stage detector and
   * Assist contexts to the discovery detector; any other type attaches nothing.
   */
  private void attachTouchListener(LeapContext leapContext, boolean isWeb) {
    List<LeapContext> leapContexts = new ArrayList<>();
    leapContexts.add(leapContext);
    Map<LeapContext, LeapEventContext> leapElementEvents = ViewDetector.getContextToEventMap(leapContexts, isWeb, true);
    mainThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        if (leapContext instanceof Stage) {
          stageDetector.attachEventListener(leapElementEvents, isWeb);
        }
        if (leapContext instanceof Assist) {
          discoveryContextDetector.attachEventListener(leapElementEvents, isWeb);
        }
      }
    });
  }

  /**
   * Caches the window size, then creates a new loop runnable that holds the activity weakly and
   * posts it at once. A pending runnable is removed here only when enableWebInterfaceCalled is
   * true.
   */
  public void start(Activity activity, boolean enableWebInterfaceCalled) {
    LeapCoreCache.cacheNewWindowParameters(AppUtils.fetchScreenSize(activity));

    if (enableWebInterfaceCalled && oneSecLoopRunnable != null) {
      bgThreadHandler.removeCallbacks(oneSecLoopRunnable);
    }
    WeakReference<Activity> activityRef = new WeakReference<>(activity);
    oneSecLoopRunnable = new Runnable() {
      @Override
      public void run() {
        // When Leap is disabled, the run returns without rescheduling, so polling stays stopped
        // until start is called again.
        if (!LeapCoreCache.isLeapEnabled) {
          return;
        }
        Activity activity = activityRef.get();
        // A collected activity or a missing top window skips this pass and retries one second
        // later.
        if (activity == null) {
          executeWithOneSecDelay();
          return;
        }
        View rootView = WindowUtil.getTopWindowView(activity);
        if (rootView == null) {
          executeWithOneSecDelay();
          return;
        }

        check180ScreenRotation(activity);
        View prevRootView = getRootView();

        // On a new top window, both instruction caches are cleared so instructions are delivered
        // again for that window. The root reference is updated only when a listener is set.
        if (contextListener != null && prevRootView != rootView) {
          contextListener.onWindowDetected(rootView);
          resetCurrentAUIInstruction();
          resetCurrentAssistInstruction();
          rootViewRef = new WeakReference<>(rootView);
        }
        // After an auto sub-flow start, detection waits one tick at a time until the user opts in.
        // The first pass after opt-in clears both flags and continues.
        if (LeapCoreCache.isAutoSubFlowStartCalled) {
          if (!LeapCoreCache.isAutoSubFlowOptIn) {
            // Keep looping until user will opt in
            bgThreadHandler.setDelay(ONE_SEC_DELAY).executeDelayed(oneSecLoopRunnable);
            return;
          } else {
            LeapCoreCache.isAutoSubFlowStartCalled = false;
            LeapCoreCache.isAutoSubFlowOptIn = false;
          }
        }
        // Clears the identified views and the filtered hierarchy so this pass rebuilds them from
        // the current window.
        if (LeapCoreCache.identifiedViewMap != null) {
          LeapCoreCache.identifiedViewMap.clear();
        }
        LeapCoreCache.filteredViewHierarchy = null;
        FilteredView filteredView = NativeViewFinder.getFilteredView(rootView, LeapCoreInternal.getResources(), LeapCoreCache.screenWidth);
        WebView foundWebView = WebViewFinder.findWebViewInRoot(LeapCoreCache.packageName, activity, rootView, LeapCoreInternal.getResources(), LeapCoreCache.webViewInfoList);
        setWebView(foundWebView);
        boolean isValidWebViewFound = foundWebView != null;
        // In discovery mode, web is passed as the platform only when a web discovery or web assist
        // exists. For example, a web view found with only native discoveries runs detection as
        // native and may emit a platform change back to native.
        boolean isWebPlatform = isValidWebViewFound;
        if (contextListener != null && contextListener.isInDiscovery()) {
          if (!discoveryManager.hasWebDiscovery() && !assistManager.hasWebAssist()) {
            handleDiscoveryContextDetection(filteredView, isValidWebViewFound, false);
          } else {
            handleDiscoveryContextDetection(filteredView, isValidWebViewFound, isWebPlatform);
          }
        } else {
          // Flow menu start screen detection runs before page detection on each flow mode pass,
          // and only when the current discovery is a flow menu.
          startFlowMenuContextDetection(filteredView, isValidWebViewFound, isWebPlatform);
          if (flowManager.hasWebPage()) {
            // When the flow has web pages, foundWebView != null equals isValidWebViewFound.
            // Otherwise the platform is forced to native.
            handlePageContextDetection(filteredView, isValidWebViewFound, foundWebView != null);
          } else {
            handlePageContextDetection(filteredView, isValidWebViewFound, false);
          }
        }
        // The next pass is scheduled one second after this pass's synchronous work ends, so the
        // period is slightly over one second.
        executeWithOneSecDelay();
      }

      // A null result leaves the previously cached web view and its reference in place. The
      // listener is notified only when the found web view is a different instance from the last
      // one seen.
      private void setWebView(WebView foundWebView) {
        if (foundWebView == null) return;
        if (!foundWebView.equals(LeapCoreCache.getWebView())) {
          LeapCoreCache.setWebView(foundWebView);
        }
        WebView webView = getWebView();
        if (webView != foundWebView) {
          contextListener.onWebViewDetected(foundWebView);
          webViewRef = new WeakReference<>(foundWebView);
        }
      }

      private void handleDiscoveryContextDetection(FilteredView filteredView, boolean isValidWebViewFound, boolean isWebPlatform) {
        handlePlatformChange(isWebPlatform);
        startDiscoveryContextDetection(filteredView, isValidWebViewFound, isWebPlatform);
      }

      private void handlePlatformChange(boolean isWebPlatform) {
        if (isWebPlatform) {
          notifyPlatformChangedToWeb();
        } else {
          notifyPlatformChangedToNative();
        }
      }

      private void handlePageContextDetection(FilteredView filteredView, boolean isValidWebViewFound, boolean isWebPlatform) {
        handlePlatformChange(isWebPlatform);
        startPageContextDetection(filteredView, isValidWebViewFound, isWebPlatform);
      }

      private void startPageContextDetection(FilteredView filteredView, boolean isValidWebViewFound, boolean isWebPlatform) {
        pageDetector.start(filteredView, LeapCoreCache.getWebView(),
            isValidWebViewFound, isWebPlatform, flowManager.getPages(),
            pageManager.getCurrentPageId());
      }

      private void startFlowMenuContextDetection(FilteredView filteredView, boolean isValidWebViewFound, boolean isWebPlatform) {
        if (discoveryManager.isCurrentDiscoveryFlowMenu()) {
          flowMenuStartScreenDetector.start(discoveryManager.getLastDetectedDiscovery(),
              filteredView,
              isValidWebViewFound,
              isWebPlatform,
              LeapCoreCache.getWebView());
        }
      }

      private void startDiscoveryContextDetection(FilteredView filteredView, boolean isValidWebViewFound, boolean isWebPlatform) {
        List<Assist> assists = assistManager.getAssists();
        discoveryContextDetector.start(assists,
            discoveryManager.getDiscoverList(),
            filteredView,
            isValidWebViewFound,
            isWebPlatform,
            LeapCoreCache.getWebView());
      }

      // isWebInjected starts false, so the first native pass emits nothing and the first web pass
      // emits a change.
      private void notifyPlatformChangedToNative() {
        if (isWebInjected) {
          contextListener.onLeapContextEvent("onPlatformInjectionChanged");
          isWebInjected = false;
        }
      }

      private void notifyPlatformChangedToWeb() {
        // Notify change to web only if it was in native previously
        if (!isWebInjected) {
          contextListener.onLeapContextEvent("onPlatformInjectionChanged");
          isWebInjected = true;
        }
      }
    };
    bgThreadHandler.post(oneSecLoopRunnable);
  }

  /**
   * Records any rotation change but notifies only 180 degree flips as judged by AppUtils. A 90
   * degree turn updates the baseline silently.
   */
  private void check180ScreenRotation(Activity activity) {
    int rotation = AppUtils.getScreenRotation(activity);
    if (screenOrientation != rotation) {
      if (AppUtils.is180ScreenRotation(screenOrientation, rotation)) {
        contextListener.onOrientationChange(rotation);
      }
      screenOrientation = rotation;
    }
  }

  private void executeWithOneSecDelay() {
    bgThreadHandler.setDelay(ONE_SEC_DELAY).executeDelayed(oneSecLoopRunnable);
  }

  public void start(Activity activity) {
    start(activity, false);
  }

  /**
   * Cancels the pending loop and forgets both views, so the first window after a restart is
   * treated as new. Managers and instruction caches are left untouched.
   */
  public void stop() {
    LeapCoreLogger.debugCore("ContextDetector stop()");
    if (oneSecLoopRunnable != null) {
      bgThreadHandler.removeCallbacks(oneSecLoopRunnable);
      oneSecLoopRunnable = null;
    }
    rootViewRef = null;
    webViewRef = null;
    anchorViewChangeDetector.reset();
  }

  public void setContextListener(UIContextContract.ContextListener contextListener) {
    this.contextListener = contextListener;
  }

  public void reset() {
    reset(false);
  }

  /**
   * Clears instruction caches, managers, detectors and view references, so the next tick reports
   * the window again. The discovery manager is kept outside discovery mode and when the current
   * discovery is a flow menu with auto sub-flow start.
   */
  public void reset(boolean calledWhenLangSelected) {
    LeapCoreLogger.debugCore("ContextDetector reset()");
    resetCurrentAUIInstruction();
    resetCurrentAssistInstruction();
    assistManager.reset();
    pageManager.reset();
    stageManager.reset();
    rootViewRef = null;
    webViewRef = null;
    // also reset discovery manager if it is not auto sub flow start setting
    if (contextListener.isInDiscovery() && !discoveryManager.isCurrentDiscoveryFlowMenuWithAutoSubFlowStart()) {
      discoveryManager.reset(calledWhenLangSelected);
    }
    discoveryContextDetector.reset();
    stageDetector.reset();
    anchorViewChangeDetector.reset();
  }

  private void resetCurrentAssistInstruction() {
    currentAssistInstruction = null;
  }

  /**
   * Public so callers can force the next flow instruction to be delivered again, even if it equals
   * the last one.
   */
  public void resetCurrentAUIInstruction() {
    currentAUIInstruction = null;
  }

  /**
   * Like reset, but also resets the discovery manager unconditionally through its no-argument
   * reset.
   */
  public void resetAll() {
    LeapCoreLogger.debugCore("ContextDetector resetAll()");
    reset();
    discoveryManager.reset();
  }

  public void resetFreqPerFlow() {
    pageManager.clearFreqPerFlow();
  }

  /**
   * Clears per-flow frequency only for the current stage's uniqueID. When no stage is current,
   * nothing is cleared.
   */
  public void resetFreqPerFlowForLastStage() {
    Stage currentStage = stageManager.getCurrentStage();
    if (currentStage == null) {
      return;
    }
    pageManager.clearFreqPerFlow(currentStage.uniqueID);
  }
}
