/*
 * Coordinates in-app context detection and its analytics. The constructor builds the discovery,
 * flow, page, stage and assist managers and hands them all to one ContextDetector; this object
 * then acts as the listener for UI callbacks, config fetching, crashes, anchor touches and project
 * termination. Each UI event updates the relevant manager and is mirrored as an analytics call
 * through AnalyticsEventManager, while activity resume, pause and orientation changes stop and
 * restart the detector. Shared state lives in the static LeapCoreCache fields. Resume and
 * orientation changes restart detection only after onConfigFetched has set
 * LeapCoreCache.isConfigResponseReceived, which happens after onReadyForFetchingConfig loads a
 * cached project or fetches one.
 */
package is.leap.android.core.contextdetection;

import android.app.Activity;
import android.util.Pair;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapCoreLogger;
import is.leap.android.core.analytics.AnalyticsEventManager;
import is.leap.android.core.analytics.AnalyticsUtils;
import is.leap.android.core.analytics.crash.CrashDetector;
import is.leap.android.core.contextdetection.detector.AnalyticsAnchorTouchListener;
import is.leap.android.core.contextdetection.detector.ContextDetector;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.ConnectProjectDetail;
import is.leap.android.core.data.model.Flow;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapConfig;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.data.repository.ConfigRepository;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Implements several listener interfaces so that a single object receives UI, config, crash,
 * anchor-touch and termination callbacks and routes each one to the managers it owns.
 */
