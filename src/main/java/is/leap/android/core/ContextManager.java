/*
 * Connects the detector, the discovery, assist, page and stage managers, and the analytics sink,
 * and serves as the one listener for UI callbacks, config and project fetch results, lifecycle
 * changes and crashes. Config callbacks push the cached config into the assist and discovery
 * managers, give the context listener copies of the cached maps, select a language and start
 * detection on the top activity. UI callbacks become analytics calls and then advance or reset
 * stage and detection state. When a flow menu is current, the selected sub-flow's project is
 * reported, with the menu project sent as parent. Shared state lives mostly in static
 * LeapCoreCache fields, where isReady gates resume, pause and orientation handling. Several
 * handlers use contextListener without a null check, so setContextListener must run before they
 * are called.
 */
package is.leap.android.core;

import android.app.Activity;
import android.widget.Toast;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.analytics.LeapObserverGateway;
import is.leap.android.core.contextdetection.detector.ContextDetector;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.data.repository.ConfigRepository;
import is.leap.android.core.data.repository.SegmentationRepository;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.FileUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContextManager implements UIContextContract.UIListener, ProjectParamListener, FlowSessionHandler,
        CrashHandler.CrashListener, Analytics, ConfigRepository.ConfigListener,
        ConfigRepository.RefreshListener, ConfigRepository.OfflineConfigListener, LeapCallbacks,
        ConfigRepository.ProjectListener {

  //Config fetch flow
  public final AppExecutors executors;
  /**
   * Built last in the constructor. fetchProject routes every request through it and passes this
   * instance for both listener arguments.
   */
  public final ConfigFetcher configFetcher;
  /**
   * Used here only for the null check in fetchProject and the logout call in onLogout. Fetching
   * itself goes through configFetcher.
   */
  public final ConfigRepository configRepository;
  //Core components
  public final AssistManager assistManager;
  public final DiscoveryManager discoveryManager;
  public final ProjectHandler projectHandler;
  public final StageManager stageManager;
  public final PageManager pageManager;
  /**
   * The flow name and selected project id read from this object feed every analytics call made
   * during a flow. Flow completion deletes its data and setUserId clears its flow.
   */
  public final FlowSessionState flowSessionState;
  public final ContextDetector contextDetector;
  /**
   * Built with the background-thread executor. All analytics in this class goes through it.
   */
  public final AnalyticsSink analyticsSink;
  //Core listener
  public UIContextContract.ContextListener contextListener;
  /**
   * Holds -1 until onActivityResume stores a wall-clock time, and again after each pause.
   */
  public long resumeTimeMillis = -1L;
  /**
   * Set by fetchProject and cleared by onLeapStop. While true, onActivityPause also reports the
   * session as paused.
   */
  public boolean projectRequested = false;
  /**
   * Set to false only by verifyApiKeyFromCreator on a key mismatch, and nothing in this class sets
   * it back to true. Once it is false, onConfigLoaded returns before making the component or the
   * listener ready.
   */
  public boolean apiKeyMatches = true;

  /**
   * Components are created in dependency order; each one receives the components built before it.
   */
  public ContextManager(
          AppExecutors executors, ConfigRepository configRepository,
          SegmentationRepository segmentationRepository, DiscoveryStateStore stateStore) {

    this.executors = executors;
    this.configRepository = configRepository;

    // Passing this here hands out a partly built object: contextDetector, analyticsSink,
    // configFetcher and the others are still null until the lines below assign them.
    discoveryManager = new DiscoveryManager(this, stateStore);
    flowSessionState = new FlowSessionState();
    pageManager = new PageManager(this);
    // Construction order matters: the stage manager takes the page manager, and the detector and
    // project handler take managers built above.
    stageManager = new StageManager(pageManager);
    assistManager = new AssistManager(this, stateStore);

    // The sink gets the background executor and this instance. Every track call below depends on
    // it being assigned before any callback fires.
    analyticsSink = new AnalyticsSender(executors.bgThread(), this);

    // The detector takes every manager plus this instance, so it must be built after all of them.
    contextDetector = new ContextDetector(
            executors, discoveryManager, flowSessionState, pageManager, stageManager, assistManager, this);

    projectHandler = new ProjectHandler(discoveryManager, flowSessionState, stateStore);

    // The handler is not kept in a field. This instance is passed as its crash listener, and
    // onCrash reports through analyticsSink.
    new CrashHandler(this);

    // The segmentation repository is passed on here and used nowhere else in this class.
    configFetcher = new ConfigFetchManager(segmentationRepository, configRepository);
  }

  /**
   * Resets detection and clears the discovery state
   */
  public final void restartDetection() {
    // resetDetection runs before the discovery state is cleared. This method never starts the
    // detector on an activity itself, so callers that need detection running call
    // startActivityDetection separately.
    contextDetector.resetDetection();
    contextDetector.clearDiscoveryState();
  }

  /**
   * reset detection and remove triggered UI components
   */
  public final void handleSourceChange(String source) {
    // reset detection when the source is the flow menu or the icon options
    if ("fromFlowMenu".equals(source)
            || "fromIconOptions".equals(source)) {
      contextDetector.resetDetection();
    }

    // Detection restarts on the current activity for every source, including null. Only the two
    // sources above also reset it first.
    startActivityDetection(LeapCoreInternal.getCurrentActivity());
  }

  /**
   * A null instruction sends nothing. Otherwise the flow-start event carries the instruction's
   * unique id and the current audio locale.
   */
  public final void sendDiscoveryEvent(ProjectParam project, Instruction instruction) {
    if (instruction == null) {
      return;
    }
    analyticsSink.trackFlowStart(project, LeapCoreCache.getAudioLocale(), instruction.uniqueId);
  }

  public final void sendAssistEvent(ProjectParam project, Instruction instruction) {
    if (instruction == null) {
      return;
    }
    // The assist name comes from assistManager's current assist, not from the project param passed
    // in.
    analyticsSink.trackElementSeen(project, LeapCoreCache.getAudioLocale(), assistManager.getCurrentAssistName(),
            instruction.uniqueId);
  }

  /**
   * Callers pass the parent fields as null unless a flow menu is current, in which case param is
   * the selected sub-flow's project. onInstructionVisible shows the swap.
   */
  public final void sendFlowEvent(
          String parentProjectId, String parentProjectName, String parentDeploymentVersion, ProjectParam param,
          Instruction instruction, String selectedFlowTitle, String selectedProjectId) {
    if (instruction == null) {
      return;
    }

    // Page and stage names are read when the event is sent, so this must run before any page or
    // stage reset that should not show in the event.
    analyticsSink.trackElementSeenDetailed(
            parentProjectId, parentProjectName, parentDeploymentVersion, param, LeapCoreCache.getAudioLocale(),
            pageManager.getCurrentPageName(), stageManager.getStageName(), instruction.uniqueId, selectedFlowTitle,
            selectedProjectId);
  }

  /**
   * The method checks if client has asked to automatically start subflow on project start
   */
  public final void startSubFlowAutomatically(ProjectProps projectProps){
    // Auto Sub flow check
    if (projectProps != null && projectProps.startSubFlowProjectCalledByClient()) {
      // Nothing runs unless the props ask for an automatic sub-flow start.
      String projectId = projectProps.getProjectID();
      // The flag is set before any lookup, so it stays true even when no discovery is found below.
      LeapCoreCache.isAutoSubFlowStartCalled = true;

      // An unknown project gives -1, as resetProject shows, and that id is still passed to
      // getDiscoveryById. The result may be null, which the check below handles.
      int discoveryId = LeapCoreCache.getDiscoveryId(projectId);
      LeapFlowDiscovery leapFlowDiscovery = LeapCoreCache.getDiscoveryById(discoveryId);

      // The sub-flow reference is looked up whether or not a discovery exists, but it is attached
      // only when one does.
      ConfigReference subFlow = LeapCoreCache.getConnectedProject(projectProps.getSubFlowProjectID());
      if (leapFlowDiscovery != null) {
        leapFlowDiscovery.setSubFlowProject(subFlow);
        LeapCoreCache.selectLanguageFromList(leapFlowDiscovery.localeCodes);
      }

      // The current discovery is replaced even when it is null, and the listener gets the same
      // possibly null value.
      discoveryManager.setCurrentDiscovery(leapFlowDiscovery);

      // contextListener has no null check here, so a listener must be set before a project asking
      // for an automatic sub-flow is cached or loaded.
      contextListener.onSubFlowAutoStart(leapFlowDiscovery);
    }

  }

  /**
   * A null props, or one that does not ask for a reset, leaves all state untouched.
   */
  public final void resetProject(ProjectProps projectProps) {
    if(projectProps != null){
      // Last Project Reset
      if (projectProps.isResetProject()) {
        String projectId = projectProps.getProjectID();
        // Reset Multiple Project
        int discoveryId = LeapCoreCache.getDiscoveryId(projectId);

        // -1 means the project has no deployment entry. Flow and assist ids are looked up
        // separately, so one project can reset both.
        if (discoveryId != -1) {
          // The listener drops its past user experience for this discovery before the discovery
          // manager clears its own data for it.
          contextListener.resetPastUserExpForProject(discoveryId);

          discoveryManager.clearDiscoveryData(discoveryId);
        }
        // This assist lookup runs whether or not a discovery id was found, and -1 again means
        // there is nothing to clear.
        int assistId = LeapCoreCache.getAssistId(projectId);
        if (assistId != -1) {
          assistManager.clearAssistState(assistId);
        }
      }
    }
  }

  public final Set<String> getAutoStartUrls(){
    return discoveryManager.getAutoStartUrls();
  }

  public final void startActivityDetection(Activity activity){
    contextDetector.start(activity);
  }

  /**
   * Example: a flow menu is current, projectParam is menu project A and sub-flow B is selected.
   * A's id, name and deployment version go out as parent fields, and B's cached param is the
   * reported project. Without a menu, all parent fields stay null and projectParam is reported as
   * is.
   */
  public final void sendParamEvent(ProjectParam projectParam, String actionValue) {
    String parentProjectId = null;
    String parentProjectName = null;
    String parentDeploymentVersion = null;
    String selectedProjectId = flowSessionState.getSelectedProjectId();
    ProjectParam projectForAnalytics = projectParam;

    // While a sub flow is active, the project passed in is reported as the parent, and the project
    // actually reported is looked up from the cache by the selected project id. The same swap appears
    // in sendWebContentEvent, onFlowCompleted and onInstructionVisible.
    if(discoveryManager.isCurrentFlowMenu()) {
      // projectParam is dereferenced here, so it cannot be null while a flow menu is current.
      parentProjectId = projectParam.projectId;
      parentProjectName = projectParam.projectName;
      parentDeploymentVersion = projectParam.deploymentVersion;
      projectForAnalytics = LeapCoreCache.getProjectParam(selectedProjectId);
    }
    analyticsSink.trackElementAction(
            parentProjectId, parentProjectName, parentDeploymentVersion, projectForAnalytics,
            pageManager.getCurrentPageName(), stageManager.getStageName(),
            LeapCoreCache.getAudioLocale(), flowSessionState.getFlowName(), selectedProjectId, actionValue);
  }

  /**
   * Same parent and child swap as sendParamEvent, with the web content action sent in place of an
   * action string.
   */
  public final void sendWebContentEvent(ProjectParam projectParam, WebContentAction webUiAction) {
    String parentProjectId = null;
    String parentProjectName = null;
    String parentDeploymentVersion = null;
    String selectedProjectId = flowSessionState.getSelectedProjectId();
    ProjectParam projectForAnalytics = projectParam;

    if(discoveryManager.isCurrentFlowMenu()) {
      parentProjectId = projectParam.projectId;
      parentProjectName = projectParam.projectName;
      parentDeploymentVersion = projectParam.deploymentVersion;
      projectForAnalytics = LeapCoreCache.getProjectParam(selectedProjectId);
    }

    analyticsSink.trackElementActionWithContent(
            parentProjectId, parentProjectName, parentDeploymentVersion, projectForAnalytics,
            pageManager.getCurrentPageName(), stageManager.getStageName(),
            LeapCoreCache.getAudioLocale(), flowSessionState.getFlowName(),
            selectedProjectId, webUiAction);
  }

  /**
   * Each copy method returns a new shallow HashMap, so the listener never holds the cache's own
   * map instance.
   */
  public static HashMap<String, String> copyAccessibilityTextMap() {
    HashMap<String, String> accessibilityTextMap;

    // A null defaultAccessibilityText gives an empty map. The other copy methods require their cache
    // maps to be non-null.
    if (LeapCoreCache.defaultAccessibilityText == null) {
      accessibilityTextMap = new HashMap<>();
    } else {
      accessibilityTextMap = new HashMap<>(LeapCoreCache.defaultAccessibilityText);
    }

    return accessibilityTextMap;
  }

  public static HashMap<String, String> copyPrioritisedContentUrlMap() {
    HashMap<String, String> prioritisedContentUrlMap;
    prioritisedContentUrlMap = new HashMap<>(LeapCoreCache.discoveryWiseResourceMappedUrls);

    return prioritisedContentUrlMap;
  }

  public static HashMap<String, String> copyContentUrlMap() {
    HashMap<String, String> auiContentUrlMap = null;
    auiContentUrlMap = new HashMap<>(LeapCoreCache.resourceMappedUrls);

    return auiContentUrlMap;
  }

  /**
   * Locale codes of the languages in the fetched config. A config with a single language gets
   * that language selected.
   */
  public static List<String> getLocaleCodes() {
    // A null leapLanguages gives an empty list. Otherwise there is one code per language in list
    // order, with duplicates kept.
    List<String> localeCodes = new ArrayList<>();
    if (LeapCoreCache.leapLanguages == null) {
      return localeCodes;
    }
    for (LeapLanguage language : LeapCoreCache.leapLanguages) {
      localeCodes.add(language.locale);
    }
    return localeCodes;
  }

  public static HashMap<String, List<SoundInfo>> copySoundsMap() {
    HashMap<String, List<SoundInfo>> newMap = new HashMap<>();

    // Goes one level deeper than the other copies. Each cached SoundInfo is passed to the
    // SoundInfo(SoundInfo) constructor, and the new list holds those new objects. soundsMap and
    // each of its lists must be non-null.
    for (Map.Entry<String, List<SoundInfo>> entry : LeapCoreCache.soundsMap.entrySet()) {
      List<SoundInfo> list = new ArrayList<>();
      for (SoundInfo value : entry.getValue()) {
        list.add(new SoundInfo(value));
      }
      newMap.put(entry.getKey(), list);
    }

    return newMap;
  }

  @Override
  public void onFlowCompleted() {
    Logger.flow("ContextManager onFlowCompleted");

    // The observer event reads the current project param four times, so it must be non-null.
    // Integer.valueOf parses deployment_version, for example "3" becomes 3, and a non-numeric
    // version throws NumberFormatException before the listener or analytics runs.
    HashMap<String, Object> eventMap = new HashMap<>();
    eventMap.put("string.category", "action");
    eventMap.put("string.event_name", "on_project_success_action_performed");
    eventMap.put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
    eventMap.put("string.project_id", discoveryManager.getCurrentProjectParam().projectId);
    eventMap.put("string.project_name", discoveryManager.getCurrentProjectParam().projectName);
    eventMap.put("string.deployment_id", discoveryManager.getCurrentProjectParam().deploymentId);
    eventMap.put("int.deployment_version",
            Integer.valueOf(discoveryManager.getCurrentProjectParam().deploymentVersion));
    eventMap.put("string.element", "start");
    eventMap.put("long.timestamp", System.currentTimeMillis());
    LeapObserverGateway.sendEvent(eventMap);

    if (contextListener != null) {
      // The listener hears onSuccess before the success analytics is sent and before any flow
      // state is torn down.
      contextListener.onLeapContextEvent("onSuccess");
    }

    // The project and the selected flow and project ids are read here, before
    // discoveryManager.onFlowCompleted and resetSession run at the end of this method.
    ProjectParam param = discoveryManager.getCurrentProjectParam();
    String parentProjectId = null;
    String parentProjectName = null;
    String parentDeploymentVersion = null;
    String selectedProjectId = flowSessionState.getSelectedProjectId();
    ProjectParam projectForAnalytics = param;

    if (discoveryManager.isCurrentFlowMenu()) {
      parentProjectId = param.projectId;
      parentProjectName = param.projectName;
      parentDeploymentVersion = param.deploymentVersion;
      projectForAnalytics = LeapCoreCache.getProjectParam(selectedProjectId);
    }

    analyticsSink.trackFlowSuccess(
            parentProjectId, parentProjectName, parentDeploymentVersion, projectForAnalytics,
            LeapCoreCache.getAudioLocale(), flowSessionState.getFlowName(), selectedProjectId);

    // Teardown comes after trackFlowSuccess because that call was given the flow name and selected
    // id still held in flowSessionState. After it, the discovery manager finishes the flow,
    // detection resets, then flow data and page stages are cleared.
    discoveryManager.onFlowCompleted();
    restartDetection();
    flowSessionState.deleteFlowData();
    pageManager.clearStages();
  }

  @Override
  public void onPreviewConfigReceived(JSONArray configArray, JSONObject featureConfigJson, JSONObject logConfig) {
    // An empty build result returns here and leaves the previously cached config and language in
    // place.
    List<ProjectConfig> configList = AppUtils.buildProjectConfigs(configArray, FileUtils.getResourcesFolder());
    if (configList.isEmpty()) {
      Logger.debug("preview config: LeapConfig list empty");
      return;
    }

    // All built configs are merged into one before anything is cached.
    ProjectConfig projectConfig = ProjectConfig.merge(configList);

    //Clear old stored data
    LeapCoreCache.resetConfigProps();
    LeapCoreCache.setLanguageSelected(null);

    Logger.analytics("Flushing pending events in queue because of onPreviewConfigReceived()");
    // The flush runs after the old config props and the selected language are cleared and before
    // the new config is extracted.
    analyticsSink.sendPendingEvents(LeapCoreInternal.getInstance().getApiKey(), LeapCoreCache.leapUniqueId);

    LeapCoreCache.extractConfig(projectConfig);
    // Preview sets isLeapEnabled, so the onConfigLoaded call at the end passes its enabled check.
    // It can still stop there when apiKeyMatches is false.
    LeapCoreCache.isLeapEnabled = true;

    // Without a feature config, setAppConfigs is not called.
    if (featureConfigJson != null) {
      FeatureConfig featureConfig = FeatureConfig.fromJson(featureConfigJson);
      LeapCoreCache.setAppConfigs(featureConfig);
    }

    LeapObserverGateway.sendEvent(new HashMap<String, Object>() {
      {
        put("string.category", "action");
        put("string.event_name", "on_project_preview_started");
        put("string.sdk_name", "leap_creator_sdk");
        put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
        put("long.timestamp", System.currentTimeMillis());
      }
    });

    // The logger config is applied and the managers are filled through the same path as a normal
    // fetch. In preview mode onConfigLoaded does not start detection.
    onConfigLoaded(logConfig);
  }

  @Override
  public void onFlowStarted(int flowId) {
    Flow flow = LeapCoreCache.getFlowById(flowId);

    // An unknown flow id sends no event and leaves page, stage and session state as
    // they are.
    if (flow == null) {
      return;
    }

    Logger.flow("Flow started : " + flowId);

    // The start event uses the discovery's current project param and is sent before page or stage
    // state is reset.
    analyticsSink.trackFlowStart(discoveryManager.getCurrentProjectParam(), LeapCoreCache.getAudioLocale());

    // Page and stage state are reset before the session takes the new flow, and page stages are
    // cleared once more after the session update.
    pageManager.resetPageManager();
    stageManager.reset();
    flowSessionState.updateFlow(flow);
    pageManager.clearStages();
  }

  /**
   * handles the user selection of subflow
   */
  @Override
  public void onFlowSelectedFromMenu(String projectId) {
    // Without a current discovery no event is sent and detection is not restarted.
    LeapFlowDiscovery leapFlowDiscovery = discoveryManager.getCurrentDiscovery();
    if(leapFlowDiscovery == null){
      return;
    }

    String flowName = leapFlowDiscovery.name;

    Logger.flow("Starting Sub Flow called by client : " + flowName + " : " + "with Project ID: " + projectId);

    // This opt-in is for the menu's own project. The two-argument overload then sends the selected
    // sub-flow's events.
    analyticsSink.trackFlowOptIn(discoveryManager.getCurrentProjectParam(), LeapCoreCache.getAudioLocale());

    onFlowSelectedFromMenu(projectId, flowName);
    // The flag is set and detection restarts even when the overload returned early for an unknown
    // project id.
    LeapCoreCache.isFlowSelectedFromMenu = true;
    startActivityDetection(LeapCoreInternal.getCurrentActivity());
  }

  @Override
  public void onFlowSelectedFromMenu(String projectId, String flowName) {
    // An unknown project id sends nothing and leaves page, stage and session state as they are.
    Flow flow = LeapCoreCache.getFlowByProjectId(projectId);
    if (flow == null) {
      return;
    }

    Logger.flow("Flow selected from Menu : " + flowName + " : " + "with Project ID: " + projectId);

    ProjectParam param = discoveryManager.getCurrentProjectParam();
    String audioLocale = LeapCoreCache.getAudioLocale();

    // Three events follow: an opt-in naming the selection on the parent project, then a start and
    // an opt-in on the sub-project carrying the parent's id and name.
    analyticsSink.trackFlowOptInWithSelectedFlow(param, audioLocale, flowName, projectId);

    ProjectParam subProjectParam = LeapCoreCache.getProjectParam(projectId);

    analyticsSink.trackFlowStart(subProjectParam, audioLocale, param.projectId, param.projectName);
    analyticsSink.trackFlowOptIn(subProjectParam, audioLocale, param.projectId, param.projectName);

    // The page counters, the detector's flow instruction and the stage state are all cleared
    // before the session starts the new flow.
    pageManager.resetPageManager();
    pageManager.clearCounters();
    contextDetector.clearFlowInstruction();

    stageManager.reset();

    flowSessionState.startFlow(flow, flowName, projectId);

    pageManager.clearStages();
  }

  /**
   * Forwards instruction completion to the stage manager or the assist manager
   */
  @Override
  public void onInstructionComplete(String contextAlias, Instruction instruction) {
    // Any alias other than "flow", null included, is treated as an assist completion.
    if ("flow".equals(contextAlias)) {
      stageManager.removeStage();
    } else {
      assistManager.onInstructionComplete();
    }
  }

  @Override
  public void onAssistActionTaken(String contextAlias, Instruction instruction, String selectedAction) {
    // handleAssistAction runs before the stage is skipped or the assist completed, so page and
    // stage names in its events still describe the step acted on.
    if ("flow".equals(contextAlias)) {
      handleAssistAction(contextAlias, instruction, discoveryManager.getCurrentProjectParam(), selectedAction);

      stageManager.skipStage();
    } else {
      handleAssistAction(contextAlias, instruction, assistManager.getCurrentProjectParam(), selectedAction);

      assistManager.onAssistActionComplete();
    }
  }

  /**
   * Example: "crossClick" with alias "flow" sends a close element action through sendParamEvent,
   * and with alias "assist" sends a direct close event. "anchorClick" sends anchor_click through
   * onEvent only when AppUtils judges the assist to be a highlight type that is dismissible on
   * anchor click.
   */
  public void handleAssistAction(
          String contextAlias, Instruction instruction, ProjectParam projectParam, String selectedAction) {

    // "anchorClick" with a null instruction falls to the switch below, matches no case and sends
    // nothing.
    if ("anchorClick".equals(selectedAction) && instruction != null) {
      AssistInfo assistInfo = instruction.assistInfo;
      if (assistInfo != null && AppUtils.isHighlightAssistType(assistInfo.type,
              assistInfo.highlightAnchor, assistInfo.isDismissibleOnAnchorClick())) {
        onEvent(contextAlias);
      }
    } else if (!StringUtils.isNullOrEmpty(selectedAction)) {
      // Actions not listed match no case and do nothing. Aliases other than assist and flow send
      // nothing for listed actions either.
      switch (selectedAction) {
        case "outsideAnchorClick":
        case "optOutClick":
        case "outsideClick":
        case "crossClick":
        case "swipeToDismiss":
          if ("assist".equals(contextAlias)) {
            // send the event for assist
            analyticsSink.trackElementActionEvent(
                    projectParam, LeapCoreCache.getAudioLocale(), "close");
          } else if ("flow".equals(contextAlias)) {
            // send close event
            sendParamEvent(projectParam, "close");
          }

          break;
      }
    }
  }

  @Override
  public void onLanguageSelected(String oldLocale, String newLocale) {

    // The new locale is passed before the old one.
    analyticsSink.trackLanguageChange(discoveryManager.getCurrentProjectParam(), newLocale, oldLocale);

  }

  /**
   * Stops the running flow from the icon and returns to the idle state
   */
  @Override
  public void onStopClicked() {
    // onEndFlow runs before the stop event, so the project param, page and stage names sent are
    // those reported after the flow is ended.
    discoveryManager.onEndFlow();
    Logger.flow("ContextManager onStopClicked");
    analyticsSink.trackFlowStopSimple(discoveryManager.getCurrentProjectParam(),
            LeapCoreCache.getAudioLocale(),
            pageManager.getCurrentPageName(),
            stageManager.getStageName());

    // return to idle state
    restartDetection();
  }

  @Override
  public void onAction(String source, Object data) {
    // Sources not listed here are ignored.
    if ("disableAssistantClickEvent".equals(source)) {
      contextDetector.clearCurrentStageSeenCount();
    } else if ("changeLangClickedEvent".equals(source)) {
      contextDetector.clearCurrentStageSeenCount();
      //changing language so stop detection
      contextDetector.stop();
    } else if ("langSelectedFromSettingEvent".equals(source)) {
      // reset model state
      contextDetector.reset(true);

      startActivityDetection(LeapCoreInternal.getCurrentActivity());

    } else if ("langOptionDismissed".equals(source)) {

      // data must be a String. The flow-menu and icon-options sources also reset detection, and
      // any other value, null included, only restarts it.
      handleSourceChange((String) data);

    } else if ("disableAssistantVisible".equals(source)) {
      // data must be a Boolean, since unboxing a null throws NullPointerException.
      boolean isLanguageMenuRemove = (boolean) data;
      if (isLanguageMenuRemove) {
        contextDetector.clearCurrentStageSeenCount();
        contextDetector.stop();
      } else {
        // reset detection and start again on the current activity
        contextDetector.resetDetection();
        startActivityDetection(LeapCoreInternal.getCurrentActivity());
      }
    }
  }

  @Override
  public void onDiscoveryOptOut() {
    // The opt-out is tracked before the discovery is dismissed, so the event uses the project that
    // is still current.
    analyticsSink.trackFlowOptOut(discoveryManager.getCurrentProjectParam(), LeapCoreCache.getAudioLocale());

    discoveryManager.onDiscoveryDismissed();
    analyticsSink.clearCurrentInstruction();
  }

  @Override
  public void onInstructionVisible(String contextAlias, Instruction instruction) {
    // A null or empty alias, like any alias not listed below, sends nothing.
    if (StringUtils.isNullOrEmpty(contextAlias)) {
      return;
    }

    switch (contextAlias) {
      case "discovery":
        // The event is sent first, then the discovery manager records the discovery as shown.
        sendDiscoveryEvent(discoveryManager.getCurrentProjectParam(), instruction);
        discoveryManager.onFlowShown();
        break;
      case "flow":
        // The same parent and child swap as sendParamEvent, done here because sendFlowEvent takes
        // the already resolved fields.
        ProjectParam param = discoveryManager.getCurrentProjectParam();
        String parentProjectId = null;
        String parentProjectName = null;
        String parentDeploymentVersion = null;
        String selectedProjectId = flowSessionState.getSelectedProjectId();
        ProjectParam projectForAnalytics = param;

        if(discoveryManager.isCurrentFlowMenu()) {
          parentProjectId = param.projectId;
          parentProjectName = param.projectName;
          parentDeploymentVersion = param.deploymentVersion;
          projectForAnalytics = LeapCoreCache.getProjectParam(selectedProjectId);
        }

        sendFlowEvent(
                parentProjectId, parentProjectName, parentDeploymentVersion, projectForAnalytics, instruction,
                flowSessionState.getFlowName(), selectedProjectId);
        break;
      case "assist":
        sendAssistEvent(assistManager.getCurrentProjectParam(), instruction);
        break;
    }
  }

  @Override
  public boolean isStaticFlow() {
    // With a flow menu current, the session's sub-flow param decides. Otherwise the discovery's
    // own project decides. Only projectType "STATIC_FLOW" counts, and a null param gives false.
    ProjectParam projectParam = discoveryManager.isCurrentFlowMenu()
            ? flowSessionState.getProjectParam() : discoveryManager.getCurrentProjectParam();
    return projectParam != null && "STATIC_FLOW".equals(projectParam.projectType);
  }

  @Override
  public Stage getFirstStage() {
    // Non-static flows always get null, so callers must not treat null as a missing stage.
    if(!isStaticFlow()) return null;

    return flowSessionState.getFirstStage();
  }

  @Override
  public Stage getStage(String stageUniqueId) {
    if(!isStaticFlow()) return null;

    return flowSessionState.getStage(stageUniqueId);
  }

  @Override
  public void onLeapDisabled(int discoveryId) {
    ProjectParam currentProjectParams = discoveryManager.getCurrentProjectParam();
    analyticsSink.trackFlowDisable(
            currentProjectParams, LeapCoreCache.getAudioLocale());

    // currentProjectParams is dereferenced, so a current project must exist when Leap is disabled.
    projectHandler.handleProjectAction(currentProjectParams.deploymentId, discoveryId);
  }

  @Override
  public void onActionTaken(String contextAlias, WebContentAction webUiAction) {
    if (StringUtils.isNullOrEmpty(contextAlias)) {
      return;
    }

    switch (contextAlias) {
      case "assist":
        // send the event for assist
        analyticsSink.trackElementActionFromContent(assistManager.getCurrentProjectParam(),
                LeapCoreCache.getAudioLocale(), webUiAction);

        // A null action, or one that is not dismissed, leaves the assist running.
        if (webUiAction != null && webUiAction.isDismissed) {
          assistManager.onAssistActionComplete();
        }
        break;
      case "flow":
        sendWebContentEvent(discoveryManager.getCurrentProjectParam(), webUiAction);

        if (webUiAction != null && webUiAction.isDismissed) {
          stageManager.skipStage();
        }
        break;
      case "discovery":
        // Discovery actions only mark the discovery as shown, with no analytics event.
        discoveryManager.onFlowShown();
        break;
    }
  }

  @Override
  public void onSurveyDataSubmitClicked(JSONObject data) {
    ProjectParam projectParam = assistManager.getCurrentProjectParam();
    // The survey data goes out with the assist's project and name, the API key, user id, session
    // id and audio locale.
    analyticsSink.trackSurveySubmit(
            data, LeapCoreInternal.getInstance().getApiKey(), LeapCoreCache.leapUniqueId, projectParam,
            LeapCoreCache.sessionId, LeapCoreCache.getAudioLocale(), assistManager.getCurrentAssistName());
  }

  @Override
  public void verifyApiKeyFromCreator(String creatorApiKey) {
    // The skip flag bypasses both branches: no mismatch handling and no match broadcast.
    if (LeapCoreCache.skipApiKeyVerification) return;

    String apiKey = LeapCoreInternal.getInstance().getApiKey();
    // Equal keys, or a null SDK key, take the else branch and broadcast a match.
    if (apiKey != null && !apiKey.equals(creatorApiKey)) {
      apiKeyMatches = false;
      Logger.error("Api Key not matching for LeapCreator and Leap SDK. Please check!");
      Toast.makeText(LeapCoreInternal.getApp(), "Api Key not matching for LeapCreator and Leap SDK. Please check!", Toast.LENGTH_LONG).show();

      contextDetector.stop();
      // The listener is paused only when config is ready. Otherwise only detection stops.
      if (LeapCoreCache.isReady)
        contextListener.onActivityPause();
    } else {
      ApiKeyMatchBroadcaster.sendMatchingApiKey(LeapCoreCache.sessionId);
    }
  }

  @Override
  public void onDevModeFlushProp() {
    LeapCoreInternal.getInstance().flushFromDeveloperMode();
  }

  @Override
  public void enableLogsFromCreator(boolean isLogEnable) {
    LeapCoreCache.isConsoleLoggingEnabled = isLogEnable;
  }

  @Override
  public void onAutoFlowStart() {
    // The flow is marked shown before the opt-in is tracked.
    discoveryManager.onFlowShown();
    analyticsSink.trackFlowOptIn(discoveryManager.getCurrentProjectParam(), LeapCoreCache.getAudioLocale());
  }

  public void setContextListener(UIContextContract.ContextListener contextListener) {
    // The detector gets the same listener, so both report to one UI.
    this.contextListener = contextListener;
    contextDetector.setContextListener(contextListener);
  }

  @Override
  public void onConfigLoaded(JSONObject loggerConfig) {
    // The logger config is applied before the enabled and key checks, so it takes effect even when
    // the rest of the method is skipped.
    if (loggerConfig != null) {
      LeapObserverGateway.setLoggerConfig(loggerConfig);
    }

    if (!LeapCoreCache.isLeapEnabled || !apiKeyMatches) {
      return;
    }

    Logger.config("ContextManager onConfigFetched");

    // isReady gates the resume, pause and orientation handlers. Only onLeapStop clears it.
    if (!LeapCoreCache.isReady) {
      LeapCoreCache.isReady = true;
    }

    // The managers are filled before the listener is told, so getAutoStartUrls below reads the new
    // discoveries.
    assistManager.setAssists(LeapCoreCache.assistList);
    discoveryManager.setDiscoveries(LeapCoreCache.leapFlowDiscoveries);

    if (contextListener != null) {
      HashMap<String, List<SoundInfo>> soundsMap = copySoundsMap();
      HashMap<String, String> auiContentUrlMap = copyContentUrlMap();
      HashMap<String, String> prioritisedContentUrlMap = copyPrioritisedContentUrlMap();
      HashMap<String, String> accessibilityTextMap = copyAccessibilityTextMap();

      // leapLanguages must be non-null here because the ArrayList copy constructor rejects null,
      // although getLocaleCodes below tolerates null.
      contextListener.onConfigFetched(
              soundsMap, auiContentUrlMap, prioritisedContentUrlMap,
              new ArrayList<>(LeapCoreCache.leapLanguages),
              accessibilityTextMap, getAutoStartUrls());
    }

    // A language is chosen from the config's locales only after the listener has the config.
    LeapCoreCache.selectLanguageFromList(getLocaleCodes());

    // In preview mode detection is not started here. With no current activity the method ends
    // without starting detection.
    if (!LeapCoreCache.isPreviewModeON) {
      // Check for topmost activities
      Activity activity = LeapCoreInternal.getCurrentActivity();
      if (activity == null) {
        return;
      }

      startActivityDetection(activity);
    }

  }

  @Override
  public void onProjectCached(ProjectProps projectProps) {
    // The order is project reset, then the optional automatic sub-flow, then the listener's reset
    // event, then the detection reset.
    resetProject(projectProps);
    startSubFlowAutomatically(projectProps);

    if (contextListener != null) {
      contextListener.onLeapContextEvent("reset");
    }

    restartDetection();
  }

  @Override
  public void onFailed() {
    // Stored config and response headers are wiped first. Detection then stops and the listener
    // resets before discoveries and assists are cleared.
    LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
    Logger.config("Deleting leap config");

    if (leapSharedPref != null) {
      leapSharedPref.clearLeapConfig();
      leapSharedPref.clearConfigResponseHeaders();
    }

    resetContextState();

    discoveryManager.clearDiscoveries();
    assistManager.clearAssists();
  }

  @Override
  public void onRefresh() {
    Logger.config("ContextManager onRefresh");
    // A null logger config leaves the existing logger config unchanged.
    onConfigLoaded(null);
  }

  @Override
  public void onOfflineConfigFetched(
          Map<String, List<SoundInfo>> soundsMap, Map<String, String> auiContentUrlMap,
          Map<String, String> prioritisedContentUrlMap) {
    // contextListener has no null check here and must already be set.
    contextListener.onOfflineConfigFetched(soundsMap, auiContentUrlMap, prioritisedContentUrlMap);
  }

  @Override
  public void fetchProject(ProjectProps projectProps, String requestOrigin, int priority) {
    // projectRequested is set even when there is no repository and nothing is fetched.
    projectRequested = true;

    if (configRepository == null) {
      return;
    }

    // Null props or a null project id take the general config overload. A project id takes the
    // per-project one.
    String projectId = projectProps == null ? null : projectProps.getProjectID();

    if (projectId != null) {
      configFetcher.fetchConfig(
              LeapCoreCache.selfHostingBaseUrl, projectProps, this, this,
              requestOrigin, priority);
    } else {
      configFetcher.fetchConfig(LeapCoreCache.selfHostingBaseUrl, this, this, requestOrigin, priority);
    }
  }

  @Override
  public void onActivityResume(Activity activity) {
    // The screen size is updated synchronously. The listener and detection run later, posted to
    // the main thread.
    LeapCoreCache.saveDeviceDimensions(AppUtils.getScreenSize(activity));

    // Read by onActivityPause to add time spent on the app.
    resumeTimeMillis = System.currentTimeMillis();
    Logger.debug("ContextManager onActivityResume");

    // The listener is told inside the posted task even when config is not ready. Only detection
    // waits for isReady.
    executors.mainThread().post(() -> {
      if (contextListener != null) {
        contextListener.onActivityResume(activity);
      }

      // isReady is checked when the task runs, not when the resume arrives.
      if (!LeapCoreCache.isReady)
        return;

      contextDetector.resetDetection();
      startActivityDetection(activity);
    });

  }

  @Override
  public void onActivityPause(Activity activity) {
    // Example: resume at 10,000 ms and pause at 73,500 ms adds 63,500 / 1000 = 63 seconds, with
    // the remainder dropped. A pause with no prior resume adds 0.
    long elapsedSeconds = resumeTimeMillis < 0L ? 0L : (System.currentTimeMillis() - resumeTimeMillis) / 1000L;
    // Resetting to -1 makes a second pause without a resume add 0 seconds.
    resumeTimeMillis = -1L;

    LeapCoreCache.addTimeSpentOnApp(elapsedSeconds);
    if (projectRequested) {
      LeapCoreCache.onSessionPaused();
    }

    // Time spent and session pause are recorded even when config is not ready. Everything below
    // needs isReady.
    if (!LeapCoreCache.isReady)
      return;

    contextDetector.stop();

    Logger.debug("ContextManager onActivityPause");

    Logger.analytics("Flushing pending events in queue because of onActivityPause()");
    analyticsSink.sendPendingEvents(LeapCoreInternal.getInstance().getApiKey(), LeapCoreCache.leapUniqueId);

    // contextListener is dereferenced without a check once config is ready, so it must be set by
    // then.
    if (!contextListener.isInDiscovery()) {
      stageManager.checkStageCompletion();
    }

    Map<?, ?> contextCacheMap;
    // The shared view identifier map is emptied on every pause once config is ready.
    if ((contextCacheMap = LeapCoreCache.viewIdentifierMap) != null) {
      contextCacheMap.clear();
    }

    contextListener.onActivityPause();
  }

  @Override
  public void onLeapStop() {
    // Clearing isReady makes resume, pause and orientation handlers skip detection until a config
    // fetch sets it again.
    LeapCoreCache.isReady = false;
    projectRequested = false;

    // The detector is stopped, fully reset and its discovery state cleared. Nothing restarts it
    // until a config load sets isReady again.
    contextDetector.stop();

    contextDetector.resetAll();
    contextDetector.clearDiscoveryState();
  }

  @Override
  public void onLeapSdkDisabled() {
    // Falls back to the assist's project when no discovery is current. The value sent may still be
    // null.
    ProjectParam projectParam = discoveryManager.getCurrentProjectParam();
    if (projectParam == null) {
      projectParam = assistManager.getCurrentProjectParam();
    }
    analyticsSink.trackLeapSdkDisable(projectParam, LeapCoreInternal.getInstance().getApiKey(), LeapCoreCache.leapUniqueId);
  }

  @Override
  public void onSdkInitialised(String apiKey, String userId, String sessionId) {
    // The session id reaches the sink before the cached events are flushed.
    analyticsSink.setSessionId(sessionId);
    Logger.analytics("Flushing cached events after SDK is initialised");
    analyticsSink.flushCachedEvents("onSDKInitialised", apiKey, userId);
  }

  @Override
  public void onInitiated() {}

  @Override
  public void onLogout() {
    Logger.debug("ContextManager: onLogout()");

    // The listener is told first, then cached and pending events are sent before the manager state
    // is cleared, and the repository logs out last.
    contextListener.onLogout();

    Logger.analytics("Flushing cached events after logout");
    analyticsSink.flushCachedEvents("onLogout", LeapCoreInternal.getInstance().getApiKey(), LeapCoreCache.leapUniqueId);

    analyticsSink.sendPendingEvents(LeapCoreInternal.getInstance().getApiKey(), LeapCoreCache.leapUniqueId);
    assistManager.onLogout();
    discoveryManager.clearEndedFlows();
    pageManager.resetPageManager();
    stageManager.reset();
    resetContextState();

    configRepository.onLogout();
  }

  @Override
  public void onSetUserIdCalledByClient() {
    // Detection is stopped before the managers and the flow session are cleared, and it is not
    // restarted here. The listener is told last.
    contextDetector.stop();

    assistManager.reset();
    discoveryManager.clearEndedFlows();
    flowSessionState.clearFlow();
    pageManager.resetAll();
    stageManager.reset();

    contextListener.onSetUserIdCalledByClient();
  }

  @Override
  public void onOrientationChange(int orientation) {
    Logger.debug("onOrientationChange");
    // Check for topmost activities
    final Activity activity = LeapCoreInternal.getCurrentActivity();
    // With no activity, or no ready config, nothing changes, including the saved dimensions.
    if (activity == null) {
      return;
    }

    if (!LeapCoreCache.isReady)
      return;

    contextDetector.stop();
    Map<?, ?> contextCacheMap;
    if ((contextCacheMap = LeapCoreCache.viewIdentifierMap) != null) {
      contextCacheMap.clear();
    }
    contextListener.resetUiComponents();
    // Dimensions are saved synchronously, before the posted task notifies the listener.
    LeapCoreCache.saveDeviceDimensions(AppUtils.getScreenSize(activity));

    executors.mainThread().post(() -> {
      if (contextListener != null) {
        contextListener.onOrientationChange(orientation);
      }

      contextDetector.resetDetection();

      // The top activity is read again inside the task, and a missing one ends the task before
      // detection starts.
      Activity topActivity = LeapCoreInternal.getCurrentActivity();
      if (topActivity == null) {
        return;
      }
      startActivityDetection(topActivity);
    });
  }

  public void resetContextState() {
    contextDetector.stop();
    contextDetector.resetDetection();

    // Detection is stopped and reset even when no listener is set.
    if (contextListener == null) {
      return;
    }
    contextListener.onLeapContextEvent("reset");
  }

  @Override
  public void restartActivityDetection(Activity activity) {
    // Posted to the main thread and uses startDetection, not start as startActivityDetection does.
    executors.mainThread().post(() -> {
      contextDetector.startDetection(activity);
    });
  }

  @Override
  public void onEndFlowFromAUI(String contextAlias, WebContentAction webContentAction) {
    // The stop event is sent after onEndFlow. onActionTaken then sends the alias-specific event and
    // handles dismissal before detection returns to idle.
    discoveryManager.onEndFlow();

    Logger.flow("ContextManager onEndFlowFromAUI");
    analyticsSink.trackFlowStop(
            discoveryManager.getCurrentProjectParam(), LeapCoreCache.getAudioLocale(),
            pageManager.getCurrentPageName(),
            stageManager.getStageName(),
            webContentAction);

    // For "flow" this also sends the web content event and skips the stage if the action was
    // dismissed.
    onActionTaken(contextAlias, webContentAction);
    // return to idle state
    restartDetection();
  }

  @Override
  public void onCrash(String crashReport) {
    // Falls back to the assist's project when no discovery is current, so the crash event may
    // carry a null project.
    ProjectParam projectParam = discoveryManager.getCurrentProjectParam();
    if (projectParam == null) {
      projectParam = assistManager.getCurrentProjectParam();
    }
    analyticsSink.trackCrash(
            projectParam, crashReport, LeapCoreInternal.getInstance().getApiKey(),
            LeapCoreCache.leapUniqueId, LeapCoreCache.sessionId, LeapCoreCache.sdkVersion, LeapCoreCache.deviceInfo);
  }

  @Override
  public void onEvent(String contextAlias) {
    // Aliases other than assist and flow send nothing.
    if ("assist".equals(contextAlias)) {
      analyticsSink.trackElementActionEvent(
              assistManager.getCurrentProjectParam(),
              LeapCoreCache.getAudioLocale(), "anchor_click");
    } else if ("flow".equals(contextAlias)) {
      sendParamEvent(discoveryManager.getCurrentProjectParam(), "anchor_click");
    }
  }

  /**
   * Sends the project termination event
   */
  @Override
  public void onProjectTerminated(String terminationRule, ProjectParam projectParam) {
    analyticsSink.terminateProject(projectParam, LeapCoreCache.getAudioLocale(), terminationRule);
  }

  @Override
  public void onProjectLoaded(ProjectProps projectProps) {
    // Unlike onConfigLoaded, there is no apiKeyMatches check and no logger config.
    if(!LeapCoreCache.isLeapEnabled) {
      return;
    }

    Logger.config("ContextManager onConfigFetched");

    // Project state is reset before the managers get the cached assists and discoveries.
    resetProject(projectProps);

    if (!LeapCoreCache.isReady) {
      LeapCoreCache.isReady = true;
    }

    assistManager.setAssists(LeapCoreCache.assistList);
    discoveryManager.setDiscoveries(LeapCoreCache.leapFlowDiscoveries);

    if (contextListener != null) {

      HashMap<String, List<SoundInfo>> soundsMap = copySoundsMap();
      HashMap<String, String> auiContentUrlMap = copyContentUrlMap();
      HashMap<String, String> prioritisedContentUrlMap = copyPrioritisedContentUrlMap();
      HashMap<String, String> accessibilityTextMap = copyAccessibilityTextMap();

      contextListener.onConfigFetched(
              soundsMap, auiContentUrlMap, prioritisedContentUrlMap, new ArrayList<>(
                      LeapCoreCache.leapLanguages), accessibilityTextMap, getAutoStartUrls());
    }

    // The automatic sub-flow starts after the listener has the config and before a language is
    // selected.
    startSubFlowAutomatically(projectProps);

    LeapCoreCache.selectLanguageFromList(getLocaleCodes());

    // projectProps is dereferenced here, so it must be non-null, although the methods above accept
    // null. When the client asked for a sub-flow, detection is not started here.
    if (!LeapCoreCache.isPreviewModeON && !projectProps.startSubFlowProjectCalledByClient()) {
      // Check for topmost activities
      Activity activity = LeapCoreInternal.getCurrentActivity();
      if (activity == null) {
        return;
      }

      startActivityDetection(activity);
    }
  }

  @Override
  public void onProjectFailed(String projectId) {
    LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();

    // A null or empty id clears nothing. Otherwise only this project's stored config and headers
    // are removed.
    if (StringUtils.isNotNullAndNotEmpty(projectId)) {
      Logger.config("Deleting leap config, for: " + projectId);
      if (leapSharedPref != null) {
        leapSharedPref.clearProjectIdConfig(projectId);
        leapSharedPref.clearProjectConfigResponseHeaders(projectId);
      }
    }
  }

  @Override
  public void onNoProject() {
    // Detection stops and the download status maps are emptied before the listener hears
    // configUpdate.
    contextDetector.stop();
    //reset view file download status map and context alias download status map
    LeapCoreCache.fileDownloadStatusMap.clear();
    LeapCoreCache.contextAliasDownloadStatus.clear();

    if (contextListener != null) {
      contextListener.onLeapContextEvent("configUpdate");
    }

    // The detection reset and discovery state clear happen whether or not a listener is set.
    restartDetection();

  }

  @Override
  public void onCacheLoaded(boolean hasEnabledParam) {
    contextDetector.stop();
    LeapCoreCache.fileDownloadStatusMap.clear();
    LeapCoreCache.contextAliasDownloadStatus.clear();

    // With an enabled param, detection stays stopped and the listener is not notified.
    if (hasEnabledParam) {
      return;
    }

    if (contextListener != null) {
      contextListener.onLeapContextEvent("configUpdate");
    }

    restartDetection();
  }
}
