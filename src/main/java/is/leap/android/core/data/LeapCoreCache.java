/*
 * Keeps the SDK's process-wide state in static fields and moves it between parsed project configs,
 * the shared-preference store and the DiscoveryStateStore held by the single instance. The first
 * ProjectConfig after a reset is copied in by extractConfig, and later ones are merged by
 * addConfig. Both rank content URLs, map them to local files, and refresh project enablement and
 * completion. Per-discovery counters and completion and dismissal flags live in sparse arrays
 * keyed by context id and are written to storage as they change. Session statistics and custom
 * user properties are gathered into maps of long and string values. initialize must run before any
 * method that reads instance.storage, and resetConfigProps clears the in-memory config so that the
 * next config is extracted afresh.
 */
package is.leap.android.core.data;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.AnchorTouchBridge;
import is.leap.android.core.AnchorViewSource;
import is.leap.android.core.ClassNameFilter;
import is.leap.android.core.ClassNamesConfig;
import is.leap.android.core.ConfigReference;
import is.leap.android.core.ConfigRegistry;
import is.leap.android.core.ContextTracker;
import is.leap.android.core.DeviceInfo;
import is.leap.android.core.DiscoveryStateStore;
import is.leap.android.core.DownloadStatusTracker;
import is.leap.android.core.Flow;
import is.leap.android.core.FeatureConfig;
import is.leap.android.core.ActivityIdParams;
import is.leap.android.core.JsonUtils;
import is.leap.android.core.LogManager;
import is.leap.android.core.Logger;
import is.leap.android.core.LoopConfig;
import is.leap.android.core.MetaConfig;
import is.leap.android.core.OpacityConfig;
import is.leap.android.core.PageConfig;
import is.leap.android.core.ParamsConfig;
import is.leap.android.core.ProjectConfig;
import is.leap.android.core.RelativeViewRule;
import is.leap.android.core.ResourceRef;
import is.leap.android.core.StopConfig;
import is.leap.android.core.WebElementSpec;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapElementActionCallbacks;
import is.leap.android.core.analytics.LeapObserverGateway;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton data cache of the SDK.
 * Holds the data required to run the SDK.
 */
public class LeapCoreCache {

    /**
     * While set, markFlowCompletedOnce and setProjectCompletion record completion in memory only
     * and skip storage. initData turns it off.
     */
    public static boolean isPreviewModeON;

    /**
     * global flag to control the console log of the SDK, by default it is true (i.e. enabled) for debug build
     */
    public static boolean isConsoleLoggingEnabled;

    /**
     * Holds the screen width and screen height of the client App
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Set to false by resetConfigProps.
     */
    public static boolean isReady;
    public static boolean isLeapEnabled = true;
    /**
     * Created once by initialize. Many static methods dereference instance.storage, so initialize
     * must have run before any of them is called.
     */
    public static LeapCoreCache instance;
    public static String apiBaseUrl = "https://api.example/";
    public static OpacityConfig opaqueViewFilter;
    public static ClassNameFilter hideDescendantsFilter;
    public static ClassNamesConfig doNotFilter;
    public static StopConfig iconOptions;
    public static boolean isLogSuppressed;
    public static String selectedLanguage;
    public static String languageCode;
    /**
     * Copied from paramsConfig by initLanguageSettings. It keeps its old value when no params
     * config is present.
     */
    public static int viewAlphaIgnoreLimit;
    public static boolean isAutoSubFlowStartCalled;
    /**
     * Set when a flow is picked from a flow menu.
     */
    public static boolean isFlowSelectedFromMenu;
    /**
     * While set, ContextManager.verifyApiKeyFromCreator does not compare the creator's key.
     */
    public static boolean skipApiKeyVerification;
    /**
     * The host app's package name, set by LeapCoreInternal.init.
     */
    public static String clientKey;
    public static boolean isPendingUpdate;
    public static List<Flow> leapFlows = new ArrayList<>();
    public static List<ContextTracker> assistList;
    public static ParamsConfig paramsConfig;
    public static String sessionId;
    public static String deviceId;
    public static String leapUniqueId;

    /**
     * Identifier id to native view rule. extractConfig replaces it when the config has
     * identifiers, and addConfig merges into it.
     */
    public static Map<String, RelativeViewRule> identifierMap = new HashMap<>();

    /**
     * Activity name to the rules of that activity, built by updateActivityIdentifierMap. A rule
     * with a regex activity name is also reachable under that name through the same inner map.
     */
    public static Map<String, Map<String, RelativeViewRule>> activityIdentifierMap = new HashMap<>();
    public static Map<String, WebElementSpec> webIdentifierMap = new HashMap<>();
    /**
     * Read by isViewNotVisible, isViewNotAvailable and getViewByIdentifier. An id with no source
     * counts as not visible and not available.
     */
    public static Map<String, AnchorViewSource> viewIdentifierMap = new HashMap<>();
    public static Map<String, String> defaultAccessibilityText;

    public static ConfigRegistry viewTree = null;

    public static List<LeapFlowDiscovery> leapFlowDiscoveries = new ArrayList<>();

    public static WeakReference<WebView> webViewRef;
    public static float webViewScale;
    public static DeviceInfo deviceInfo;
    public static String appToken, sdkVersion = "1.11.21";
    public static Map<String, List<SoundInfo>> soundsMap = new HashMap<>();
    /**
     * Reset to "ang" by initLanguageSettings and resetConfigProps, and replaced by the params
     * config's default app locale when one is present.
     */
    public static String languageSetting = "ang";

    public static Map<String, Map<String, Integer>> fileDownloadStatusMap = new HashMap<>();
    public static Map<String, Integer> contextAliasDownloadStatus = new HashMap<>();
    /**
     * Content URL to local file path, filled by putAuiContents. mapContentUrls moves each ranked
     * URL out of this map into discoveryWiseResourceMappedUrls.
     */
    public static Map<String, String> resourceMappedUrls = new HashMap<>();
    public static Set<LeapLanguage> leapLanguages = new LinkedHashSet<>();
    /**
     * Per-context counters keyed by discovery id. These fields are final, so they are cleared in
     * place by resetConfigProps and never replaced. Each change is mirrored to instance.storage.
     */
    public static final SparseIntArray perAppFrequencyMap = new SparseIntArray();
    public static final SparseIntArray sessionFrequencyMap = new SparseIntArray();
    public static final SparseIntArray dismissFrequencyMap = new SparseIntArray();
    /**
     * Read only by isDiscoveryMuted. SparseBooleanArray.get returns false for an id that was never
     * put.
     */
    public static SparseBooleanArray mutedDiscoveries = new SparseBooleanArray();
    public static SparseBooleanArray dismissedDiscoveries = new SparseBooleanArray();
    public static SparseBooleanArray completedFlows = new SparseBooleanArray();
    /**
     * Deployment id to completed flag. refreshProjectCompletionMap replaces it with the stored map
     * and adds false for every known project that is missing from it.
     */
    public static Map<String, Boolean> projectCompletedMap = new HashMap<>();
    /**
     * Deployment id to project key, rebuilt by refreshProjectCompletionMap. getProjectParam and
     * disableConfiguredProjects depend on it.
     */
    public static Map<String, String> deploymentIdToProjectKey = new HashMap<>();
    public static List<ActivityIdParams> webViewIdList;
    public static AnchorTouchBridge jsEventInterface;
    public static Map<String, IconSetting> iconSettingMap = new HashMap<>();
    /**
     * The only per-instance state. Every storage read and write in this class goes through
     * instance.storage.
     */
    public final DiscoveryStateStore storage;

    /**
     * Stays null until initDisabledProjects loads it from storage.
     */
    public static Set<String> disabledProjectIds = null;

    /**
     * Cleared by setLanguageSelected() and set again by resetConfigProps. While it is true,
     * addInstructionContentUrls skips instruction audio.
     */
    public static boolean isLanguageNotSelected = true;

    /**
     * Project key to params. findProjectContextId searches these keys for the "assist_",
     * "discovery_" and "flow_" prefixes.
     */
    public static Map<String, ProjectParam> projectParams;
    /**
     * Deployment id to embedded flag. Only ids mapped to true count as embedded in
     * setEnabledForProjects and isProjectEmbedded.
     */
    public static Map<String, Boolean> areProjectsEmbedded = new HashMap<>();
    /**
     * Ids queued by markProjectForEnabling and enabled by enableMarkedProjects. No method here
     * removes ids from it.
     */
    public static Set<String> projectsToEnable = new HashSet<>();
    public static Set<String> pendingEmbeddedProjectIds = new HashSet<>();
    /**
     * Content url to local file, ordered by the priority of the discoveries and assists
     */
    public static Map<String, String> discoveryWiseResourceMappedUrls = new LinkedHashMap<>();
    public static Set<String> assistProjectIds = new HashSet<>();
    /**
     * A value of -1 means no first session has been recorded yet. updateTimeStats then stamps the
     * current time.
     */
    public static long firstSessionTime;
    /**
     * A value of -1 means no pause has been recorded. onSessionStart then skips
     * timeElapsedSinceLastSession.
     */
    public static long lastSessionOnPauseTime;
    public static String deviceLanguage;
    public static String deviceLanguageCode;