public class ContextManager implements
        UIContextContract.UIListener,
        ContextManagerSwitchListener,
        FlowListener,
        CrashDetector.CrashListener,
        AnalyticsAnchorTouchListener,
        ConfigRepository.ConfigFetchListener,
        ProjectTerminationListener
{
    private final DiscoveryManager discoveryManager;

    /**
     * The detector and the managers below are created once in the constructor and live as long as
     * this object; the detector holds references to the same manager instances, so state changed
     * here is seen by detection.
     */
    private final ContextDetector contextDetector;
    private final FlowManager flowManager;
    private final PageManager pageManager;
    private final StageManager stageManager;
    private final AssistManager assistManager;
    private final DisableAssistantHandler disableAssistantHandler;
    private final AnalyticsEventListener analyticsEventListener;
    private final AppExecutors appExecutors;
    private final ConfigRepository configRepository;

    /**
     * Holds the resume time in milliseconds after onActivityResume, and is overwritten with the
     * elapsed whole seconds in onActivityPause; it is -1 before the first resume.
     */
    private long timeSpentBetweenStates = -1;
    /**
     * Set by onReadyForFetchingConfig and cleared by onDisable; while it is false, onActivityPause
     * skips the session update.
     */
    private boolean isConfigReadyToFetch = false;

    /**
     * May be null until setContextListener is called. Several paths null-check it, but
     * onActivityPause, onOrientationChange and parts of onConfigFetched call it directly, so it
     * must be set before those paths run.
     */
    private UIContextContract.ContextListener contextListener;

    /**
     * Construction order matters: pageManager must exist before stageManager, which takes it, and
     * every manager must exist before the ContextDetector that receives them. The CrashDetector is
     * not stored; it only gets this object as its crash listener.
     */
    public ContextManager(AppExecutors appExecutors, ConfigRepository configRepository) {
        this.appExecutors = appExecutors;
        this.configRepository = configRepository;
        discoveryManager = new DiscoveryManager(this);
        flowManager = new FlowManager();
        pageManager = new PageManager(this);
        stageManager = new StageManager(pageManager);
        assistManager = new AssistManager(this);
        analyticsEventListener = new AnalyticsEventManager(
                LeapCoreInternal.getResources(),
                appExecutors.bgThread());
        contextDetector = new ContextDetector(
                appExecutors,
                discoveryManager,
                flowManager,
                pageManager,
                stageManager,
                assistManager,
                this);
        disableAssistantHandler = new DisableAssistantHandler(
                discoveryManager,
                flowManager
        );
        //register for crash detection
        new CrashDetector(this);
    }

    /**
     * Notifies the UI with "onSuccess", sends the flow-success analytics, then runs each manager's
     * completion handling and resets the detector's per-flow frequency and the static stage id.
     * Analytics is sent first, so the selected flow's id and title are read before
     * flowManager.handleOnFlowCompleted runs.
     */
    @Override
    public void onFlowCompleted() {
        LeapCoreLogger.debugJinyContext(CLASS_NAME + " onFlowCompleted");
        if (contextListener != null) {
            contextListener.onLeapContextEvent("onSuccess");
        }

        ProjectParam parentProjectParam = discoveryManager.getProjectParam();
        String parentProjectId = null;
        String parentProjectTitle = null;
        String parentDeploymentVersion = null;
        String subFlowProjectId = flowManager.getSelectedProjectId();
        // When the current discovery is a flow menu, the menu's project becomes the parent, and
        // the project param sent is the selected sub-flow's, taken from the cache; otherwise the
        // three parent fields stay null and the discovery's own param is sent.
        if (discoveryManager.isCurrentDiscoveryFlowMenu()) {
            parentProjectId = parentProjectParam.projectId;
            parentProjectTitle = parentProjectParam.projectName;
            parentDeploymentVersion = parentProjectParam.deploymentVersion;
            parentProjectParam = LeapCoreCache.getProjectParam(subFlowProjectId);
        }
        analyticsEventListener.onFlowSuccess(parentProjectId, parentProjectTitle, parentDeploymentVersion, parentProjectParam, LeapCoreCache.audioLocale, flowManager.getSelectedFlowTitle(), subFlowProjectId);

        discoveryManager.handleOnFlowCompleted();
        contextDetector.reset();
        contextDetector.resetFreqPerFlow();
        flowManager.handleOnFlowCompleted();
        pageManager.resetCurrentStaticFlowStageID();
    }

    @Override
    public int getCurrentFlowId() {
        return flowManager.getCurrentFlowId();
    }

    /**
     * Inside a flow menu the selected sub-flow's project type decides; otherwise the discovery's
     * does. A missing project param yields false.
     */
    @Override
    public boolean isProjectTypeStaticFlow() {
        ProjectParam projectParam;

        if (discoveryManager.isCurrentDiscoveryFlowMenu()) {
            projectParam = flowManager.getProjectParam();
        } else {
            projectParam = discoveryManager.getProjectParam();
        }

        return projectParam != null && "STATIC_FLOW".equals(projectParam.projectType);
    }

    /**
     * Applies a preview config. An empty parsed list returns before any state changes; otherwise
     * the configs are merged into one and the cached runtime state is replaced.
     */
    @Override
    public void onPreviewConfigReceived(JSONArray configJSONArray) {

        List<LeapConfig> leapConfigList = AppUtils.getLeapConfigListFromPreviewJSONArray(configJSONArray);
        if (leapConfigList.isEmpty()) {
            LeapCoreLogger.debugCore("preview config: LeapConfig list empty");
            return;
        }

        LeapConfig mergedLeapConfig = LeapConfig.merge(leapConfigList);
        LeapSharedPref.getInstance().clearFlowProjectCompleted();
        LeapCoreCache.setLanguageSelected(null);
        analyticsEventListener.sendPendingEventsInRuntimeQueue(LeapCoreCache.apiKey, LeapCoreCache.leapUID);
        LeapCoreCache.extractConfig(mergedLeapConfig);
        LeapCoreCache.sessionId = StringUtils.getRandomUUID();
        LeapCoreCache.apiKey = LeapSharedPref.getInstance().getLeapApiKey();
        // Must precede onConfigFetched, which returns immediately while isLeapEnabled is false.
        LeapCoreCache.isLeapEnabled = true;
        onConfigFetched();
    }

    /**
     * An id that is not in the cache makes this a no-op, and no opt-in event is sent.
     */
    @Override
    public void onFlowStarted(int flowId) {
        Flow flow = LeapCoreCache.getFlow(flowId);
        if (flow == null) return;

        analyticsEventListener.onFlowOptIn(discoveryManager.getProjectParam(), LeapCoreCache.audioLocale);

        // Reset the PageManager and StageManager before the selected flow is set
        pageManager.reset();
        stageManager.reset();

        flowManager.onFlowSelected(flow);
        // The flow always begins at its firstStep stage.
        pageManager.setCurrentStaticStageID(flow.firstStep);

    }

    /**
     * Needs the last detected discovery; without one nothing happens. Its sub-flow title is passed
     * as the discovery title to the overload below, after which the auto sub-flow opt-in flag is
     * set and detection is restarted on the current activity.
     */
    @Override
    public void onFlowSelectedFromMenu(String subFlowProjectId) {

        LeapFlowDiscovery leapFlowDiscovery = discoveryManager.getLastDetectedDiscovery();
        if (leapFlowDiscovery == null) {
            return;
        }

        String subProjectTitle = leapFlowDiscovery.getSubFlowProjectTitle();


        analyticsEventListener.onFlowStart(discoveryManager.getProjectParam(), LeapCoreCache.audioLocale);

        onFlowSelectedFromMenu(subFlowProjectId, subProjectTitle);

        LeapCoreCache.isAutoSubFlowOptIn = true;
        start(LeapCoreInternal.getCurrentActivity());

    }

    /**
     * An unknown sub-flow id is a no-op. Otherwise three events are sent: a menu opt-in for the
     * parent project, then a start and an opt-in for the sub-flow that carry the parent's id and
     * name. The page, stage and current AUI instruction are then cleared before the flow manager
     * records the selection.
     */
    @Override
    public void onFlowSelectedFromMenu(String subFlowProjectId, String discoveryTitle) {
        Flow flow = LeapCoreCache.getFlow(subFlowProjectId);
        if (flow == null) return;

        ProjectParam parentProjectParam = discoveryManager.getProjectParam();

        analyticsEventListener.onFlowMenuOptIn(parentProjectParam, LeapCoreCache.audioLocale, discoveryTitle, subFlowProjectId);

        ProjectParam subFlowProjectParam = LeapCoreCache.getProjectParam(subFlowProjectId);
        analyticsEventListener.onFlowStart(subFlowProjectParam, LeapCoreCache.audioLocale, parentProjectParam.projectId, parentProjectParam.projectName);

        analyticsEventListener.onFlowOptIn(subFlowProjectParam, LeapCoreCache.audioLocale, parentProjectParam.projectId, parentProjectParam.projectName);

        pageManager.reset();
        pageManager.clearFreqPerFlow();
        contextDetector.resetCurrentAUIInstruction();

        stageManager.reset();

        flowManager.onFlowSelectedFromMenu(flow, discoveryTitle, subFlowProjectId);

        pageManager.setCurrentStaticStageID(flow.firstStep);
    }

    /**
     * Only the auiType "flow" goes to the stage manager; every other value, null included,
     * completes the assist instead.
     */
    @Override
    public void onInstructionComplete(String auiType, Instruction instruction) {
        if ("flow".equals(auiType)) {
            stageManager.onInstructionComplete();
        } else {
            assistManager.onInstructionComplete();
        }
    }

    /**
     * Routes the same way as onInstructionComplete, with analytics using the discovery's project
     * param for flows and the assist manager's param otherwise.
     */
    @Override
    public void onAssistActionTaken(String auiType, Instruction instruction, String interaction) {
        if ("flow".equals(auiType)) {
            onActionTakenAnalytics(auiType, instruction, discoveryManager.getProjectParam(), interaction);
            stageManager.onAssistActionComplete();
        } else {
            onActionTakenAnalytics(auiType, instruction, assistManager.getProjectParam(), interaction);
            assistManager.onAssistActionComplete();
        }
    }

    /**
     * An "anchorClick" with an instruction produces an anchor event only when the instruction's
     * assist info is eligible, and then returns whether or not it was eligible. The four dismissal
     * interactions all map to a "close" event. Any other interaction, and any auiType other than
     * "assist" or "flow", sends nothing.
     */
    public void onActionTakenAnalytics(String auiType, Instruction instruction, ProjectParam projectParam, String interaction) {

        if ("anchorClick".equals(interaction) && instruction != null) {

            AssistInfo assistInfo = instruction.assistInfo;
            if (assistInfo == null) {
                return;
            }

            if (AnalyticsUtils.isAssistEligibleForAnchorEvent(assistInfo.type,
                    assistInfo.highlightAnchor,
                    assistInfo.isDismissibleOnAnchorClick())) {
                onAnalyticsAnchorTouched(auiType);
            }

            return;
        }

        if (StringUtils.isNullOrEmpty(interaction)) {
            return;
        }
        switch (interaction) {
            case "crossClick":
            case "outsideAnchorClick":
            case "outsideClick":
            case "swipeToDismiss":
                if ("assist".equals(auiType)) {
                    analyticsEventListener.onElementAction(projectParam, LeapCoreCache.audioLocale, "close", null);
                } else if ("flow".equals(auiType)) {
                    sendElementActionEvent(projectParam, "close", null);
                }
                break;
        }
    }


    /**
     * The new locale is passed before the old one, which matches the analytics method's parameter
     * order.
     */
    @Override
    public void onLanguageSelected(String oldLocale, String newLocale) {
        analyticsEventListener.onFlowLanguageChange(discoveryManager.getProjectParam(), newLocale, oldLocale);
    }

    /**
     * The stop event records the current page and stage names, and is sent before the detector is
     * reset.
     */
    @Override
    public void onStopClicked() {

        analyticsEventListener.onFlowStop(discoveryManager.getProjectParam(), LeapCoreCache.audioLocale, pageManager.getCurrentPageName(), stageManager.getCurrentStageName());
        contextDetector.reset();
        contextDetector.resetFreqPerFlow();
    }

    /**
     * Dispatches the UI settings actions. Opening a language or disable panel stops detection;
     * selecting a language or hiding the disable panel resets and restarts it. For
     * "disableAssistantVisible" the value must be a non-null Boolean, because a null would throw
     * NullPointerException on unboxing; for "langOptionDismissed" it must be a String.
     */
    @Override
    public void onAction(String action, Object value) {
        if ("disableAssistantClickEvent".equals(action)) {
            contextDetector.resetFreqPerFlowForLastStage();

        } else if ("changeLangClickedEvent".equals(action)) {
            contextDetector.resetFreqPerFlowForLastStage();
            contextDetector.stop();

        } else if ("langSelectedFromSettingEvent".equals(action)) {
            contextDetector.reset(true);
            start(LeapCoreInternal.getCurrentActivity());

        } else if ("langOptionDismissed".equals(action)) {
            onLangDismissed((String) value);

        } else if ("disableAssistantVisible".equals(action)) {
            boolean isVisible = (boolean) value;
            if (isVisible){
                contextDetector.resetFreqPerFlowForLastStage();
                contextDetector.stop();
            } else {
                contextDetector.reset();
                start(LeapCoreInternal.getCurrentActivity());
            }
        }
    }

    /**
     * Only dismissals that come from the flow menu or the icon options reset the detector first;
     * every source restarts detection on the current activity.
     */
    private void onLangDismissed(String source) {
        if ("fromFlowMenu".equals(source) || "fromIconOptions".equals(source)) {
            contextDetector.reset();
        }
        start(LeapCoreInternal.getCurrentActivity());
    }

    /**
     * The opt-out event is sent before the discovery manager handles the opt-out, so it carries
     * the project param as it was while the discovery was active.
     */
    @Override
    public void onDiscoveryOptOut() {

        analyticsEventListener.onFlowOptOut(discoveryManager.getProjectParam(), LeapCoreCache.audioLocale);

        discoveryManager.handleOnDiscoveryOptOut();
        analyticsEventListener.resetLastInstructionId();
    }

    /**
     * A null or empty auiType, or any value other than the three cases, is ignored. For "flow" the
     * parent and sub-flow fields are built exactly as in onFlowCompleted.
     */
    @Override
    public void onInstructionVisible(String auiType, Instruction instruction) {
        if (StringUtils.isNullOrEmpty(auiType)) {
            return;
        }
        switch (auiType) {
            case "assist":
                onAssistVisible(assistManager.getProjectParam(), instruction);
                break;
            case "discovery":
                onDiscoveryVisible(discoveryManager.getProjectParam(), instruction);
                discoveryManager.handleOnDiscoveryVisible();
                break;
            case "flow":
                ProjectParam parentProjectParam = discoveryManager.getProjectParam();
                String parentProjectId = null;
                String parentProjectTitle = null;
                String parentDeploymentVersion = null;
                String subFlowProjectId = flowManager.getSelectedProjectId();
                if (discoveryManager.isCurrentDiscoveryFlowMenu()) {
                    parentProjectId = parentProjectParam.projectId;
                    parentProjectTitle = parentProjectParam.projectName;
                    parentDeploymentVersion = parentProjectParam.deploymentVersion;
                    parentProjectParam = LeapCoreCache.getProjectParam(subFlowProjectId);
                }
                onNonAssistVisible(parentProjectId, parentProjectTitle, parentDeploymentVersion, parentProjectParam, instruction, flowManager.getSelectedFlowTitle(), subFlowProjectId);
                break;

        }

    }

    /**
     * Dereferences the discovery's project param for its deployment id, so a discovery must be
     * active when this is called.
     */
    @Override
    public void onLeapDisabled(int discoveryId) {
        ProjectParam projectParam = discoveryManager.getProjectParam();
        analyticsEventListener.onFlowDisableEvent(projectParam, LeapCoreCache.audioLocale);
        disableAssistantHandler.handleDisabledAssistance(projectParam.deploymentId, discoveryId);
    }

    /**
     * The pair's first element is the action event type and the second its value. A discovery
     * action only marks the discovery as visible and sends no element event.
     */
    @Override
    public void onActionTaken(String auiType, Pair<String, String> eventPair) {
        if (StringUtils.isNullOrEmpty(auiType)) {
            return;
        }
        switch (auiType) {
            case "assist":
                analyticsEventListener.onElementAction(assistManager.getProjectParam(), LeapCoreCache.audioLocale, eventPair.first, eventPair.second);
                assistManager.onAssistActionComplete();
                break;
            case "discovery":
                discoveryManager.handleOnDiscoveryVisible();
                break;
            case "flow":
                ProjectParam projectParam = discoveryManager.getProjectParam();
                sendElementActionEvent(projectParam, eventPair.first, eventPair.second);
                stageManager.onAssistActionComplete();
                break;
        }
    }

    /**
     * A null instruction sends nothing; otherwise the start event carries the instruction's
     * uniqueId.
     */
    private void onDiscoveryVisible(ProjectParam projectParam, Instruction instruction) {
        if (instruction == null) {
            return;
        }

        analyticsEventListener.onFlowStart(projectParam, LeapCoreCache.audioLocale, instruction.uniqueId);
    }

    /**
     * The discovery manager records the auto start before the start event reads its project param.
     */
    @Override
    public void onAutoFlowStart() {
        discoveryManager.handleOnAutoStarted();
        analyticsEventListener.onFlowStart(discoveryManager.getProjectParam(), LeapCoreCache.audioLocale);
    }

    /**
     * A null instruction sends nothing; the seen event names the current assist and carries the
     * instruction's uniqueId.
     */
    private void onAssistVisible(ProjectParam projectParam, Instruction instruction) {
        if (instruction == null) {
            return;
        }
        analyticsEventListener.onElementSeen(projectParam, LeapCoreCache.audioLocale, assistManager.getCurrentAssistName(), instruction.uniqueId);
    }

    /**
     * Adds the current page and stage names to the seen event; a null instruction sends nothing.
     */
    private void onNonAssistVisible(String parentProjectId, String parentProjectTitle, String deploymentVersion, ProjectParam projectParam, Instruction instruction, String selectedFlowTitle, String subFlowProjectId) {

        if (instruction == null) {
            return;
        }

        analyticsEventListener.onElementSeen(parentProjectId, parentProjectTitle, deploymentVersion, projectParam, LeapCoreCache.audioLocale, pageManager.getCurrentPageName(), stageManager.getCurrentStageName(), instruction.uniqueId, selectedFlowTitle, subFlowProjectId);
    }

    /**
     * The same listener is forwarded to the detector, so both notify one UI listener.
     */
    public void setContextListener(UIContextContract.ContextListener contextListener) {
        this.contextListener = contextListener;
        contextDetector.setContextListener(contextListener);
    }

    /**
     * While Leap is disabled this returns early, leaving isConfigResponseReceived unset so resume
     * and orientation changes do not start detection. Otherwise it applies any requested reset of
     * past user experience, loads the assist and discovery lists, handles a sub-flow auto start,
     * passes the UI its resources and starts detection.
     */
    @Override
    public void onConfigFetched() {
        if (!LeapCoreCache.isLeapEnabled) {
            return;
        }
        LeapCoreLogger.debugConfig(CLASS_NAME + " onConfigFetched");

        if (configRepository.shouldResetPastUserExpForProject()) {
            //get project id
            String projectId = configRepository.getProjectID();

            // A result of -1 means the project is not a discovery; the same project id is then
            // looked up as an assist, so both kinds can be reset.
            int contextId = LeapCoreCache.getDiscoveryID(projectId);
            if (contextId != -1) {
                contextListener.resetPastUserExpForProject(contextId);

                //This method will do the reset in the discoveryManager.
                discoveryManager.resetProject(contextId);
            }

            contextId = LeapCoreCache.getAssistID(projectId);
            if (contextId != -1) {
                assistManager.resetProject(contextId);
            }
        }

        // Config response has been received at least once
        LeapCoreCache.isConfigResponseReceived = true;

        assistManager.addToAssistList(LeapCoreCache.assists);
        discoveryManager.setDiscoverList(LeapCoreCache.discoveryList);

        if (configRepository.shouldStartSubFlowProject()) {
            LeapCoreCache.isAutoSubFlowStartCalled = true;

            // Projectid will have id of FlowMenu project
            String projectId = configRepository.getProjectID();
            // In this branch the project id belongs to the flow menu, and the sub-flow is chosen
            // by a separate id. If the menu is not found, null is set as the current discovery and
            // passed to the listener without a locale change.
            int flowMenuId = LeapCoreCache.getDiscoveryID(projectId);

            LeapFlowDiscovery leapFlowDiscovery = LeapCoreCache.getDiscovery(flowMenuId);
            String subFlowProjectID = configRepository.getSubFlowProjectID();
            ConnectProjectDetail connectProjectDetail = LeapCoreCache.getConnectedProject(subFlowProjectID);

            if (leapFlowDiscovery != null) {
                leapFlowDiscovery.setSubFlowProjectDetail(connectProjectDetail);
                LeapCoreCache.setAudioLocale(leapFlowDiscovery.localeCodes);
            }
            discoveryManager.setCurrentDiscovery(leapFlowDiscovery);
            contextListener.onSubFlowAutoStart(leapFlowDiscovery);
        }

        configRepository.reset();

        if (contextListener != null) {
            contextListener.onConfigFetched(LeapCoreCache.soundsMap, LeapCoreCache.auiContentUrlMap, LeapCoreCache.leapLanguages, LeapCoreCache.defaultAccessibilityTextMap, getIgnoredUrlSet());
        }

        // The activity identifier map is updated after the listener has received the config.
        LeapCoreCache.updateActivityIdentifierMap(LeapCoreCache.nativeIdentifierMap);

        // Detection starts here unless preview mode is on or a sub-flow auto start is in progress.
        // With no current activity nothing starts, and onActivityResume starts it later.
        if (!LeapCoreCache.isPreviewModeON && !configRepository.shouldStartSubFlowProject()) {
            Activity activity = LeapCoreInternal.getCurrentActivity();
            if (activity == null) return;

            start(activity);
        }
    }

    /**
     * The auto-discovery content URLs are handed to the UI listener as the set of URLs to ignore.
     */
    private Set<String> getIgnoredUrlSet() {
        //add discovery in ignored set
        return discoveryManager.getAutoDiscoveryContentUrls();
    }

    /**
     * Always stops detection and clears both download-status maps. Only when a DEFAULT config
     * reports an update does it return before resetting; in every other case the UI gets
     * "configUpdate" and the detector is reset. onReadyForFetchingConfig calls it with (false,
     * "LINK"), which takes the full path.
     */
    @Override
    public void onConfigUpdated(boolean isUpdateFound, String configurationType) {

        contextDetector.stop();
        LeapCoreCache.fileDownloadStatusMap.clear();
        LeapCoreCache.contextAliasDownloadStatus.clear();

        if ("DEFAULT".equals(configurationType) && isUpdateFound) {
            return;
        }

        if (contextListener != null) {
            contextListener.onLeapContextEvent("configUpdate");
        }
        contextDetector.reset();
        contextDetector.resetFreqPerFlow();
    }

    /**
     * When a project id is known, only that project's stored config is cleared; otherwise the
     * whole stored config is.
     */
    @Override
    public void onConfigError() {

        String projectId = configRepository.getProjectID();
        if (StringUtils.isNotNullAndNotEmpty(projectId)) {
            LeapCoreLogger.debugConfig("Deleting leap config, for: " + projectId);
            //Delete old config values
            LeapCoreInternal.getSharedPref().clearProjectIdConfig(projectId);
        } else {
            LeapCoreLogger.debugConfig("Deleting leap config");
            //Delete old config values
            LeapCoreInternal.getSharedPref().clearLeapConfig();
        }
    }

    /**
     * The flag is set before the repository null check, so session updates on pause run even when
     * there is no repository. A cached project is applied synchronously by resetting, extracting,
     * enabling, prioritising and then calling onConfigFetched; otherwise an asynchronous fetch is
     * started with this object as its listener.
     */
    @Override
    public void onReadyForFetchingConfig() {
        isConfigReadyToFetch = true;
        if (configRepository == null) {
            return;
        }

        if (configRepository.isProjectExist()) {
            LeapCoreLogger.debugCore("ProjectExist");

            onConfigUpdated(false, "LINK");

            configRepository.extractConfigFromCache();

            String projectId = configRepository.getProjectID();
            LeapCoreCache.enableProject(configRepository.isProjectEmbedType(), projectId);

            LeapCoreCache.setCurrentProjectDataOnPriority(projectId);
            onConfigFetched();
        } else {
            configRepository.fetchConfig(this);
        }
    }

    /**
     * The screen size and the resume timestamp are recorded at once. The UI notification and the
     * detection restart are posted to the main thread, and before the first config response only
     * the UI is notified.
     */
    @Override
    public void onActivityResume(final Activity activity) {
        LeapCoreCache.cacheNewWindowParameters(AppUtils.fetchScreenSize(activity));
        timeSpentBetweenStates = System.currentTimeMillis();

        LeapCoreLogger.debugCore(CLASS_NAME + " onActivityResume");
        appExecutors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                if (contextListener != null) {
                    contextListener.onActivityResume(activity);
                }

                if (!LeapCoreCache.isConfigResponseReceived) {
                    return;
                }

                contextDetector.reset();
                start(activity);
            }
        });
    }

    /**
     * The single start path used by this class; onWebViewDetected calls the detector directly with
     * its extra flag.
     */
    private void start(Activity activity) {
        contextDetector.start(activity);
    }

    /**
     * Elapsed time is converted to whole seconds with integer division, for example a resume at
     * 10000 ms and a pause at 25500 ms add 15 seconds, and it is recorded even before any config
     * arrives. Flushing events, stopping detection, checking the last success stage, clearing
     * identified views and notifying the UI all wait for the first config response.
     */
    @Override
    public void onActivityPause(Activity activity) {
        timeSpentBetweenStates = (System.currentTimeMillis() - timeSpentBetweenStates) / 1000;
        LeapCoreCache.updateTotalTimeSpentOnApp(timeSpentBetweenStates);

        if (isConfigReadyToFetch) {
            LeapCoreCache.updateSessionOnPause();
        }

        if (!LeapCoreCache.isConfigResponseReceived) {
            return;
        }
        LeapCoreLogger.debugCore(CLASS_NAME + " onActivityPause");

        analyticsEventListener.sendPendingEventsInRuntimeQueue(LeapCoreCache.apiKey, LeapCoreCache.leapUID);
        contextDetector.stop();

        if (!contextListener.isInDiscovery()) {
            stageManager.checkLastDetectedSuccessStage();
        }

        if (LeapCoreCache.identifiedViewMap != null) {
            LeapCoreCache.identifiedViewMap.clear();
        }

        contextListener.onActivityPause();
    }

    /**
     * Clearing both flags means that, until a config arrives again, resume and orientation changes
     * will not restart detection and pause will not update the session.
     */
    @Override
    public void onDisable() {
        LeapCoreCache.isConfigResponseReceived = false;
        isConfigReadyToFetch = false;
        contextDetector.stop();
        contextDetector.resetAll();
        contextDetector.resetFreqPerFlow();
        configRepository.reset();
    }

    /**
     * Uses the discovery's project param and falls back to the assist's; the value passed may
     * still be null when neither is active.
     */
    @Override
    public void onDisableStarted() {
        ProjectParam mostRecentProjectParam = discoveryManager.getProjectParam();
        if (mostRecentProjectParam == null) {
            mostRecentProjectParam = assistManager.getProjectParam();
        }
        analyticsEventListener.onLeapSdkDisable(mostRecentProjectParam, LeapCoreCache.apiKey, LeapCoreCache.leapUID);
    }

    /**
     * The session-start event is queued before the cached events are flushed with the given
     * credentials.
     */
    @Override
    public void onSDKInitialised(String apiKey, String leapUID, String sessionId) {
        //send session started call
        analyticsEventListener.onSessionStarted(sessionId);

        //flush cached events
        analyticsEventListener.flushCachedEvents(apiKey, leapUID);
    }

    /**
     * Detection is stopped, identified views cleared, the UI components reset and the new screen
     * size cached synchronously. The restart is posted to the main thread and reads the current
     * activity again at run time, since it may differ from the one read here.
     */
    @Override
    public void onOrientationChange(final int orientation) {
        LeapCoreLogger.debugCore("onOrientationChange");
        final Activity activity = LeapCoreInternal.getCurrentActivity();
        if (activity == null) return;

        if (!LeapCoreCache.isConfigResponseReceived) {
            return;
        }

        contextDetector.stop();
        if (LeapCoreCache.identifiedViewMap != null) {
            LeapCoreCache.identifiedViewMap.clear();
        }

        contextListener.resetUiComponents();
        LeapCoreCache.cacheNewWindowParameters(AppUtils.fetchScreenSize(activity));

        appExecutors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                if (contextListener != null) {
                    contextListener.onOrientationChange(orientation);
                }
                contextDetector.reset();
                Activity activity = LeapCoreInternal.getCurrentActivity();
                if (activity == null) return;
                start(activity);
            }
        });
    }

    /**
     * The repository and the detector are reset even when no listener is set; only the "reset"
     * event needs the listener.
     */
    @Override
    public void reset() {

        configRepository.reset();
        contextDetector.stop();
        contextDetector.reset();

        if (contextListener == null) return;

        contextListener.onLeapContextEvent("reset");

    }

    /**
     * Starts detection with the detector's extra flag set, posted to the main thread, without
     * checking whether a config has been received.
     */
    @Override
    public void onWebViewDetected(final Activity activity) {
        appExecutors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                contextDetector.start(activity, true);
            }
        });
    }

    /**
     * The web content action is turned into an event pair and handled as a normal action, after
     * which the flow is stopped, which sends the stop analytics and resets the detector.
     */
    @Override
    public void onEndFlowFromAUI(String auiType, WebContentAction action) {
        LeapCoreLogger.debugJinyContext(CLASS_NAME + " onEndFlowFromAUI");
        onActionTaken(auiType, action.getActionEventAndValuePair());
        onStopClicked();
    }

    /**
     * Attributes the crash to the discovery's project, or to the assist's when no discovery is
     * active, and sends the session, SDK versions and device info with the log.
     */
    @Override
    public void onCrashDetected(String crashLog) {
        ProjectParam currProjectParam = discoveryManager.getProjectParam();
        if (currProjectParam == null) {
            currProjectParam = assistManager.getProjectParam();
        }
        analyticsEventListener.onCrashEvent(currProjectParam, crashLog, LeapCoreCache.apiKey, LeapCoreCache.leapUID, LeapCoreCache.sessionId, LeapCoreCache.coreSdkVersion, LeapCoreCache.auiSdkVersion, LeapCoreCache.deviceInfo);
    }

    /**
     * Sends an "anchor_click" element action: a plain event for assists, and one with page, stage
     * and flow-menu parent data for flows. Other AUI types send nothing.
     */
    @Override
    public void onAnalyticsAnchorTouched(String auiType) {

        if ("assist".equals(auiType)) {
            analyticsEventListener.onElementAction(assistManager.getProjectParam(), LeapCoreCache.audioLocale, "anchor_click", null);
        } else if ("flow".equals(auiType)) {
            sendElementActionEvent(discoveryManager.getProjectParam(), "anchor_click", null);
        }
    }

    /**
     * Builds the flow element-action event. For example, inside a flow menu whose project is P,
     * with sub-flow S selected, the parent id, title and version come from P and the project param
     * sent becomes S's cached param; outside a flow menu the parent fields are null and the given
     * param is sent unchanged.
     */
    private void sendElementActionEvent(ProjectParam projectParam, String actionEventType, String actionEventValue) {
        ProjectParam parentProjectParam = projectParam;
        String parentProjectId = null;
        String parentProjectTitle = null;
        String parentDeploymentVersion = null;
        String subFlowProjectId = flowManager.getSelectedProjectId();
        if (discoveryManager.isCurrentDiscoveryFlowMenu()) {
            parentProjectId = parentProjectParam.projectId;
            parentProjectTitle = parentProjectParam.projectName;
            parentDeploymentVersion = parentProjectParam.deploymentVersion;
            parentProjectParam = LeapCoreCache.getProjectParam(subFlowProjectId);
        }
        analyticsEventListener.onElementAction(parentProjectId, parentProjectTitle, parentDeploymentVersion, parentProjectParam, pageManager.getCurrentPageName(), stageManager.getCurrentStageName(), LeapCoreCache.audioLocale, actionEventType, actionEventValue, flowManager.getSelectedFlowTitle(), subFlowProjectId);
    }

    /**
     * Reports termination only when there is no project param or the project is a link deployment;
     * other deployments send nothing from here.
     */
    @Override
    public void onProjectTerminated(String ruleName, ProjectParam projectParam) {
        if (projectParam == null || projectParam.isLinkDeployment()) {
            analyticsEventListener.onProjectTerminated(projectParam, LeapCoreCache.audioLocale, ruleName);
        }
    }

    /**
     * The fully qualified class name, used as the prefix of this class's log messages; being
     * static, it is set when the class loads, before any instance method uses it.
     */
    private static final String CLASS_NAME = ContextManager.class.getName();
}
