/*
 * Runs a self-repeating background loop over the current activity's top window. Each pass picks
 * the web or native path, builds a snapshot and sends it either to assist/discovery detection
 * (when the listener reports discovery mode) or to page detection, which feeds stage detection.
 * Detected stages and assists pass through separate pointer detectors. Their listeners forward
 * only instructions that differ from the last one and post highlights to the main thread.
 * startDetection begins the loop, each pass reposts itself after 1000 ms, and stop removes the
 * pending post.
 */
package is.leap.android.core.contextdetection.detector;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.WindowDetector;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLog;
import is.leap.android.core.contextdetection.AssistContextTracker;
import is.leap.android.core.contextdetection.ContextStateManager;
import is.leap.android.core.contextdetection.DetectionHelpers;
import is.leap.android.core.contextdetection.DiscoveryManager;
import is.leap.android.core.contextdetection.PageStateManager;
import is.leap.android.core.contextdetection.StageStateManager;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.DetectionSnapshot;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.PageContext;
import is.leap.android.core.data.model.StageContext;
import is.leap.android.core.util.ContextLocalization;
import is.leap.android.core.util.DateUtils;
import is.leap.android.core.c.InstructionValidator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContextDetector implements WindowDetector.Listener {
  private final AssistDetector assistDetector;
  private final PageDetector pageDetector;
  private final StageDetector stageDetector;
  private final PointerDetector flowPointerDetector;
  private final PointerDetector assistPointerDetector;
  private final DiscoveryManager discoveryManager;
  private final PageStateManager pageStateManager;
  private final StageStateManager stageStateManager;
  private final ContextStateManager contextStateManager;
  private final AssistContextTracker assistTracker;
  private UIContextContract.ContextListener contextListener;
  /**
   * Held so that stop and a transition restart can remove the pending post.
   */
  private Runnable detectionTask;
  /**
   * The last instruction forwarded on each path, used to drop repeats; nulling it (on no match or
   * reset) lets the same instruction be sent again.
   */
  private Instruction currentFlowInstruction = null;
  private Instruction currentAssistInstruction = null;
  private final AppExecutors.ThreadHandler bgHandler;
  private final AppExecutors.ThreadHandler mainHandler;
  /**
   * Set by the previous pass; a flip between the web and native paths fires
   * onPlatformInjectionChanged once per switch.
   */
  private boolean platformInjected;
  /**
   * Last reported window and web view, compared by identity so onWindowDetected and
   * onWebViewDetected fire only on a change, without keeping the views alive.
   */
  private WeakReference<View> windowRef;
  private WeakReference<WebView> webViewRef;

  private final AssistDetector.Listener assistListener = new AssistDetector.Listener() {
    @Override
    public void onContextDetected(LeapContext context, DetectionSnapshot snapshot, boolean isWeb, WebView webView) {
      if (context instanceof Assist) {
        if (!LeapCoreCache.isPrepared) {
          return;
        }
        Assist assistContext = ((Assist) context);
        LeapLog.debug("Assist Detected: " + assistContext.id + " isWeb : " + isWeb);

        // The same assist is still active, so returning here stops pointer detection from
        // restarting on every pass.
        if (assistTracker.isAssistActive(assistContext.id, isWeb)) {
          LeapLog.debug("Same Assist Detected. Returning ");
          return;
        }
        // The new assist is stored and its cache cleared before the current discovery is cleared;
        // pointer detection then uses the assist's own locale and trigger delay.
        contextListener.onLeapContextEvent("onAssistDetected");
        assistTracker.setCurrentAssist(assistContext);
        assistTracker.clearAssistCache(true);
        discoveryManager.clear();
        assistPointerDetector.detect(assistContext, assistContext.getDownloadAlias(), snapshot, assistContext.instruction, isWeb, webView, assistContext.locale, assistContext.getTriggerDelay());
      } else if (context instanceof LeapFlowDiscovery) {
        LeapFlowDiscovery discovery = (LeapFlowDiscovery) context;
        // Returning for the same discovery stops onLeapFlowDiscovery from firing again on every
        // pass.
        if (discoveryManager.isCurrentId(discovery.id)) {
          LeapLog.debug("Same Flow Discovery Detected. Returning ");
          return;
        }
        if (discovery.instruction == null)
          return;
        LeapCoreCache.setSelectedLanguage(discovery.localeCodes);
        contextListener.onLeapContextEvent("onAssistNotDetected");
        resetAssistInstruction();
        discoveryManager.setCurrentDiscovery(discovery);
        // Passes true, unlike clear() and reset(), which pass false.
        discoveryManager.clearCachedDiscovery(true);
        LeapLog.info("Detected Discovery id " + discovery.id + " : name " + discovery.name);

        if (contextListener != null) {
          contextListener.onLeapFlowDiscovery(discovery);
        }
      }
    }

    @Override
    public void onNoContextDetected() {
      // With nothing matched, both assist and discovery state are dropped, so the next match
      // counts as new.
      notifyContextNotDetected();
      resetAssistInstruction();
      discoveryManager.clear();
    }

    private void resetAssistInstruction() {
      currentAssistInstruction = null;
      assistTracker.reset();
    }
  };

  private View getWindowView() {
    return DateUtils.getView(windowRef);
  }

  private WebView getWebView() {
    return DateUtils.getWebView(webViewRef);
  }

  private void notifyContextNotDetected() {
    if (contextListener != null) {
      contextListener.onLeapContextEvent("onLeapContextNotDetected");
    }
  }

  private final PageDetector.Listener pageListener = new PageDetector.Listener() {
    @Override
    public void onPageDetected(DetectionSnapshot snapshot, boolean isWeb,
                  PageContext pageContext, WebView webView) {
      if (!LeapCoreCache.isPrepared) {
        return;
      }
      if (pageStateManager == null) {
        return;
      }

      if (pageContext == null) {
        LeapLog.debug("Page Not Detected");
        notifyContextNotDetected();
        // Clearing the instruction and the current page makes the next page match count as a
        // change.
        currentFlowInstruction = null;
        stageStateManager.setCurrentPage(null, isWeb);
        return;
      }

      LeapLog.debug("Page Detected: " + pageContext.id + " isWeb : " + isWeb);

      // If the page changed while a stage on the same platform is still active, the old page is
      // kept and this pass stops; otherwise the new page is stored and the stage state is reset.
      if (stageStateManager.isPageChanged(isWeb, pageContext)) {

        if (contextStateManager.isStageActive(isWeb)) {
          return;
        }

        stageStateManager.setCurrentPage(pageContext, isWeb);
        contextStateManager.reset();
      }

      List stageContextList = stageStateManager.getStages(isWeb);
      // Stage detection and the page event run only when the current page has stages.
      if (stageContextList != null && !stageContextList.isEmpty()) {
        stageDetector.detect(snapshot, isWeb, stageContextList, LeapCoreCache.getWebView());
        if (contextListener != null) {
          contextListener.onPageContext(pageContext.getDownloadAlias(), ContextLocalization.localize(pageContext, LeapCoreCache.audioLocale));
        }
      } else {
        notifyContextNotDetected();
      }

    }

    @Override
    public void onBaseVersion(int baseVersion) {
      pageStateManager.setBaseVersion(baseVersion);
    }
  };

  private final StageDetector.Listener stageListener = new StageDetector.Listener() {
    @Override
    public void onStageDetected(DetectionSnapshot snapshot, boolean isWeb, StageContext stageContext, WebView webView) {
      if (stageContext == null) {
        LeapLog.debug("Stage Not Detected isWeb? : " + isWeb);
        currentFlowInstruction = null;
        notifyContextNotDetected();
        contextStateManager.setCurrentStage(null, isWeb);
        return;
      }

      LeapLog.debug("Stage Detected: " + stageContext.id + " isWeb? : " + isWeb);

      LeapContext leapContext = contextStateManager.getCurrentStage(isWeb);
      // The stored stage is replaced only when its id differs, but the instruction is dispatched
      // either way; the pointer listener drops repeats.
      if (leapContext == null || leapContext.id != stageContext.id) {
        contextStateManager.setCurrentStage(stageContext, isWeb);
        LeapLog.debug("Same Stage Detected. Returning.");
      }

      dispatchStageInstruction(isWeb, stageContext, snapshot, stageContext.instruction, webView);
    }

    private void dispatchStageInstruction(boolean isWeb, StageContext stageContext, DetectionSnapshot snapshot, Instruction instruction, WebView webView) {
      if (instruction == null) return;

      // BRANCH stages get no pointer detection.
      if (!"BRANCH".equals(stageContext.stageType)) {
        flowPointerDetector.detect(stageContext, stageContext.getDownloadAlias(), snapshot, instruction, isWeb, webView, LeapCoreCache.audioLocale, stageContext.getTriggerDelay());
      }
    }
  };

  private final PointerDetector.Listener assistPointerListener = new PointerDetector.Listener() {
    @Override
    public void onPointerDetected(LeapContext context, String audioLocale, DetectionSnapshot snapshot, Instruction instruction, WebView webView, boolean isWeb, String alias, long delay) {
      LeapLog.debug("assistPointerDetectorListener : isWeb : " + isWeb);
      // Only a changed instruction is forwarded, and the remembered instruction is updated even
      // when no listener is set.
      if (currentAssistInstruction == null || !currentAssistInstruction.equals(instruction)) {

        if (contextListener != null) {
          assistDetector.onNewInstruction();
          contextListener.onInstruction(audioLocale, instruction, "assist", alias, delay);
          highlightInstruction(context, isWeb, instruction);
        }
      }
      currentAssistInstruction = instruction;
    }
  };


  private final PointerDetector.Listener flowPointerListener = new PointerDetector.Listener() {
    @Override
    public void onPointerDetected(LeapContext context, String audioLocale, DetectionSnapshot snapshot, Instruction instruction, WebView webView, boolean isWeb, String alias, long delay) {
      LeapLog.debug("auiPointerDetectorListener : isWeb : " + isWeb);
      if (currentFlowInstruction == null || !currentFlowInstruction.equals(instruction)) {
        // Unlike the assist listener, this calls onNewInstruction even when no listener is set.
        stageDetector.onNewInstruction();

        if (contextListener != null) {
          contextListener.onInstruction(audioLocale, instruction, "flow", alias, delay);
          highlightInstruction(context, isWeb, instruction);
        }
      }
      currentFlowInstruction = instruction;
    }
  };

  public ContextDetector(AppExecutors appExecutors,
                         DiscoveryManager discoveryManager,
                         PageStateManager pageStateManager,
                         StageStateManager stageStateManager,
                         ContextStateManager contextStateManager,
                         AssistContextTracker assistTracker,
                         DetectorHost host) {
    this.discoveryManager = discoveryManager;
    this.pageStateManager = pageStateManager;
    this.stageStateManager = stageStateManager;
    this.contextStateManager = contextStateManager;
    this.assistTracker = assistTracker;

    pageDetector = new PageDetector(pageListener, appExecutors);
    stageDetector = new StageDetector(stageListener, appExecutors, host);
    flowPointerDetector = new PointerDetector(flowPointerListener);
    assistDetector = new AssistDetector(assistListener, appExecutors, host);
    assistPointerDetector = new PointerDetector(assistPointerListener);
    this.bgHandler = appExecutors.bgThread();
    this.mainHandler = appExecutors.mainThread();
  }

  /**
   * Highlights only instructions whose assistInfo type and anchor pass isHighlightable. Targets
   * are built on the calling thread, and the highlight is posted to the main thread and routed by
   * context type; other context types get no highlight.
   */
  private void highlightInstruction(LeapContext context, boolean isWeb, Instruction instruction) {
    if (instruction == null) return;

    AssistInfo assistInfo = instruction.assistInfo;
    if (assistInfo == null) return;
    if (!InstructionValidator.isHighlightable(assistInfo.type, assistInfo.highlightAnchor)) return;

    List contexts = new ArrayList<>();
    contexts.add(context);

    final Map targets = HighlightHelper.buildTargets(contexts, isWeb, true);

    mainHandler.post(new Runnable() {
      @Override public void run() {
        if (context instanceof StageContext) {
          stageDetector.highlight(targets, isWeb);
        }
        if (context instanceof Assist) {
          assistDetector.highlight(targets, isWeb);
        }
      }
    });
  }

  /**
   * Screen width and height are kept in screenWidth and screenHeight; screenWidth is later
   * passed to the snapshot builder.
   */
  private void updateScreenSize(Context context) {
    Point screenSize = DateUtils.getScreenSize(context);
    LeapCoreCache.screenWidth = screenSize.x;
    LeapCoreCache.screenHeight = screenSize.y;
  }

  public void startDetection(final Activity activity, final boolean inTransition) {
    updateScreenSize(activity);

    // A transition start first removes the pending pass; a normal start does not.
    if (inTransition) {
      if (detectionTask != null) {
        bgHandler.removeCallbacks(detectionTask);
      }
    }

    // A weak reference keeps a queued pass from holding a finished activity alive; the pass exits
    // once the activity is gone.
    final WeakReference<Activity> activityRef = new WeakReference<>(activity);
    detectionTask = new Runnable() {
      @Override
      public void run() {
        // If leap is disabled, don't do any detection
        if (!LeapCoreCache.isLeapEnabled) {
          // Returning here ends the loop, because only detectSnapshot reposts the task.
          return;
        }
        // If activity is null, don't do anything.
        final Activity currentActivity = activityRef.get();
        if (currentActivity == null) {
          return;
        }

        View windowView = WindowDetector.getTopWindowView(currentActivity, ContextDetector.this);
        View currentWindowView = getWindowView();
        // windowRef only changes when a listener is set, so the window is reported again once one
        // is attached.
        if (contextListener != null && currentWindowView != windowView) {
          contextListener.onWindowDetected(windowView);
          windowRef = new WeakReference<>(windowView);
        }
        WebView currentWebView = getWebView();
        // During a transition the cached web view is trusted and the web path is always taken.
        if (inTransition) {
          WebView newWebView = LeapCoreCache.getWebView();
          if (contextListener != null && currentWebView != newWebView) {
            contextListener.onWebViewDetected(newWebView);
            webViewRef = new WeakReference<>(newWebView);
          }
          handleWebWindow(windowView);
        } else {
          // Outside a transition the hierarchy is searched, and no web view found means the native
          // path.
          WebView webView = DetectionHelpers.WebViewFinder.find(LeapCoreCache.packageName, currentActivity, windowView, LeapCoreInternal.getResources(), LeapCoreCache.webViewConfigs);
          if (webView == null) {
            handleNativeWindow(windowView);
          } else {
            if (!webView.equals(LeapCoreCache.getWebView())) {
              LeapCoreCache.setWebView(webView);
            }
            if (contextListener != null && currentWebView != webView) {
              contextListener.onWebViewDetected(webView);
              webViewRef = new WeakReference<>(webView);
            }
            handleWebWindow(windowView);
          }
        }
      }

      private void detectSnapshot(View view, boolean isWeb) {
        if (LeapCoreCache.viewsByKey != null) {
          // The view-key map is emptied before each snapshot is built.
          LeapCoreCache.viewsByKey.clear();
        }
        DetectionSnapshot snapshot = DetectionHelpers.SnapshotBuilder.build(view, LeapCoreInternal.getResources(), LeapCoreCache.screenWidth);
        if (contextListener != null && contextListener.isInDiscovery()) {
          assistDetector.detect(assistTracker.getAssistList(isWeb), discoveryManager.getDiscoveries(), snapshot, isWeb, LeapCoreCache.getWebView());
        } else {
          pageDetector.detect(snapshot, LeapCoreCache.getWebView(), isWeb, pageStateManager.getPages(), stageStateManager.getCurrentPage(isWeb));
        }
        // Reposts whatever detectionTask holds when this runs, which keeps the loop going.
        bgHandler.setDelay(1000L).executeDelayed(detectionTask);
      }

      private void handleWebWindow(View view) {
        if (!platformInjected) {
          if (contextListener != null) {
            contextListener.onLeapContextEvent("onPlatformInjectionChanged");
          }
          platformInjected = true;
        }
        detectSnapshot(view, true);
      }

      private void handleNativeWindow(View view) {
        if (platformInjected) {
          if (contextListener != null) {
            contextListener.onLeapContextEvent("onPlatformInjectionChanged");
          }
          platformInjected = false;
        }
        detectSnapshot(view, false);
      }
    };

    bgHandler.post(detectionTask);
  }

  public void startDetection(final Activity activity) {
    startDetection(activity, false);
  }

  /**
   * Dropping the references makes the next start report the window and web view again.
   */
  public void stop() {
    LeapLog.info("ContextDetector stop()");
    if (detectionTask != null) {
      bgHandler.removeCallbacks(detectionTask);
      detectionTask = null;
    }
    windowRef = null;
    webViewRef = null;
  }

  @Override
  public void notifyNonActivityWindow() {
    if (contextListener == null) {
      return;
    }
    contextListener.onLeapContextEvent("onNonActivityWindowDetected");
  }

  @Override
  public void notifyActivityWindow() {
    if (contextListener == null) {
      return;
    }
    contextListener.onLeapContextEvent("onActivityWindowDetected");
  }

  public void setContextListener(UIContextContract.ContextListener contextListener) {
    this.contextListener = contextListener;
  }

  public void reset() {
    LeapLog.info("ContextDetector reset()");
    currentFlowInstruction = null;
    currentAssistInstruction = null;
    assistTracker.reset();
    stageStateManager.reset();
    contextStateManager.reset();
    windowRef = null;
    webViewRef = null;

    // The discovery is reset only in discovery mode; resetAll resets it unconditionally.
    if (contextListener.isInDiscovery()) {
      discoveryManager.reset();
    }
    assistDetector.reset();
    stageDetector.reset();
  }

  public void resetAll() {
    LeapLog.info("ContextDetector resetAll()");
    reset();
    discoveryManager.reset();
  }

  public void clearStageState() {
    stageStateManager.clear();
  }

  public void refreshHighlight() {
    // Re-applies the last recorded stage; nothing happens when none is recorded.
    LeapContext leapContext = contextStateManager.getLastStage();
    if (leapContext == null) {
      return;
    }
    stageStateManager.updateStage(leapContext.id);
  }
}