    public static int sessionCount;
    public static Date firstInstallDate;
    public static Date lastUpdateDate;
    public static long totalTimeSpentOnApp;
    public static LeapElementActionCallbacks elementActionCallbacks;
    /**
     * Chooses the path in addConfig. While false, a config replaces the collections through
     * extractConfig; once true, configs are merged.
     */
    public static boolean isConfigExtracted = false;
    public static List<ConfigReference> connectedProjects;
    public static String clientLocale;
    public static boolean isSelfHosted;
    public static String selfHostingBaseUrl;
    public static LoopConfig finderLoopConfig;
    /**
     * The in-memory user properties, split by value type. Long values and Date ages go to
     * customUsrLongProperties; other values go to customUsrStrProperties as text.
     */
    public static Map<String, String> customUsrStrProperties = new HashMap<>();
    public static Map<String, Long> sessionPropsMapLong = new HashMap<>();
    public static Map<String, String> sessionPropsMapString = new HashMap<>();
    public static Map<String, Long> customUsrLongProperties = new HashMap<>();
    /**
     * The self-hosted base as given to setSelfHostingBaseUrl, ending with '/'. Self-hosted config
     * files are downloaded from it joined with their configPath.
     */
    public static String baseUrl;
    /**
     * Sent as the x-pilot-config-version header while non-empty.
     */
    public static String pilotConfigVersion;
    /**
     * Ids of the projects whose own config has been fetched and saved in this process. Such a
     * project is loaded from the cache instead of being fetched again.
     */
    public static Set<String> verifiedProjectIds = new HashSet<>();
    /**
     * Deployment ids of the projects last fetched by offline sync, as given.
     */
    public static List<String> offlineProjectIds;
    /**
     * While set, no observer event is sent through LeapObserverGateway.sendEvent.
     */
    public static boolean disableEventSending;


    /**
     * Values are sorted by type. For example, {"plan": "gold", "visits": 5L, "count": 3, "joined":
     * a Date 120 s ago, "note": ""} stores plan="gold" and count="3" as strings, because an
     * Integer is not a Long. It stores visits=5 and joined=120 as longs and note as null. It also
     * adds "timeStamp_joined" with the UTC date to configMap before the whole map is saved.
     */
    public static void addCustomProperties(Map<String, Object> configMap) {
        // A null or empty map records and saves nothing.
        if (configMap == null || configMap.isEmpty()) {
            return;
        }

        Map<String, String> additionalPropMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : configMap.entrySet()) {
            String key = entry.getKey();
            Object valueObj = entry.getValue();
            // A null or empty-text value keeps its key in the string map with a null value rather
            // than removing it, and the raw entry is still saved.
            if (valueObj == null || valueObj.toString().isEmpty()) {
                customUsrStrProperties.put(key, null);
                continue;
            }
            if (valueObj instanceof Long) {
                customUsrLongProperties.put(key, (Long) valueObj);
            } else if (valueObj instanceof Date) {
                Date value = (Date) valueObj;
                long elapsedTimeSinceProp = getElapsedSecondsSince(value);
                customUsrLongProperties.put(key, elapsedTimeSinceProp);
                // The timestamp goes into a separate map, because adding to configMap while its
                // entrySet is being iterated would change the map mid-iteration.
                additionalPropMap.put("timeStamp_" + key, AppUtils.formatUtcDate(value));
            } else {
                customUsrStrProperties.put(key, String.valueOf(valueObj));
            }
        }
        // The caller's map is changed here and carries the added timestamp keys.
        configMap.putAll(additionalPropMap);
        saveCustomProperties(configMap);
    }

    /**
     * Returns null when nothing is stored, when the stored text does not parse, or when the
     * conversion to a map fails.
     */
    public static Map<String, Object> getCustomProperties() {
        JSONObject json = getCustomPropertiesJson();
        if (json == null) {
            return null;
        }
        try {
            return JsonUtils.toMap(json);
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * The stored JSON is merged with the new entries, so earlier properties survive. Without a
     * shared pref nothing is saved, but the in-memory maps filled by addCustomProperties keep the
     * values.
     */
    public static void saveCustomProperties(Map<String, Object> configMap) {
        JSONObject mergedJsonProps = getCustomPropertiesJson();
        String jsonData = JsonUtils.mergeToJsonString(mergedJsonProps, configMap);
        LeapSharedPref pref = LeapCoreInternal.getSharedPref();
        if (pref == null) {
            return;
        }
        pref.saveCustomProps(jsonData);
    }

    public static JSONObject getCustomPropertiesJson() {
        String customProps = LeapSharedPref.getInstance().getLeapCustomProperties();
        return JsonUtils.parseJsonObject(customProps);
    }

    /**
     * Both the creator app and the stored dev-mode flag are required. initData uses this to decide
     * whether to switch apiBaseUrl.
     */
    public static boolean isDevModeEnabled() {
        return AppUtils.isCreatorAvailable() && LeapSharedPref.getInstance().isDevModeEnabled();
    }

    /**
     * Returns null when nothing is stored, the text does not parse, the conversion fails, or the
     * object is empty. Otherwise every value is turned into text with toString, and null keys are
     * skipped.
     */
    public static Map<String, String> getDevModeCustomProp() {
        String customProps = LeapSharedPref.getInstance().getDevModeCustomProperties();
        if (customProps == null) {
            return null;
        }
        JSONObject jsonObject = JsonUtils.parseJsonObject(customProps);
        if (jsonObject == null) {
            return null;
        }
        try {
            Map<String, Object> jsonAsMap = JsonUtils.toMap(jsonObject);
            if (jsonAsMap == null) {
                return null;
            }
            if (jsonAsMap.isEmpty()) {
                return null;
            }
            Map<String, String> customUsrPropStrMap = new HashMap<>();
            for (Map.Entry<String, Object> entry : jsonAsMap.entrySet()) {
                String key = entry.getKey();
                if (key == null) {
                    continue;
                }
                customUsrPropStrMap.put(key, entry.getValue().toString());
            }
            return customUsrPropStrMap;
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * The app version code is recorded before the pref check, so it is present even without a
     * shared pref. The remaining statistics, the session count, the device language and the leap
     * id need the pref, because each is also saved there.
     */
    public static void onSessionStart(PackageInfo packageInfo) {
        sessionPropsMapLong.put("appVersionCode", AppUtils.getVersionCode(packageInfo));
        LeapSharedPref pref = LeapCoreInternal.getSharedPref();
        if(pref == null){
            return;
        }
        updateTimeStats(pref);
        // Increments the count loaded by initSharedPrefData, so that load must happen first or
        // counting restarts from the field's current value.
        sessionCount += 1;
        sessionPropsMapLong.put("sessionCount", (long) sessionCount);
        pref.saveSessionCount(sessionCount);
        Locale locale = AppUtils.getSystemLocale();
        deviceLanguage = locale.getLanguage();
        // For a locale with language "en", deviceLanguage becomes "en". The code joins the display
        // names of the language and country with "-", and those names depend on the default
        // display locale.
        deviceLanguageCode = locale.getDisplayLanguage() + "-" + locale.getDisplayCountry();
        sessionPropsMapString.put("deviceLanguage", deviceLanguage);
        sessionPropsMapString.put("deviceLanguageCode", deviceLanguageCode);
        pref.saveDeviceLanguage(deviceLanguage);
        pref.saveDeviceLanguageCode(deviceLanguageCode);
        setLeapIdProperty(leapUniqueId);
        pref.saveLeapUniqueID(leapUniqueId);
        // With no recorded pause, the elapsed-since-last-session value is left unchanged.
        if(lastSessionOnPauseTime == -1) return;
        final long now = getCurrentTimeMillis();
        long elapsedTimeDiff = now - lastSessionOnPauseTime;
        // Integer division truncates. A pause at 1,000,000 ms and a start at 1,125,400 ms give
        // 125,400 ms, which becomes 125 s.
        long differenceInSeconds = elapsedTimeDiff / 1000;
        sessionPropsMapLong.put("timeElapsedSinceLastSession", differenceInSeconds);
    }

    public static void setLeapIdProperty(String leapUID) {
        sessionPropsMapString.put("leapId", leapUID);
    }

    /**
     * Clears both in-memory maps and the stored JSON, so getCustomProperties afterwards reflects
     * the stored clear.
     */
    public static void clearCustomProperties() {
        Logger.logCoreDebug("clearing custom properties: i.e., customUsrStrProperties:" + customUsrStrProperties.toString());
        Logger.logCoreDebug("clearing custom properties: i.e., customUsrLongProperties:" + customUsrLongProperties.toString());
        customUsrStrProperties.clear();
        customUsrLongProperties.clear();
        LeapSharedPref.getInstance().clearCustomProperties();
    }

    /**
     * Same as updateTimeStats, but fetches the pref itself and does nothing without one.
     */
    public static void updateTimeElapsedStats(){
        LeapSharedPref pref = LeapCoreInternal.getSharedPref();
        if(pref == null){
            return;
        }
        updateTimeStats(pref);
    }

    /**
     * firstInstallDate and lastUpdateDate must already be set by initDeviceInfo, because
     * getElapsedSecondsSince reads date.getTime().
     */
    public static void updateTimeStats(LeapSharedPref leapSharedPref) {
        long timeElapsedSinceInstall = getElapsedSecondsSince(firstInstallDate);
        sessionPropsMapLong.put("timeElapsedSinceFirstInstall", timeElapsedSinceInstall);
        long timeElapsedSinceUpdate = getElapsedSecondsSince(lastUpdateDate);
        sessionPropsMapLong.put("timeElapsedSinceLastUpdate", timeElapsedSinceUpdate);
        final long now = getCurrentTimeMillis();
        // The first session ever is stamped with the current time and saved, so its
        // timeElapsedSinceFirstSession is 0.
        if (firstSessionTime == -1) {
            firstSessionTime = now;
            leapSharedPref.saveFirstSessionTimeStamp(now);
        }
        // For example, a first session stamped at 10,000 ms with now at 70,900 ms gives 60 s.
        long timeElapsedSinceFirstSession = (now - firstSessionTime) / 1000;
        sessionPropsMapLong.put("timeElapsedSinceFirstSession", timeElapsedSinceFirstSession);
        sessionPropsMapLong.put("totalTimeSpentOnApp", totalTimeSpentOnApp);
    }

    /**
     * The running total is updated in memory and in the session map before the pref check, so a
     * missing pref loses only the saved copy.
     */
    public static void addTimeSpentOnApp(long elapsedTime) {
        totalTimeSpentOnApp += elapsedTime;
        sessionPropsMapLong.put("totalTimeSpentOnApp", totalTimeSpentOnApp);
        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) {
            return;
        }
        leapSharedPref.saveTotalTimeSpentOnApp(totalTimeSpentOnApp);
    }

    /**
     * Truncates toward zero. A date 90,500 ms in the past gives 90.
     */
    public static long getElapsedSecondsSince(Date date) {
        return (getCurrentTimeMillis() - date.getTime()) / 1000;
    }

    /**
     * Passes the stored custom-properties JSON and both in-memory maps to JsonUtils.extractValues.
     * A JSONException from it is logged and reported, not thrown.
     */
    public static void persistCustomProperties() {
        JSONObject jsonObject = getCustomPropertiesJson();
        try {
            JsonUtils.extractValues(jsonObject, customUsrLongProperties, customUsrStrProperties);
        } catch (JSONException e) {
            Logger.logCoreError("Error in setCustomProperties " + e.getMessage(), e);
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in LeapCoreCache:setCustomProperties");
        }
    }

    /**
     * Clears the flagged mark set by setProjectActive on every project. Nothing happens when there
     * are no params.
     */
    public static void resetProjectActiveFlags() {
        if (projectParams == null || projectParams.isEmpty()) {
            return;
        }

        // Putting the same object back under its existing key leaves the map's keys unchanged;
        // only the flag differs.
        for (Iterator<Map.Entry<String, ProjectParam>> iterator = projectParams.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, ProjectParam> item = iterator.next();
            ProjectParam param = item.getValue();
            param.flagged = false;
            projectParams.put(item.getKey(), param);
        }
    }

    /**
     * The single clock used by every elapsed-time calculation in this class.
     */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void setLeapElementActionCallbacks(LeapElementActionCallbacks leapElementActionCallbacks) {
        elementActionCallbacks = leapElementActionCallbacks;
    }

    /**
     * The pause time is kept in memory even without a shared pref, so a later onSessionStart in
     * this process can still compute the gap.
     */
    public static void onSessionPaused() {
        final long now = getCurrentTimeMillis();
        lastSessionOnPauseTime = now;
        LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
        if (sharedPref == null) {
            return;
        }
        sharedPref.saveLastSessionOnPauseTime(lastSessionOnPauseTime);
    }

    /**
     * @param projId        : project deployment id
     * @param projKeySuffix : project aliased prefix
     * @return : the id of LeapContext.id which has project aliased id
     */
    public static int findProjectContextId(String projId, String projKeySuffix) {
        // projectParams must be non-null here. Keys are matched by substring, and the first key
        // whose tail parses as a number wins. -1 means no matching key.
        for (String projectKey : projectParams.keySet()) {
            if (!projectKey.contains(projKeySuffix))
                continue;

            ProjectParam param = projectParams.get(projectKey);
            // A key whose params are null is not skipped; only params with a different deployment
            // id cause a skip.
            if (param != null && !param.deploymentId.equals(projId))
                continue;
            try {
                // For key "discovery_42", split gives ["", "42"] and the result is 42. The suffix
                // is used as a regular expression, so it must contain no regex metacharacters. A
                // non-numeric tail moves on to the next key.
                return Integer.parseInt(projectKey.split(projKeySuffix)[1]);
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    /**
     * @param projId : project deployment id
     * @return : the id of LeapContext.id which has project aliased id with "assist_" prefix
     */
    public static int getAssistId(String projId) {
        return findProjectContextId(projId, "assist_") ;
    }

    /**
     * @param projId : project deployment id
     * @return : the id of LeapContext.id which has project aliased id with "discovery_" prefix
     */
    public static int getDiscoveryId(String projId) {
        return findProjectContextId(projId, "discovery_");
    }
    /**
     * @param projId : project deployment id
     * @return : the id of LeapContext.id which has project aliased id with "flow_" prefix
     */
    public static int getFlowId(String projId) {
        return findProjectContextId(projId, "flow_");
    }

    /**
     * Sets priority to 0 for given projectId and moves its discovery or assist to the front
     * @param projId : project deployment id
     */
    public static void prioritizeProject(String projId) {
        // The project's params get priority 0 even when no context is found. A discovery id is
        // checked first, and when one exists the method returns without looking at assists.
        ProjectParam param = getProjectParam(projId);
        if (param != null) {
            param.setPriority(0);
        }
        int discoveryId = getDiscoveryId(projId);
        if (discoveryId != -1) {
            LeapFlowDiscovery discovery = (LeapFlowDiscovery) findContextById(discoveryId, leapFlowDiscoveries);
            if (discovery != null) {
                leapFlowDiscoveries.remove(discovery);
                discovery.setPriority(0);
                // Re-inserting at index 0 makes the context first in list order. For example,
                // discoveries [5, 7, 9] with the project's discovery 9 become [9, 5, 7].
                leapFlowDiscoveries.add(0, discovery);
            }
            return;
        }
        int assistId = getAssistId(projId);
        if (assistId != -1) {
            ContextTracker assist = (ContextTracker) findContextById(assistId, assistList);
            if (assist != null) {
                assistList.remove(assist);
                assist.setPriority(0);
                assistList.add(0, assist);
            }
        }
    }

    /**
     * @param contextID : LeapContext id we are looking for
     * @param contexts  : List of all elements be searched
     * @return : the LeapContext which has given id
     */
    public static LeapContext findContextById(int contextID, List<? extends LeapContext> contexts) {
        // Linear search that returns the first context with the id, or null. contexts must not be
        // null.
        for (LeapContext context : contexts) {
            if(context.id == contextID){
                return context;
            }
        }
        return null;
    }

    /**
     * Enables the given embedded project and disables all other embedded projects.
     * @param projId : project deployment id
     */
    public static void enableOnlyProject(String projId) {
        setEnabledForProjects(projId, false);
    }

    /**
     * Updates the enabled state of all embedded projects: only the project with the given id stays
     * enabled, or all of them are disabled when disable is true.
     * @param projId : project deployment id
     * @param disable : Whether to disable all
     */
    public static void setEnabledForProjects(String projId, boolean disable) {
        // Projects that are not embedded are never changed. For example, with embedded projects A
        // and B and non-embedded C, calling with A and false enables A and disables B, and C keeps
        // its state.
        if (projectParams == null || projectParams.isEmpty()) {
            return;
        }
        for (String key : projectParams.keySet()) {
            ProjectParam prj = projectParams.get(key);
            if (prj == null) continue;
            Boolean isEmbedProject = areProjectsEmbedded.get(prj.deploymentId);
            if (isEmbedProject == null || !isEmbedProject) continue;
            // Because of short-circuiting, projId is not dereferenced when disable is true, so a
            // null projId is accepted in that case.
            prj.setEnabled(!disable && projId.equals(prj.deploymentId));
        }
    }

    /**
     * When the id is not known as embedded, every embedded project is disabled. An embedded id
     * changes nothing.
     */
    public static void disableIfNotEmbedded(String projId) {
        Boolean isEmbed = areProjectsEmbedded.get(projId);
        if(isEmbed == null || !isEmbed) {
            setEnabledForProjects(null, true);
        }
    }

    public static void markProjectEmbedded(String projId) {
        areProjectsEmbedded.put(projId, true);
    }

    public static boolean isProjectEmbedded(String projId) {
        Boolean isEmbedded = areProjectsEmbedded.get(projId);
        return isEmbedded != null && isEmbedded;
    }

    /**
     * Only records the id. No method here reads or clears the set.
     */
    public static void addPendingEmbeddedProject(String projId) {
        pendingEmbeddedProjectIds.add(projId);
    }

    /**
     * Goes through deploymentIdToProjectKey, so the result depends on refreshProjectCompletionMap
     * having mapped the id.
     */
    public static ProjectParam getProjectParam(String projId) {
        String projKey = deploymentIdToProjectKey.get(projId);
        return projectParams.get(projKey);
    }


    public static LeapFlowDiscovery getDiscoveryById(int id) {
        if (leapFlowDiscoveries == null) {
            return null;
        }
        for (LeapFlowDiscovery discovery : leapFlowDiscoveries) {
            if (discovery.id == id) {
                return discovery;
            }
        }
        return null;
    }


    /**
     * When the disabled set is unloaded or empty, storage is left untouched as well.
     */
    public static void removeFromDisabledProjects(String deploymentId) {
        if (disabledProjectIds == null || disabledProjectIds.isEmpty()) {
            return;
        }
        disabledProjectIds.remove(deploymentId);
        instance.storage.removeDisabledProject(deploymentId);
    }

    public static void markProjectForEnabling(String projId) {
        projectsToEnable.add(projId);
    }

    /**
     * Only enables projects and never disables one. The queue is not emptied here, so the same ids
     * are enabled again on every call.
     */
    public static void enableMarkedProjects() {
        if (projectsToEnable.isEmpty()) return;
        if (projectParams == null || projectParams.isEmpty()) {
            return;
        }
        for (String key : projectParams.keySet()) {
            ProjectParam prj = projectParams.get(key);
            if (prj == null) continue;
            if (projectsToEnable.contains(prj.deploymentId)) prj.setEnabled(true);
        }
    }

    /**
     * An embedded project becomes the only enabled embedded project. Otherwise only the queued
     * projects are enabled.
     */
    public static void setProjectEmbedState(boolean isEmbedded, String projId) {
        if (isEmbedded) enableOnlyProject(projId);
        else enableMarkedProjects();
    }

    /**
     * A null param does nothing; otherwise this delegates to disableProjects with a single id.
     */
    public static void disableProject(ProjectParam projParam) {
        if (projParam != null) {
            List<String> projectIds = new ArrayList<>();
            projectIds.add(projParam.deploymentId);
            disableProjects(projectIds);
            Logger.logLeapContextDebug("Disabled : " + projParam);
        }
    }

    /**
     * @param deploymentIds : for all projects if enabled set false.
     */
    public static void disableProjects(List<String> deploymentIds) {
        // Every key whose params carry a listed deployment id is disabled, so several keys sharing
        // one id are all affected.
        if (projectParams == null || projectParams.isEmpty()) {
            return;
        }

        for (String projId : deploymentIds) {
            for (String key : projectParams.keySet()) {
                ProjectParam prj = projectParams.get(key);
                if (prj == null)
                    continue;
                if (projId.equals(prj.deploymentId)) prj.setEnabled(false);
            }
        }
    }

    /**
     * A null or empty base leaves self-hosting off. For a base "b/", baseUrl becomes "b/" and
     * selfHostingBaseUrl becomes "b/vendor", so the base is expected to end with '/'.
     */
    public static void setSelfHostingBaseUrl(String s3BaseForCustomer) {
        if (s3BaseForCustomer == null || s3BaseForCustomer.isEmpty()) {
            return;
        }
        isSelfHosted = true;
        baseUrl = s3BaseForCustomer;
        selfHostingBaseUrl = s3BaseForCustomer + "vendor";
    }

    public static void setProjectIds(List<String> projectIds) {
        offlineProjectIds = projectIds;
    }

    /**
     * Synchronized so that only one instance is created. initData runs only on that first
     * creation; later calls with another store are ignored.
     */
    public static synchronized void initialize(DiscoveryStateStore store) {
        if (instance == null) {
            instance = new LeapCoreCache(store);
            initData();
        }
    }

    public LeapCoreCache(DiscoveryStateStore storage) {
        this.storage = storage;
    }

    /**
     * sessionId is generated only once per process and survives repeated calls. Any exception is
     * reported and leaves the remaining steps undone.
     */
    public static void initData() {
        try {
            isLeapEnabled = true;
            if (sessionId == null) {
                sessionId = StringUtils.getRandomUUIDWithoutDash();
            }
            // Runs after the instance exists, because the language and flag loading inside it
            // reads instance.storage.
            initSharedPrefData();
            isPreviewModeON = false;
            Application app = LeapCoreInternal.getApp();
            boolean isDebuggable = app != null && AppUtils.isDebuggable(app);
            isConsoleLoggingEnabled = isDebuggable;
            // In dev mode a stored, non-empty base URL replaces apiBaseUrl for the rest of the
            // process.
            if (isDevModeEnabled()) {
                String baseUrl = LeapSharedPref.getInstance().getDevModeBaseUrl();
                if (baseUrl != null && !baseUrl.isEmpty()) {
                    apiBaseUrl = baseUrl;
                }
            }
            LogManager.startSession(sessionId);
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in LeapCoreCache:initData");
        }
    }

    public static LeapElementActionCallbacks getLeapElementActionCallbacks() {
        return elementActionCallbacks;
    }

    /**
     * For example, a stored reset value of -1 reads as 0, so the first increment stores 1 in
     * memory and in storage.
     */
    public static void incrementPerAppFrequency(int contextID) {
        int perAppCurr = getPerAppFrequency(contextID) + 1;
        Logger.logContextManagerDebug("Incrementing FlowTerminationFrequency perApp for Discovery " + contextID + " to: " + perAppCurr);
        setPerAppFrequency(contextID, perAppCurr);
        instance.storage.setPerAppFrequency(contextID, perAppCurr);
    }

    public static void setPerAppFrequency(int contextID, Integer perAppCurr) {
        perAppFrequencyMap.put(contextID, perAppCurr);
    }

    /**
     * SparseIntArray.get returns 0 for an absent id, and a negative value such as the -1 reset
     * marker is clamped to 0. So all three getters return counts of 0 or more.
     */
    public static int getNSessionFrequency(int contextID) {
        int nsession = sessionFrequencyMap.get(contextID);
        return nsession < 0 ? 0 : nsession;
    }

    public static int getNDismissFrequency(int contextID) {
        int nDismiss = dismissFrequencyMap.get(contextID);
        return nDismiss < 0 ? 0 : nDismiss;
    }

    public static int getPerAppFrequency(int contextID) {
        int perAppCurr = perAppFrequencyMap.get(contextID);
        return perAppCurr < 0 ? 0 : perAppCurr;
    }

    /**
     * The check is inclusive. A count of 3 against a frequency of 3 counts as reached.
     */
    public static boolean isNSessionFrequencyReached(int contextID, int frequency) {
        return getNSessionFrequency(contextID) >= frequency;
    }

    public static boolean isNDismissFrequencyReached(int contextID, int frequency) {
        return getNDismissFrequency(contextID) >= frequency;
    }

    public static boolean isPerAppFrequencyReached(int contextID, int perApp) {
        return getPerAppFrequency(contextID) >= perApp;
    }

    /**
     * The in-memory entry is removed and storage receives -1, which the getters read back as 0.
     */
    public static void resetNSessionFrequency(int discoveryID) {
        sessionFrequencyMap.delete(discoveryID);
        instance.storage.setSessionFrequency(discoveryID, -1);
    }

    public static void resetNDismissFrequency(int discoveryID) {
        dismissFrequencyMap.delete(discoveryID);
        instance.storage.setDismissedByUser(discoveryID, -1);
    }

    public static void resetPerAppFrequency(int discoveryID) {
        perAppFrequencyMap.delete(discoveryID);
        instance.storage.setPerAppFrequency(discoveryID, -1);
    }

    public static void incrementNSessionFrequency(int contextID) {
        int nsession = getNSessionFrequency(contextID) + 1;
        Logger.logContextManagerDebug("Incrementing FlowTerminationFrequency nSession for Discovery: "
                + contextID + " to: " + nsession);
        sessionFrequencyMap.put(contextID, nsession);
        instance.storage.setSessionFrequency(contextID, nsession);
    }

    public static void incrementNDismissFrequency(int contextID) {
        int nDismiss = getNDismissFrequency(contextID) + 1;
        Logger.logContextManagerDebug("Incrementing FlowTerminationFrequency nDismissByUser for Discovery " + contextID + " to: " + nDismiss);
        dismissFrequencyMap.put(contextID, nDismiss);
        instance.storage.setDismissedByUser(contextID, nDismiss);
    }

    /**
     * A unique id is generated once and saved, so later calls reuse the stored id. Without a
     * shared pref nothing is loaded and the fields keep their current values.
     */
    public static void initSharedPrefData() {
        try {
            LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
            if (sharedPref == null) {
                return;
            }
            leapUniqueId = sharedPref.getLeapUID();
            if(leapUniqueId == null){
                leapUniqueId = AppUtils.generateLeapUid();
                sharedPref.saveLeapUniqueID(leapUniqueId);
            }
            clientLocale = sharedPref.getClientAppLocale();
            initLanguageData();
            initFlowCompletedMap();
            initDismissedMap();
            lastSessionOnPauseTime = sharedPref.getLastSessionOnPauseTime();
            sessionCount = sharedPref.getSessionCount();
            deviceLanguage = sharedPref.getDeviceLanguage();
            firstSessionTime = sharedPref.getFirstSessionTime();
            totalTimeSpentOnApp = sharedPref.getTotalTimeSpentOnApp();
            deviceLanguageCode = sharedPref.getDeviceLanguageCode();
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in LeapCoreCache:initSharedPrefData");
        }
    }

    /**
     * Re-reads the storage-backed state. Disabled projects are reloaded only when
     * disabledProjectIds is null, as it is after a reset.
     */
    public static void reloadAllData() {
        initLanguageData();
        initFlowCompletedMap();
        initDismissedMap();
        initDisabledProjects();
        initFrequencyMapping();
        initLanguageSettings();
        refreshProjectCompletionMap();
    }

    public static void initLanguageData() {
        // Both language values come from instance.storage, not from the shared pref.
        isLanguageNotSelected = instance.storage.isLanguageSelectionNeeded();
        selectedLanguage = instance.storage.getLanguage();
    }

    public static void initFlowCompletedMap() {
        completedFlows = instance.storage.getCompletedFlows();
    }

    public static void initDismissedMap() {
        dismissedDiscoveries = instance.storage.getDismissedByUserDiscoveries();
    }

    /**
     * Each call reads storage afresh; the result is not cached in mutedDiscoveries.
     */
    public static SparseBooleanArray getMutedMap() {
        return instance.storage.getMutedProjects();
    }

    public static SparseBooleanArray getFlowDiscoveredMap() {
        return instance.storage.getDiscoveredFlows();
    }

    /**
     * Linear search that returns the first flow with the id, or null. An exception during the
     * search is reported and null is returned.
     */
    public static Flow getFlowById(int flowId) {
        try {
            if (leapFlows == null) {
                return null;
            }
            for (Flow flow : leapFlows) {
                if (flowId == flow.flowId) {
                    return flow;
                }
            }
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in LeapCoreCache:getFlow(int flowId)");
        }
        return null;
    }

    public static Flow getFlowByProjectId(String projectId) {
        try {

            if (leapFlows == null) {
                return null;
            }
            // The deployment id is turned into the number after "flow_" in a project key before
            // the flows are searched.
            int flowId = getFlowId(projectId);
            if (flowId == -1) {
                return null;
            }
            for (Flow flow : leapFlows) {
                if (flowId == flow.flowId) {
                    return flow;
                }
            }
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in LeapCoreCache:getFlow(String projectId)");
        }
        return null;
    }

    /**
     * A view counts as not visible when its source is unknown or disabled, even if a view object
     * is attached.
     */
    public static boolean isViewNotVisible(String identifierId) {
        AnchorViewSource source = viewIdentifierMap.get(identifierId);
        if (source == null) {
            return true;
        }
        return !source.getEnabled();
    }

    /**
     * Stricter than isViewNotVisible: an enabled source with no attached view also counts as
     * unavailable.
     */
    public static boolean isViewNotAvailable(String identifierId) {
        AnchorViewSource source = viewIdentifierMap.get(identifierId);
        if (source == null) {
            return true;
        }
        return !source.getEnabled() || source.getView() == null;
    }

    public static View getViewByIdentifier(String identifierId) {
        AnchorViewSource source = viewIdentifierMap.get(identifierId);
        if (source == null || !source.getEnabled()) {
            return null;
        }
        return source.getView();
    }

    /**
     * Null resources are skipped, and a later resource with the same URL overwrites the earlier
     * path.
     */
    public static void putAuiContents(Set<ResourceRef> resources) {
        if (resources == null || resources.isEmpty())
            return;
        for (ResourceRef resource : resources) {
            if (resource == null)
                continue;
            resourceMappedUrls.put(resource.url, resource.localPath);
        }
    }

    /**
     * Builds a fresh map and leaves the cache untouched. A null set gives an empty map.
     */
    public static Map<String, String> buildAuiContentMap(Set<ResourceRef> resources) {
        Map<String, String> aliasOrURLtoFile = new HashMap<>();

        if (resources == null)
            return aliasOrURLtoFile;

        for (ResourceRef resource : resources) {
            aliasOrURLtoFile.put(resource.url, resource.localPath);
        }

        return aliasOrURLtoFile;
    }

    /**
     * Handles the first config after a reset. Collections are replaced rather than merged, and
     * later configs go through addConfig. The steps run in order: disabled projects load before
     * content URLs are ranked, because isProjectDisabled reads them. Language settings load before
     * ranking, because audio selection reads selectedLanguage. Contents are registered before
     * mapContentUrls consumes them.
     */
    public static void extractConfig(ProjectConfig projectConfig) {
        if (projectConfig == null) return;

        try {
            // Assigned as given, possibly null. addConfig later appends into this same list.
            assistList = projectConfig.assists;

            // A null set of identifiers keeps the current map, which resetConfigProps has emptied.
            if (projectConfig.nativeIdentifiers != null) {
                identifierMap = projectConfig.nativeIdentifiers;
            }
            updateActivityIdentifierMap(projectConfig.nativeIdentifiers);

            if (projectConfig.webIdentifiers != null) {
                webIdentifierMap = projectConfig.webIdentifiers;
            }

            if (projectConfig.discoveries != null) {
                leapFlowDiscoveries = projectConfig.discoveries;
            }

            initDisabledProjects();

            if (leapLanguages == null) {
                leapLanguages = new LinkedHashSet<>();
            }

            leapLanguages.addAll(projectConfig.languages);


            webViewIdList = projectConfig.webViews;
            leapFlows = projectConfig.flows;

            if (projectConfig.soundsByLocale != null) {
                soundsMap = projectConfig.soundsByLocale;
            }

            if (projectConfig.iconSettings != null) {
                iconSettingMap.putAll(projectConfig.iconSettings);
            }

            // The default is used only when no params config has been set; resetConfigProps clears
            // it back to null.
            if (paramsConfig == null) {
                paramsConfig = ParamsConfig.getDefault();
            }
            initFrequencyMapping();
            initLanguageSettings();
            if (projectConfig.contents != null) {
                putAuiContents(projectConfig.contents);
            }

            discoveryWiseResourceMappedUrls = mapContentUrls(resourceMappedUrls, projectConfig.baseUrl, assistList, leapFlowDiscoveries);
            // Must come before refreshProjectCompletionMap, which builds deploymentIdToProjectKey
            // from these params.
            projectParams = projectConfig.projectParams;
            defaultAccessibilityText = projectConfig.defaultAccessibilityText;
            refreshProjectCompletionMap();
            prepareContentData(leapFlowDiscoveries, assistList, leapFlows, iconSettingMap, soundsMap);
            // Set before the connected-project steps, so an exception after this point still sends
            // later configs to addConfig.
            isConfigExtracted = true;
            connectedProjects = projectConfig.connectedProjects;
            // Runs after refreshProjectCompletionMap because it resolves connected deployment ids
            // through deploymentIdToProjectKey.
            disableConfiguredProjects();
            collectAssistProjectIds();
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in LeapCoreCache:extractConfig()");
        }
    }

    /**
     * Returns URLs in fetch order. Contexts are sorted by LeapContext's natural ordering, and the
     * LinkedHashSet keeps each URL at its first insertion, so a URL shared by two contexts takes
     * the earlier context's rank.
     */
    public static Set<String> getContentUrlsByPriority(String baseUrl, List<ContextTracker> assists, List<LeapFlowDiscovery> flowDiscoveryList) {
        List<LeapContext> contexts = new ArrayList<>();
        Set<String> urls = null;
        try {
            if (assists != null)
                contexts.addAll(assists);
            if (flowDiscoveryList != null)
                contexts.addAll(flowDiscoveryList);
            Collections.sort(contexts);
            urls = new LinkedHashSet<>();
            for (LeapContext context : contexts) {
                // A ContextTracker contributes its instruction content. Only LeapFlowDiscovery
                // contexts go on to the checks below.
                if (context instanceof ContextTracker) {
                    ContextTracker contextTracker = (ContextTracker) context;
                    addInstructionContentUrls(baseUrl, urls, contextTracker.instruction);
                }

                if (!(context instanceof LeapFlowDiscovery)) {
                    continue;
                }
                LeapFlowDiscovery discovery = (LeapFlowDiscovery) context;

                // A discovery of a disabled project adds nothing, so its content is not ranked for
                // download.
                if (isProjectDisabled(discovery.projectParam.deploymentId)) {
                    continue;
                }

                // An auto-start discovery ranks its icon page, its language page when
                // multilingual, and then the opening content of its flow. Its own instruction is
                // not used.
                if (discovery.autoStart) {
                    //autostart flow
                    IconSetting iconSetting = iconSettingMap.get(String.valueOf(discovery.id));
                    if (iconSetting != null && iconSetting.htmlUrl != null) {
                        String htmlUrl = AppUtils.resolveUrl(iconSetting.baseUrl, iconSetting.htmlUrl);
                        urls.add(htmlUrl);
                    }
                    if (discovery.isMultiLingual() && discovery.languageOption != null && discovery.languageOption.htmlUrl != null) {
                        String htmlUrl = AppUtils.resolveUrl(discovery.languageOption.baseUrl, discovery.languageOption.htmlUrl);
                        urls.add(htmlUrl);
                    }
                    addFlowContentUrls(baseUrl, urls, LeapCoreCache.getFlowById((discovery.flowId)));
                } else {
                    // A single-language discovery adds its audio whenever a language is known,
                    // even before selection is marked. The set drops the duplicate when
                    // addInstructionContentUrls adds the same audio.
                    if (!discovery.isMultiLingual() && selectedLanguage != null) {
                        //if there is only one language, fetch the audio
                        SoundInfo soundInfo = discovery.instruction.soundInfoMap.get(selectedLanguage);
                        if (soundInfo != null) {
                            urls.add(soundInfo.fullUrl);
                        }
                    }
                    addInstructionContentUrls(baseUrl, urls, discovery.instruction);
                }
            }
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in LeapCoreCache:getAssistAndDiscoveryContentsByPriority()");
        }
        return urls;
    }
    
    /**
     * Adds the content of the first stage of the first web page and then of the first native page,
     * and descends into that stage's subFlow. The descent ends at a null subFlow.
     */
    public static void addFlowContentUrls(String baseUrl, Set<String> urls, Flow flow) {

        // Only the first stage of the first web page and of the first native page are used. For
        // example, if flow A's first web stage has sub-flow B, then B's first-stage content
        // follows A's.
        if (flow == null) {
            return;
        }

        if (flow.webPages != null && !flow.webPages.isEmpty()) {
            PageConfig pageConfig = flow.webPages.get(0);
            if (pageConfig.stages != null && !pageConfig.stages.isEmpty()) {
                addInstructionContentUrls(baseUrl, urls, pageConfig.stages.get(0).instruction);
                addFlowContentUrls(baseUrl, urls, pageConfig.stages.get(0).subFlow);
            }
        }
        if (flow.nativePages != null && !flow.nativePages.isEmpty()) {
            PageConfig pageConfig = flow.nativePages.get(0);
            if (pageConfig.stages != null && !pageConfig.stages.isEmpty()) {
                addInstructionContentUrls(baseUrl, urls, pageConfig.stages.get(0).instruction);
                addFlowContentUrls(baseUrl, urls, pageConfig.stages.get(0).subFlow);
            }
        }
    }

    /**
     * URLs are moved out of contentFileUrlMap in rank order. For example, {a→p1, b→p2, c→p3}
     * ranked [b, a] gives {b→p2, a→p1}, and only {c→p3} is left in the source map.
     */
    public static Map<String, String> mapContentUrls(Map<String, String> contentFileUrlMap, String baseUrl,
            List<ContextTracker> assists, List<LeapFlowDiscovery> flowDiscoveryList) {
        Map<String, String> urlPathMap = new LinkedHashMap<>();
        for (String urlCached : getContentUrlsByPriority(baseUrl, assists, flowDiscoveryList)) {
            String path = contentFileUrlMap.get(urlCached);
            if (path != null) urlPathMap.put(urlCached, path);
            // Removed even when no path was found; that removal is then a no-op.
            contentFileUrlMap.remove(urlCached);
        }
        return urlPathMap;
    }

    public static void addInstructionContentUrls(String baseUrl, Set<String> urls, Instruction instruction) {
        if (instruction == null) {
            return;
        }
        //fetch audio according to selected language
        if (!isLanguageNotSelected && selectedLanguage != null) {
            SoundInfo soundInfo = instruction.soundInfoMap.get(selectedLanguage);
            if (soundInfo != null) {
                urls.add(soundInfo.fullUrl);
            }
        }

        if (instruction.assistInfo == null)
            return;
        // Relative content paths are resolved against the config's base URL before ranking.
        if (instruction.assistInfo.contentUrls != null) {
            for (String contentUrl : instruction.assistInfo.contentUrls) {
                String url = AppUtils.resolveUrl(baseUrl, contentUrl);
                urls.add(url);
            }
        }
        if (instruction.assistInfo.htmlUrl != null) {
            String htmlUrl = AppUtils.resolveUrl(baseUrl, instruction.assistInfo.htmlUrl);
            urls.add(htmlUrl);
        }
    }

    /**
     * Collects the ids of every connected project. Ids are never removed here; only
     * resetConfigProps clears the set.
     */
    public static void collectAssistProjectIds() {
        if (connectedProjects == null || connectedProjects.isEmpty()) {
            return;
        }
        for (ConfigReference connectedProject : connectedProjects) {
            assistProjectIds.add(connectedProject.projectId);
        }
    }
    /**
     * Connected-project ids are deployment ids. They are first turned into project keys, and
     * ids with no key or no params are skipped.
     */
    public static void disableConfiguredProjects() {
        // Runs on every extract and merge, so connected projects are disabled again after each
        // config.
        if (connectedProjects == null || connectedProjects.isEmpty()) {
            return;
        }
        for (ConfigReference connectedProject : connectedProjects) {
            String projectKey = deploymentIdToProjectKey.get(connectedProject.projectId);
            if (StringUtils.isNullOrEmpty(projectKey)) continue;
            ProjectParam params = projectParams.get(projectKey);
            if (params == null) continue;
            params.setEnabled(false);
        }
    }

    /**
     * Returns the first connected project with the id, or null.
     */
    public static ConfigReference getConnectedProject(String id) {
        if (connectedProjects == null || connectedProjects.isEmpty()) {
            return null;
        }
        for (ConfigReference connectedProject : connectedProjects) {
            if (connectedProject.projectId.equals(id)) {
                return connectedProject;
            }
        }
        return null;
    }



    /**
     * The completion map is replaced by the stored copy. Projects missing from it are added as
     * false, and the id-to-key map is rebuilt. For example, stored {X: true} with params for X and
     * Y gives {X: true, Y: false}.
     */
    public static void refreshProjectCompletionMap() {
        projectCompletedMap = instance.storage.getCompletedProjects();
        if (projectParams == null) {
            return;
        }
        for (Map.Entry<String, ProjectParam> projKeyItem : projectParams.entrySet()) {
            ProjectParam value = projKeyItem.getValue();
            if (!projectCompletedMap.containsKey(value.deploymentId)) {
                projectCompletedMap.put(value.deploymentId, false);
            }
            deploymentIdToProjectKey.put(value.deploymentId, projKeyItem.getKey());
        }
    }


    /**
     * Merges a later config into the cache. The first call after a reset, when isConfigExtracted
     * is false, is delegated to extractConfig. Later calls append lists without removing
     * duplicates, and maps overwrite entries that share a key.
     */
    public static void addConfig(ProjectConfig projectConfig) {
        // A null config is ignored.
        if (projectConfig == null) return;

        try {
            // The first config after a reset is routed to extractConfig so that collections start
            // from that config.
            if (!isConfigExtracted) {
                extractConfig(projectConfig);
                return;
            }

            // Appends into the list extractConfig stored, so that list must exist.
            assistList.addAll(projectConfig.assists);

            if (projectConfig.nativeIdentifiers != null) {
                identifierMap.putAll(projectConfig.nativeIdentifiers);
            }
            updateActivityIdentifierMap(projectConfig.nativeIdentifiers);

            if (projectConfig.webIdentifiers != null) {
                webIdentifierMap.putAll(projectConfig.webIdentifiers);
            }


            if (projectConfig.discoveries != null) {
                leapFlowDiscoveries.addAll(projectConfig.discoveries);
            }
            // Runs right after the new discoveries are appended, so their stored counters are
            // loaded too.
            initFrequencyMapping();

            if (projectConfig.languages != null) {
                leapLanguages.addAll(projectConfig.languages);
            }

            webViewIdList.addAll(projectConfig.webViews);

            if (projectConfig.soundsByLocale != null) {
                soundsMap.putAll(projectConfig.soundsByLocale);
            }

            leapFlows.addAll(projectConfig.flows);

            if (projectConfig.iconSettings != null) {
                iconSettingMap.putAll(projectConfig.iconSettings);
            }

            if (projectConfig.contents != null) {
                putAuiContents(projectConfig.contents);
            }

            discoveryWiseResourceMappedUrls = mapContentUrls(resourceMappedUrls, projectConfig.baseUrl, assistList, leapFlowDiscoveries);
            // Merged before refreshProjectCompletionMap, so the new projects get completion
            // entries and id-to-key mappings.
            projectParams.putAll(projectConfig.projectParams);
            refreshProjectCompletionMap();
            prepareContentData(leapFlowDiscoveries, assistList, leapFlows, iconSettingMap, soundsMap);
            connectedProjects.addAll(projectConfig.connectedProjects);
            disableConfiguredProjects();
            collectAssistProjectIds();
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in LeapCoreCache:addConfig()");
        }
    }

    /**
     * Passes the cached collections to DownloadStatusTracker in the order discoveries, then
     * assists, then flows.
     */
    public static void prepareContentData(List<LeapFlowDiscovery> leapFlowDiscoveries, List<ContextTracker> assistList, List<Flow> flowList, Map<String, IconSetting> iconSettingMap, Map<String, List<SoundInfo>> soundsMap) {
        DownloadStatusTracker.updateDiscoveryStatus(leapFlowDiscoveries, iconSettingMap, soundsMap);
        DownloadStatusTracker.updateAssistStatus(assistList, soundsMap);
        DownloadStatusTracker.updateFlowStatuses(flowList, soundsMap);
    }

    public static ProjectParam getProjectParamById(int id, String categoryId) {
        if (projectParams == null || projectParams.isEmpty()) {
            return null;
        }
        // The key is built with ProjectConfig.prefixed, so lookups by number and category match
        // how the config keyed its params.
        String key = buildProjectKey(id, categoryId);
        return projectParams.get(key);
    }

    public static String buildProjectKey(int id, String categoryId) {
        return ProjectConfig.prefixed(String.valueOf(id), categoryId);
    }

    /**
     * Unknown projects are ignored. The flagged value is later cleared for every project by
     * resetProjectActiveFlags.
     */
    public static void setProjectActive(int id, String categoryId, boolean isActive) {
        ProjectParam param = getProjectParamById(id, categoryId);
        if (param == null) {
            return;
        }
        param.flagged = isActive;
        String projectKey = buildProjectKey(id, categoryId);
        projectParams.put(projectKey, param);
    }

    /**
     * Storage is read only while disabledProjectIds is null, as it is again after a reset.
     */
    public static void initDisabledProjects() {
        // A loaded set, even an empty one, is not reloaded. Only a null set, as after a reset,
        // reads storage.
        if (disabledProjectIds == null) {
            disabledProjectIds = new HashSet<>();
            // The set created on the previous line is replaced at once by the stored set.
            disabledProjectIds = instance.storage.getDisabledProjects();
        }
    }

    public static void initFrequencyMapping() {
        try {
            if (leapFlowDiscoveries == null) {
                return;
            }

            for (LeapFlowDiscovery discovery : leapFlowDiscoveries) {
                // A limit of -1 skips loading that counter, so its getter keeps returning the
                // in-memory value, or 0 when absent.
                if (discovery.flowTerminationFrequency != null && discovery.flowTerminationFrequency.perApp != -1) {
                    int perAppCurr = instance.storage.getPerAppFrequency(discovery.id);
                    perAppFrequencyMap.put(discovery.id, perAppCurr);
                }
                if (discovery.flowTerminationFrequency != null && discovery.flowTerminationFrequency.sessionCount != -1) {
                    int nSession = instance.storage.getSessionFrequency(discovery.id);
                    sessionFrequencyMap.put(discovery.id, nSession);
                }

                if (discovery.flowTerminationFrequency != null && discovery.flowTerminationFrequency.dismissedByUserCount != -1) {
                    int nDismiss = instance.storage.getDismissedByUser(discovery.id);
                    dismissFrequencyMap.put(discovery.id, nDismiss);
                }
            }
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in LeapCoreCache:initFrequencyMapping()");
        }
    }


    /**
     * Falls back to "ang" when there is no params config. viewAlphaIgnoreLimit keeps its previous value
     * in that case. A stored language overrides selectedLanguage only when one exists.
     */
    public static void initLanguageSettings() {
        languageSetting = "ang";
        if (paramsConfig != null) {
            languageSetting = paramsConfig.defaultAppLocale;
            viewAlphaIgnoreLimit = paramsConfig.viewAlphaIgnoreLimit;
        }
        // Runs after languageSetting is chosen. A stored language replaces selectedLanguage, and a
        // missing one keeps the current value.
        String selectionSetting = instance.storage.getLanguage();
        if (selectionSetting != null) {
            selectedLanguage = selectionSetting;
        }
        // languageCode follows the chosen default locale, not the selected language.
        languageCode = languageSetting;
    }


    /**
     * Returns false for null or for the WebView already held. Otherwise it swaps the weak
     * reference and returns true before the posted scale read and interface setup have run.
     */
    public static boolean setWebView(final WebView webView) {
        if (webView == null) {
            return false;
        }
        if (webViewRef != null && webView.equals(webViewRef.get())) {
            return false;
        }

        if (webViewRef != null) {
            webViewRef.clear();
        }
        webViewRef = new WeakReference<>(webView);
        // The app executors' main-thread executor is used as a Handler, so webViewScale and the
        // interface are set on the main thread.
        Handler mainThreadHandler = (Handler) LeapCoreInternal.getAppExecutors().mainThread();
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                webViewScale = webView.getScale();
                setupWebView(webView);
            }
        });
        return true;
    }

    public static void setupWebView(WebView webView) {
        injectJsInterface(webView);
    }

    public static WebView getWebView() {
        if (webViewRef == null)
            return null;
        return webViewRef.get();
    }

    /**
     * versionName starts as the SDK version and is replaced by the host app's version when package
     * info is available.
     */
    public static void initDeviceInfo(Context appContext) {
        deviceInfo = new DeviceInfo();
        deviceInfo.osVersion = String.valueOf(Build.VERSION.SDK_INT);
        deviceInfo.device = Build.DEVICE;
        deviceInfo.manufacturer = Build.MANUFACTURER;
        deviceInfo.product = Build.PRODUCT;
        deviceInfo.model = Build.MODEL;
        deviceInfo.versionName = "1.11.21";
        PackageInfo clientAppPackageInfo = AppUtils.getPackageInfo(appContext);

        // Without package info, the install and update dates stay unset, and updateTimeStats needs
        // them.
        if (clientAppPackageInfo == null)
            return;


        firstInstallDate = new Date(clientAppPackageInfo.firstInstallTime);
        sessionPropsMapString.put("firstInstallTimeStamp", AppUtils.formatUtcDate(firstInstallDate));
        lastUpdateDate = new Date(clientAppPackageInfo.lastUpdateTime);
        sessionPropsMapString.put("lastUpdateTimeStamp", AppUtils.formatUtcDate(lastUpdateDate));
        deviceInfo.versionCode = String.valueOf(AppUtils.getVersionCode(clientAppPackageInfo));
        deviceInfo.versionName = clientAppPackageInfo.versionName;
    }

    /**
     * Registers the shared AnchorTouchBridge under the name "LEAP_JS_EVENTINTERFACE" for scripts
     * in the page, and keeps it in jsEventInterface.
     */
    @SuppressLint({"AddJavascriptInterface"})
    public static void injectJsInterface(WebView webView) {
        AnchorTouchBridge jsInterface = AnchorTouchBridge.getInstance();
        webView.addJavascriptInterface(jsInterface, "LEAP_JS_EVENTINTERFACE");
        LeapCoreCache.jsEventInterface = jsInterface;
    }

    /**
     * Reads only the in-memory array, which is not filled from storage in this class.
     */
    public static boolean isDiscoveryMuted(int discoveryId) {
        return mutedDiscoveries.get(discoveryId);
    }

    /**
     * Groups rules by activity. For example, rule "btn" with activity "MainActivity" and regex
     * activity "Main.*" puts one inner map holding btn under both keys, so later additions through
     * either key show in both.
     */
    public static void updateActivityIdentifierMap(Map<String, RelativeViewRule> identifierMap) {

        if (identifierMap == null || identifierMap.isEmpty()) {
            return;
        }
        try {
            for (Map.Entry<String, RelativeViewRule> entry : identifierMap.entrySet()) {
                String identifierId = entry.getKey();
                RelativeViewRule identifier = entry.getValue();
                if (identifier == null) continue;

                String activityName = identifier.activityName;
                if (StringUtils.isNullOrEmpty(activityName)) continue;
                Map<String, RelativeViewRule> activityIdentifierMapInner = activityIdentifierMap.get(activityName);
                if (activityIdentifierMapInner == null) {
                    activityIdentifierMapInner = new HashMap<>();
                }
                activityIdentifierMapInner.put(identifierId, identifier);
                // A regex key is pointed at the inner map of the rule's activity, replacing any
                // map stored there before.
                String activityNameUsingRegex = identifier.regex == null ? null : identifier.regex.activityName;
                if (activityNameUsingRegex != null) {
                    activityIdentifierMap.put(activityNameUsingRegex, activityIdentifierMapInner);
                }
                activityIdentifierMap.put(activityName, activityIdentifierMapInner);
            }
            Logger.logCoreDebug(activityIdentifierMap.toString());
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in LeapCoreCache:updateActivityIdentifierMap()");
        }
    }

    /**
     * The flag is always set in memory; storage is written only outside preview mode.
     */
    public static void markFlowCompletedOnce(int contextID) {
        completedFlows.put(contextID, true);
        if (isPreviewModeON) {
            return;
        }
        instance.storage.markFlowCompleted(contextID);
    }

    /**
     * A null or empty id is logged and ignored. In preview mode completion stays in memory only.
     */
    public static void setProjectCompletion(String deploymentId) {
        if (StringUtils.isNullOrEmpty(deploymentId)) {
            Logger.logCoreDebug("LeapCoreCache setProjectCompletion(), null projectId");
            return;
        }
        projectCompletedMap.put(deploymentId, true);
        if (isPreviewModeON) {
            return;
        }
        instance.storage.markProjectCompleted(deploymentId);
    }

    /**
     * Unlike completion, a dismissal is stored even in preview mode.
     */
    public static void markDiscoveryDismissedOnce(int discoveryID) {
        dismissedDiscoveries.put(discoveryID, true);
        instance.storage.addDismissedByUserDiscovery(discoveryID);
    }

    public static boolean isDiscoveryDismissedByUserOnce(int discoveryID) {
        return dismissedDiscoveries.get(discoveryID);
    }

    public static boolean isFlowCompletedOnce(int contextID) {
        return completedFlows.get(contextID);
    }

    /**
     * True only when every id is marked completed. A null or empty set, or any unknown id, gives
     * false.
     */
    public static boolean isFlowMenuCompleted(Set<String> projectIds) {
        if (projectIds == null || projectIds.isEmpty()) {
            return false;
        }

        for (String id : projectIds) {
            Boolean projStatus = projectCompletedMap.get(id);
            if (projStatus == null || !projStatus) {
                return false;
            }

        }
        return true;
    }

    public static void selectLanguage(String localeCode) {
        setLanguageSelected(localeCode);
    }

    /**
     * A language is chosen only when the list holds exactly one code.
     */
    public static void selectLanguageFromList(List<String> localeCodeList) {
        if (localeCodeList != null && localeCodeList.size() == 1) {
            setLanguageSelected(localeCodeList.get(0));
        }
    }

    /**
     * The button is shown only while the host app has not set its own locale.
     */
    public static boolean shouldShowLanguageButton() {
        return clientLocale == null;
    }

    /**
     * The host app's locale, when set, takes precedence over the user's selection for audio.
     */
    public static String getAudioLocale() {
        if (clientLocale != null) {
            return clientLocale;
        } else {
            return selectedLanguage;
        }
    }

    public static void setClientAppLocale(String localeStr) {
        clientLocale = localeStr;
        LeapSharedPref.getInstance().setClientAppLocale(localeStr);
    }

    /**
     * Marks selection done without changing selectedLanguage; the String overload does the
     * opposite.
     */
    public static void setLanguageSelected() {
        isLanguageNotSelected = false;
        instance.storage.markLanguageSelected();
    }

    public static void setLanguageSelected(String language) {
        selectedLanguage = language;
        instance.storage.setLanguage(language);
    }

    /**
     * False for a blank id or while the disabled set is not loaded.
     */
    public static boolean isProjectDisabled(String deploymentId) {
        if (StringUtils.isNullOrEmpty(deploymentId)) {
            return false;
        }
        return disabledProjectIds != null && !disabledProjectIds.isEmpty() && disabledProjectIds.contains(deploymentId);
    }


    /**
     * A null point leaves the stored dimensions unchanged.
     */
    public static void saveDeviceDimensions(Point deviceDimension) {
        if (deviceDimension == null) {
            return;
        }
        screenWidth = deviceDimension.x;
        screenHeight = deviceDimension.y;
        LeapObserverGateway.saveDeviceDimensions(screenWidth, screenHeight);
    }

    public static boolean isOpaqueViewFilterPresent() {
        return opaqueViewFilter != null;
    }

    /**
     * Returns -1 when no opaque-view filter is configured.
     */
    public static int getOpacityLimit() {
        if (!isOpaqueViewFilterPresent()) {
            return -1;
        }
        return LeapCoreCache.opaqueViewFilter.opacityLimit;
    }


    /**
     * True only when icon options exist and stop is turned off; missing options keep stop enabled.
     */
    public static boolean isStopDisabledFromIconOptions() {
        return iconOptions != null && !iconOptions.stopEnabled;
    }

    /**
     * All four filters are replaced together, so a null field in the config clears the matching
     * filter.
     */
    public static void setAppConfigs(FeatureConfig featureConfig) {
        if (featureConfig == null) {
            return;
        }
        LeapCoreCache.opaqueViewFilter = featureConfig.opaqueViewFilter;
        LeapCoreCache.hideDescendantsFilter = featureConfig.hideDescendantsFilter;
        LeapCoreCache.doNotFilter = featureConfig.doNotFilter;
        LeapCoreCache.iconOptions = featureConfig.iconOptions;
    }

    public static void setFinderLoopConfig(MetaConfig metaConfig) {
        if (metaConfig == null) {
            return;
        }
        LeapCoreCache.finderLoopConfig = metaConfig.finderLoop;
    }

    /**
     * Defaults to 1000 ms when no finder loop config is set.
     */
    public static int getLoopDurationMillis() {
        if (finderLoopConfig == null) {
            return 1000;
        }
        return finderLoopConfig.loopDurationInMillis;
    }

    public static void setMuted(Integer discoveryId, boolean mute) {
        instance.storage.setProjectMuted(discoveryId, mute);
    }

    public static void setFlowDiscovered(Integer discoveryId) {
        instance.storage.addDiscoveredFlow(discoveryId);
    }

    public static void clearStoredState() {
        instance.storage.clearCompletedProjects();
    }

    public static void resetLanguageStorage() {
        instance.storage.dumpUserProfile();
    }

    public static void clearStoredPreferences() {
        instance.storage.reset();
    }

    /**
     * Clears in-memory config state only; persisted storage is not touched. isConfigExtracted
     * becomes false, so the next config goes through extractConfig and replaces collections
     * instead of appending.
     */
    public static void resetConfigProps() {

        try {
            Logger.logCoreDebug("Resetting previous saved Config properties from memory");
            // Only in-memory state is cleared. projectParams, connectedProjects and
            // discoveryWiseResourceMappedUrls keep their values until extractConfig replaces them
            // with the next config.
            isReady = false;
            if (leapFlows != null)
                leapFlows.clear();
            // Nulled rather than cleared; extractConfig assigns the next config's list.
            assistList = null;
            paramsConfig = null;
            if (leapFlowDiscoveries != null)
                leapFlowDiscoveries.clear();
            if (soundsMap != null) {
                soundsMap.clear();
            }

            languageSetting = "ang";
            if (fileDownloadStatusMap != null) {
                fileDownloadStatusMap.clear();
            }
            if (contextAliasDownloadStatus != null) {
                contextAliasDownloadStatus.clear();
            }
            if (resourceMappedUrls != null) {
                resourceMappedUrls.clear();
            }

            // Set to null rather than cleared; extractConfig creates a new set before adding
            // languages.
            leapLanguages = null;

            if (webViewIdList != null)
                webViewIdList.clear();

            if (iconSettingMap != null) {
                iconSettingMap.clear();
            }

            if (identifierMap != null) {
                identifierMap.clear();
            }

            if (activityIdentifierMap != null) {
                activityIdentifierMap.clear();
            }

            if (webIdentifierMap != null) {
                webIdentifierMap.clear();
            }

            if (viewIdentifierMap != null) {
                viewIdentifierMap.clear();
            }
            viewTree = null;
            perAppFrequencyMap.clear();
            sessionFrequencyMap.clear();
            dismissFrequencyMap.clear();

            if (mutedDiscoveries != null) {
                mutedDiscoveries.clear();
            }

            if (dismissedDiscoveries != null) {
                dismissedDiscoveries.clear();
            }

            if (completedFlows != null) {
                completedFlows.clear();
            }

            if (projectCompletedMap != null) {
                projectCompletedMap.clear();
            }

            if (deploymentIdToProjectKey != null) {
                deploymentIdToProjectKey.clear();
            }

            // Nulled so that the next initDisabledProjects reads storage again.
            disabledProjectIds = null;
            if(assistProjectIds != null) {
                assistProjectIds.clear();
            }

            if (defaultAccessibilityText != null) {
                defaultAccessibilityText.clear();
            }
            isLanguageNotSelected = true;
            isConfigExtracted = false;
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in LeapCoreCache:resetConfigProps()");
        }
    }

    /**
     * Clears display, WebView and token state, then the config state through resetConfigProps.
     */
    public static void resetAll() {
        screenWidth = -1;
        screenHeight = -1;
        selectedLanguage = null;
        languageCode = null;
        elementActionCallbacks = null;
        webViewRef = null;
        webViewScale = -1;
        appToken = null;
        jsEventInterface = null;
        resetConfigProps();
    }

    /**
     * True when console logging is off or logs are suppressed.
     */
    public static boolean shouldNotLogToConsole() {
        return !isConsoleLoggingEnabled || isLogSuppressed;
    }

    /**
     * False when the project is unknown or its params report disabled.
     */
    public static boolean isProjectEnabled(int id, String categoryId) {
        ProjectParam param = getProjectParamById(id, categoryId);
        return param != null && param.isEnabled();
    }

    /**
     * The raw configs of the projects the core has parsed, by deployment id; saveUserState lists
     * them for the creator.
     */
    public static final Map<String, JSONObject> projectJsonMap = new LinkedHashMap<>();

    /**
     * Static synchronized, like saveUserState, so entries are not added while the map is being
     * walked. A project with the same deployment id replaces the earlier config but keeps its
     * place in the insertion order.
     */
    public static synchronized void addProjectJson(JSONObject projectJson) {
        JSONObject params = projectJson.optJSONObject("projectParameters");
        if (params == null) return;
        projectJsonMap.put(params.optString("deploymentId"), projectJson);
        saveUserState();
    }

    /**
     * Writes the parsed projects and their state on this device under "userState", which the
     * creator's projects screen reads: {"userStates": {leapId: {"projectArray": [..],
     * "projectsStatus": {id: {..}}}}}. A project is shown by its first assist, else its first
     * discovery, as buildParamMap keys it. Runs on each config parse and each stored state change.
     */
    public static synchronized void saveUserState() {
        // Without a pref, an instance or a unique id there is nothing to key the state by, so
        // nothing is written.
        LeapSharedPref pref = LeapCoreInternal.getSharedPref();
        if (pref == null || instance == null || leapUniqueId == null) return;
        try {
            JSONArray projectArray = new JSONArray();
            JSONObject projectsStatus = new JSONObject();
            SparseBooleanArray discoveredFlows = instance.storage.getDiscoveredFlows();
            for (Map.Entry<String, JSONObject> entry : projectJsonMap.entrySet()) {
                String id = entry.getKey();
                JSONObject project = entry.getValue();
                JSONObject params = project.getJSONObject("projectParameters");
                JSONArray assists = project.optJSONArray("assists");
                JSONArray discoveries = project.optJSONArray("discoveryList");
                boolean isAssist = assists != null && assists.length() > 0;
                // A project with assists is shown by its first assist, and its limits are read
                // from "terminationFrequency". Otherwise the first discovery is used with
                // "flowTerminationFrequency".
                JSONObject context = isAssist ? assists.optJSONObject(0)
                        : discoveries != null ? discoveries.optJSONObject(0) : null;
                if (context == null) continue;
                int contextId = context.optInt("id");
                // A discovery project is either a flow menu or, when it is not, a flow, so
                // isAFlowMenu and isAFlow are never both true.
                boolean isAFlowMenu = !isAssist && ProjectParam.build(params).isProjectTypeFlowMenu();
                JSONObject iconSettings = project.optJSONObject("iconSetting");
                projectArray.put(new JSONObject()
                        .put("id", id)
                        .put("isAFlowMenu", isAFlowMenu)
                        .put("isAFlow", !isAssist && !isAFlowMenu)
                        .put("projectParameters", params)
                        .put("assist", context)
                        .putOpt("connectedProjects", project.optJSONArray("connectedProjects"))
                        .put("isIconEnabled", context.optBoolean("enableIcon"))
                        .putOpt("iconSetting", iconSettings == null ? null : iconSettings.optJSONObject(String.valueOf(contextId))));

                // perApp is sent as the configured limit and what is left of it.
                JSONObject limits = context.optJSONObject(isAssist ? "terminationFrequency" : "flowTerminationFrequency");
                // For example, a configured perApp of 5 with 2 used gives initial 5 and remaining
                // 3. A missing limit is sent as -1 in both places.
                int perApp = limits == null ? -1 : limits.optInt("perApp", -1);
                // Session use for an assist comes from storage; for a discovery it comes from the
                // in-memory counter.
                int nSessionUsed = isAssist ? instance.storage.getSessionAssistFrequency(contextId) : getNSessionFrequency(contextId);
                boolean dismissed = isDiscoveryDismissedByUserOnce(contextId);
                // The project counts as terminated when it was dismissed, its flow was completed,
                // or its deployment id is marked completed.
                projectsStatus.put(id, new JSONObject()
                        .put("initialTerminationStatus", new JSONObject().put("perApp", perApp))
                        .put("terminationStatus", new JSONObject()
                                .put("nSession", nSessionUsed)
                                .put("perApp", perApp == -1 ? -1 : perApp - getPerAppFrequency(contextId)))
                        .put("isTerminated", dismissed || isFlowCompletedOnce(contextId) || Boolean.TRUE.equals(projectCompletedMap.get(id)))
                        .put("terminatedByIcon", dismissed)
                        .put("isFlowTriggered", discoveredFlows.get(contextId)));
            }
            pref.saveUserState(leapUniqueId, new JSONObject()
                    .put("projectArray", projectArray)
                    .put("projectsStatus", projectsStatus));
        } catch (JSONException e) {
            Logger.logCoreDebug("Not able to save user state: " + e);
        }
    }

}
