/*
 * Keeps the SDK's process-wide state in static fields. That state covers the parsed configuration
 * (assists, discoveries, flows, identifiers, sounds, project params), session and device data,
 * user properties and per-discovery counters. Configuration enters through addConfig: the first
 * call runs extractConfig, and later calls merge into the existing collections and then recompute
 * project completion, status and file cleanup. Many setters copy their in-memory change into
 * LeapSharedPref whenever LeapCoreInternal.getSharedPref() returns one, and initData reloads those
 * values at start. reset() clears most of this state so that a new initData and configuration can
 * follow.
 */
package is.leap.android.core.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.BuildConfig;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapCoreLogger;
import is.leap.android.core.LeapElementActionCallbacks;
import is.leap.android.core.analytics.DeviceInfo;
import is.leap.android.core.contextdetection.webinterface.LeapDiscoveryInterface;
import is.leap.android.core.data.model.AUIContent;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.ConnectProjectDetail;
import is.leap.android.core.data.model.FilteredViewHierarchy;
import is.leap.android.core.data.model.Flow;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LeapConfig;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.LeapParams;
import is.leap.android.core.data.model.LocaleSounds;
import is.leap.android.core.data.model.NativeViewIdentifier;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.VisitedViewInfo;
import is.leap.android.core.data.model.WebIdentifier;
import is.leap.android.core.data.model.WebViewInfo;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.FileUtils;
import is.leap.android.core.util.JSONUtil;
import is.leap.android.core.util.StatusUtils;
import is.leap.android.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LeapCoreCache {
    /**
     * Taken from the configuration; setCurrentProjectDataOnPriority reorders it in place so the
     * prioritised assist comes first.
     */
    public static List<Assist> assists;
    public static LeapParams params;
    public static int screenWidth;
    public static int screenHeight;
    public static String audioLocale;
    public static String appLocale;
    public static String apiKey;
    /**
     * A configuration's map replaces this one when present, and later configurations are merged in
     * with putAll; reset() clears it but never sets it to null.
     */
    public static Map<String, NativeViewIdentifier> nativeIdentifierMap = new HashMap<>();
    /**
     * Native identifiers grouped by their activity name, then by identifier key; filled by
     * updateActivityIdentifierMap.
     */
    public static Map<String, Map<String, NativeViewIdentifier>> activityNativeIdentifierMap = new HashMap<>();
    public static Map<String, WebIdentifier> webIdentifierMap = new HashMap<>();
    /**
     * Keyed by identifier ID and read by shouldIdentifyView, viewDoesntExist and
     * getIdentifiedView.
     */
    public static Map<String, VisitedViewInfo> identifiedViewMap = new HashMap<>();
    public static FilteredViewHierarchy filteredViewHierarchy = null;
    /**
     * Order matters: getLeapMatchingContext returns the first match, and
     * setCurrentProjectDataOnPriority moves a discovery to index 0.
     */
    public static List<LeapFlowDiscovery> discoveryList = new ArrayList<>();
    /**
     * Held weakly so the cache does not keep a WebView alive; setWebView replaces it and
     * getWebView returns null once it is collected.
     */
    public static WeakReference<WebView> webViewWeakReference;
    public static float webViewScale;
    public static boolean isLogEnabled = true;
    public static boolean isAutoSubFlowStartCalled;
    public static boolean isAutoSubFlowOptIn;
    public static String leapUID;
    public static String sessionId;
    public static DeviceInfo deviceInfo;
    public static String packageName;
    public static String configVersion;
    public static Map<String, List<SoundInfo>> soundsMap = new HashMap<>();
    /**
     * initParam and reset() restore this same literal whenever params supply nothing else.
     */
    public static String defaultAppLocale = "ang";
    public static boolean isPreviewModeON;
    public static boolean isLoggingEnabled;
    public static int viewAlphaIgnoreLimit;
    public static Map<String, Map<String, Integer>> fileDownloadStatusMap = new HashMap<>();
    /**
     * Paired with fileDownloadStatusMap as download bookkeeping; reset() clears both.
     */
    public static Map<String, Integer> contextAliasDownloadStatus = new HashMap<>();
    public static Map<String, String> auiContentFileMap = new HashMap<>();
    /**
     * Maps a full content URL to its local file path, while auiContentFileMap maps the raw postfix
     * to the same path; both are filled by extractAUIContent.
     */
    public static Map<String, String> auiContentUrlMap = new HashMap<>();
    public static String contentBaseUrl;
    public static List<LeapLanguage> leapLanguages;
    public static SparseBooleanArray discoveryNSessionVisited = new SparseBooleanArray();
    public static Map<String, Boolean> projectCompletedMap = new HashMap<>();
    /**
     * Maps a project's deploymentId to its key in projectParamMap; initProjectCompletedMap fills
     * it, and getProjectParam and disableAllConnectedProjects read it.
     */
    public static Map<String, String> projectParamContextIdMap = new HashMap<>();
    public static List<WebViewInfo> webViewInfoList;
    public static LeapDiscoveryInterface leapDiscoveryInterface;
    public static Map<String, IconSetting> iconSettingMap;
    public static String coreSdkVersion = "unspecified";
    /**
     * Keys are context aliases made of a prefix and a numeric ID, which getContextID parses back
     * into the number.
     */
    public static Map<String, ProjectParam> projectParamMap;
    /**
     * Project IDs set to true by setProjectEmbedded; only params of these projects are touched by
     * updateAllProjectParamWithEmbed.
     */
    public static Map<String, Boolean> embeddedProjectMap = new HashMap<>();
    public static Set<String> startProjectSet = new HashSet<>();
    public static Set<String> projectIDsSet = new HashSet<>();
    public static Map<String, String> defaultAccessibilityTextMap;
    /**
     * Set of project IDs; addConnectedProjectsToVisitedList adds the ID of every connected project
     * to it.
     */
    public static Set<String> projectIDVisitedMap = new HashSet<>();
    public static String auiSdkVersion;
    /**
     * The default maps hold device and session values, and the custom maps hold values from
     * addProperties or from preferences; a Date property writes to both custom maps.
     */
    public static Map<String, Long> defaultUsrLongProperties = new HashMap<>();
    public static Map<String, String> defaultUsrStrProperties = new HashMap<>();
    public static Map<String, String> customUsrStrProperties = new HashMap<>();
    public static Map<String, Long> customUsrLongProperties = new HashMap<>();
    /**
     * Epoch milliseconds of the last pause; -1 means none is recorded, which setDefaultProperties
     * checks before computing the gap.
     */
    public static long sessionLastOnPause;
    public static boolean isLeapEnabled = true;
    public static boolean isConfigResponseReceived;
    /**
     * Null until initialiseDisabledExperiences loads it from preferences; while it is null,
     * isExpDisabledForProject returns false for every project.
     */
    private static Set<String> disabledProjectProjectIDSet = null;
    public static boolean isLanguageNotSelected = true;
    public static LeapCoreCache instance;
    /**
     * False until extractConfig has run once; addConfig uses it to choose between a full replace
     * and a merge.
     */
    private static boolean isConfigAlreadySet = false;
    private static List<ConnectProjectDetail> connectedProjects;
    private static List<Flow> leapFlows = new ArrayList<>();
    /**
     * Per-app display counts keyed by discovery id; the two arrays below hold the session and
     * dismissal counts under the same key.
     */
    private static final SparseIntArray discoveryPerAppFrequencyWJiny = new SparseIntArray();
    private static final SparseIntArray discoveryNSessionFrequency = new SparseIntArray();
    private static final SparseIntArray discoveryNDismissedByUserFrequency = new SparseIntArray();
    /**
     * Holds -1 until a first session is recorded, and updateTimeElapsedProperties treats that
     * value as the signal to record one.
     */
    private static long firstSessionTimeStamp;
    private static String deviceLanguage;
    private static String deviceLocaleCode;
    private static int sessionCount;
    private static Date firstInstallDate;
    private static Date lastUpdateDate;
    /**
     * Running total built by updateTotalTimeSpentOnApp, in whatever unit its callers pass.
     */
    private static long totalTimeSpentOnApp;
    private static SparseBooleanArray discoveryDismissByUserMap = new SparseBooleanArray();
    private static SparseBooleanArray flowCompletedMap = new SparseBooleanArray();
    private static LeapElementActionCallbacks leapElementActionCallbacks;

    /**
     * Sorts each value by type into the custom maps, then persists everything. A null value, or
     * one whose toString() is empty, is stored as a null string property. A Long goes to the long
     * map, and any other non-Date type, Integer included, becomes a string. Example: a Date 90
     * seconds old under key "signup" stores a timestamp string under "timeStamp_signup" and 90
     * under "signup". The caller's map is written to, so it must be mutable.
     */
    public static void addProperties(Map<String, Object> props) {
        if (props == null || props.isEmpty()) return;
        // The timestamp entries are collected here and added to props only after the loop. Putting
        // them into props while iterating its entrySet would throw ConcurrentModificationException
        // for maps such as HashMap.
        Map<String, Object> datePropsMap = new HashMap<>();

        for (Map.Entry<String, Object> prop : props.entrySet()) {
            String key = prop.getKey();
            Object value = prop.getValue();


            if (value == null || value.toString().isEmpty()) {
                customUsrStrProperties.put(key, null);

            } else {
                if (value instanceof Long) {
                    customUsrLongProperties.put(key, (Long) value);
                } else if (value instanceof Date) {
                    customUsrStrProperties.put("timeStamp_" + key, AppUtils.getTimestamp((Date) value));
                    customUsrLongProperties.put(key, getTimeElapsedSinceDate((Date) value));

                    //add timestamp in pref
                    datePropsMap.put("timeStamp_" + key, AppUtils.getTimestamp((Date) value));
                } else {
                    customUsrStrProperties.put(key, String.valueOf(value));
                }
            }
        }
        // add timestamp properties in preference
        props.putAll(datePropsMap);

        // add props to shared pref
        updatePreferenceProperties(props);
    }

    /**
     * Passes the saved JSON object and the new props to JSONUtil.updateDiffToJSON and stores the
     * returned string. Nothing is stored when no shared preference instance is available.
     */
    private static void updatePreferenceProperties(Map<String, Object> props) {
        JSONObject prevCustomPropJson = getSavedCustomPropsObject();
        String json = JSONUtil.updateDiffToJSON(prevCustomPropJson, props);
        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) return;
        leapSharedPref.saveCustomProps(json);
    }

    /**
     * Reads through LeapSharedPref.getInstance() directly rather than through the null-checked
     * LeapCoreInternal.getSharedPref() that the writers use, then parses the stored string with
     * JSONUtil.
     */
    private static JSONObject getSavedCustomPropsObject() {
        LeapSharedPref leapSharedPref = LeapSharedPref.getInstance();
        String json = leapSharedPref.getLeapCustomProperties();
        return JSONUtil.getJSONFromString(json);
    }

    /**
     * Meant for the start of a session. setDeviceInfo must already have set the install and update
     * dates, and initSharedPrefData must already have loaded sessionCount and
     * firstSessionTimeStamp, because the elapsed-time step reads them. When no shared preference
     * instance exists, nothing runs and the session count does not change.
     */
    public static void setDefaultProperties() {
        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) return;
        updateTimeElapsedProperties(leapSharedPref);

        // sessionCount
        sessionCount++;
        // Each call adds one and persists the result, so calling this twice in the same session
        // counts that session twice.
        defaultUsrLongProperties.put("sessionCount", (long) sessionCount);
        leapSharedPref.saveSessionCount(sessionCount);

        // Uses the system configuration's locale, so the values follow the device setting rather
        // than any locale the app applies to itself.
        Locale currentDeviceLocale = Resources.getSystem().getConfiguration().locale;
        // ex - en,hi
        deviceLanguage = currentDeviceLocale.getLanguage();
        // ex - English-United States,Hindi-India
        deviceLocaleCode = currentDeviceLocale.getDisplayLanguage() + "-" + currentDeviceLocale.getDisplayCountry();

        // update deviceLanguage props
        defaultUsrStrProperties.put("deviceLanguage", deviceLanguage);
        defaultUsrStrProperties.put("deviceLanguageCode", deviceLocaleCode);

        //save in shared pref
        leapSharedPref.saveDeviceLanguage(deviceLanguage);
        leapSharedPref.saveDeviceLanguageCode(deviceLocaleCode);

        // Republishes the ID that initSharedPrefData loaded and saves it back unchanged.
        defaultUsrStrProperties.put("leapId", leapUID);
        leapSharedPref.saveLeapUniqueID(leapUID);

        // With no recorded pause, timeElapsedSinceLastSession is left out of the map entirely
        // rather than set to zero.
        if (sessionLastOnPause == -1) return;
        long timeElapsedSinceLastSession = getCurrentTime() - sessionLastOnPause;
        // Example: a pause at 1,000,000 ms and a current time of 1,075,500 ms give 75,500 / 1000 =
        // 75 seconds.
        defaultUsrLongProperties.put("timeElapsedSinceLastSession", timeElapsedSinceLastSession / 1000);
    }

    /**
     * Clears the persisted properties first, then all four maps. Counters kept in their own static
     * fields, such as sessionCount and totalTimeSpentOnApp, remain, so the next
     * setDefaultProperties rebuilds the defaults from them.
     */
    public static void resetProperties() {
        clearPropertyPreference();

        defaultUsrStrProperties.clear();
        defaultUsrLongProperties.clear();

        customUsrStrProperties.clear();
        customUsrLongProperties.clear();
    }

    private static void clearPropertyPreference() {
        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) return;
        leapSharedPref.clearProperties();
    }

    /**
     * Public entry point that refreshes the elapsed-time properties; it does nothing without a
     * shared preference instance.
     */
    public static void updateTimeElapsedProperties() {
        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) return;
        updateTimeElapsedProperties(leapSharedPref);
    }

    /**
     * Saves the install and update timestamps and publishes the seconds elapsed since each, plus
     * first-session and total-time values. getTimeElapsedSinceDate dereferences both dates, so
     * setDeviceInfo must have found package info beforehand.
     */
    private static void updateTimeElapsedProperties(LeapSharedPref leapSharedPref) {

        leapSharedPref.saveFirstInstallTimeStamp(AppUtils.getTimestamp(firstInstallDate));
        // time elapsed since first installed
        long timeElapsedSinceFirstInstalled = getTimeElapsedSinceDate(firstInstallDate);

        leapSharedPref.saveLastUpdateTimeStamp(AppUtils.getTimestamp(lastUpdateDate));
        // time elapsed since last update
        long timeElapsedSinceLastUpdate = getTimeElapsedSinceDate(lastUpdateDate);

        // save in map
        defaultUsrLongProperties.put("timeElapsedSinceFirstInstall", timeElapsedSinceFirstInstalled);
        leapSharedPref.saveTimeElapsedSinceFirstInstall(timeElapsedSinceFirstInstalled);
        defaultUsrLongProperties.put("timeElapsedSinceLastUpdate", timeElapsedSinceLastUpdate);
        leapSharedPref.saveTimeElapsedSinceLastUpdate(timeElapsedSinceLastUpdate);

        // time elapsed since first session
        long currentTime = getCurrentTime();
        // On the first session the current time is recorded and saved, so the elapsed value
        // computed just below is 0 on that call.
        if (firstSessionTimeStamp == -1) {
            firstSessionTimeStamp = currentTime;
            leapSharedPref.saveFirstSessionTimeStamp(firstSessionTimeStamp);
        }
        // Converts milliseconds to whole seconds; a first session 3,600,000 ms ago gives 3600.
        long timeElapsedSinceFirstSession = (currentTime - firstSessionTimeStamp) / 1000;
        // save in map
        defaultUsrLongProperties.put("timeElapsedSinceFirstSession", timeElapsedSinceFirstSession);

        // total time spent on app
        defaultUsrLongProperties.put("totalTimeSpentOnApp", totalTimeSpentOnApp);
    }

    /**
     * The in-memory total and map entry are updated even without preferences; only persistence is
     * skipped then.
     */
    public static void updateTotalTimeSpentOnApp(long timeDiff) {
        totalTimeSpentOnApp += timeDiff;
        defaultUsrLongProperties.put("totalTimeSpentOnApp", totalTimeSpentOnApp);

        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) return;
        leapSharedPref.saveTotalTimeSpentOnApp(totalTimeSpentOnApp);
    }

    /**
     * Returns whole seconds, truncated toward zero; a date 2,999 ms ago gives 2, and a future date
     * gives a negative value.
     */
    private static long getTimeElapsedSinceDate(Date date) {
        long currentTime = getCurrentTime();
        return (currentTime - date.getTime()) / 1000;
    }

    /**
     * Reloads the saved custom properties into the two custom maps through
     * JSONUtil.updateMapWithValueType; a JSONException is printed and otherwise ignored.
     */
    public static void setCustomProperties() {
        JSONObject jsonObject = getSavedCustomPropsObject();
        try {
            JSONUtil.updateMapWithValueType(jsonObject, customUsrLongProperties, customUsrStrProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks every project inactive. Putting each param back under its existing key only replaces a
     * value and does not add keys during the iteration.
     */
    public static void resetProjects() {
        if (projectParamMap == null || projectParamMap.isEmpty()) return;
        for (Map.Entry<String, ProjectParam> entry : projectParamMap.entrySet()) {
            ProjectParam projectParam = entry.getValue();
            projectParam.isProjectActive = false;
            projectParamMap.put(entry.getKey(), projectParam);
        }
    }

    /**
     * Single clock source, in epoch milliseconds, for every elapsed-time calculation here.
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }


    public static void setLeapElementActionCallbacks(LeapElementActionCallbacks leapElementActionCallbacks) {
        LeapCoreCache.leapElementActionCallbacks = leapElementActionCallbacks;
    }

    /**
     * The pause time saved here is what the next setDefaultProperties subtracts to get
     * timeElapsedSinceLastSession.
     */
    public static void updateSessionOnPause() {
        sessionLastOnPause = getCurrentTime();
        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) return;
        leapSharedPref.saveLastSessionOnPauseTime(sessionLastOnPause);
    }

    /**
     * Scans the projectParamMap keys that contain aliasPrefix and returns the number after the
     * prefix. A key is skipped when its param has a different deploymentId, but a key with a null
     * param is not skipped. Example: key "flow_42" with prefix "flow_" splits into ["", "42"] and
     * yields 42. A key whose tail is not a number is skipped, and -1 means no match. When several
     * keys match, the first in the map's iteration order wins. split treats the prefix as a
     * regular expression, and the prefixes used below contain no special characters.
     */
    public static int getContextID(final String projectID, final String aliasPrefix) {

        for (String contextKey : projectParamMap.keySet()) {
            if (!contextKey.contains(aliasPrefix)) continue;
            ProjectParam projectParam = projectParamMap.get(contextKey);
            if (projectParam != null && !projectParam.deploymentId.equals(projectID))
                continue;

            try {
                return Integer.parseInt(contextKey.split(aliasPrefix)[1]);
            } catch (NumberFormatException e) {
                continue;
            }
        }
        return -1;
    }

    /**
     * These wrappers fix the alias prefix for each context type, and each returns -1 when the
     * project has no context of that type.
     */
    public static int getAssistID(String projectID) {
        return getContextID(projectID, "assist_");
    }

    public static int getDiscoveryID(String projectID) {
        return getContextID(projectID, "discovery_");
    }

    public static int getFlowID(String projectID) {
        return getContextID(projectID, "flow_");
    }

    /**
     * Moves the project's discovery, or failing that its assist, to index 0 of its list so it
     * comes first in any in-order pass. A discovery alias takes precedence: once one is found, the
     * method returns even if no discovery with that ID is in discoveryList, and assists are never
     * touched. Example: discoveryList [A(5), B(9)] with the project mapped to discovery id 9
     * becomes [B, A].
     */
    public static void setCurrentProjectDataOnPriority(String projectID) {

        int discoveryContextID = getDiscoveryID(projectID);

        if (discoveryContextID != -1) {
            LeapFlowDiscovery discovery = (LeapFlowDiscovery) getLeapMatchingContext(discoveryContextID, discoveryList);

            if (discovery != null) {
                discoveryList.remove(discovery);
                discoveryList.add(0, discovery);
            }
            return;
        }

        int assistContextId = getAssistID(projectID);
        if (assistContextId != -1) {
            Assist assist = (Assist) getLeapMatchingContext(assistContextId, assists);
            if (assist != null) {
                assists.remove(assist);
                assists.add(0, assist);
            }
        }
    }

    /**
     * Linear search that returns the first context whose id matches, or null; callers cast the
     * result back to their list's element type.
     */
    public static LeapContext getLeapMatchingContext(int contextId, List<? extends LeapContext> contexts) {
        for (LeapContext context : contexts) {
            if (context.id == contextId) {
                return context;
            }
        }
        return null;
    }

    public static void updateAllProjectParamWithEmbed(String enableProjectID) {
        updateAllProjectParamWithEmbed(enableProjectID, false);
    }

    /**
     * Only params whose deploymentId is marked true in embeddedProjectMap are changed, and all
     * others keep their state. Among the embedded ones, the param matching enableProjectID is
     * enabled and the rest are disabled. When disableALL is true, all of them are disabled and
     * enableProjectID is never read because && short-circuits, which is why a null ID is passed
     * for that case.
     */
    public static void updateAllProjectParamWithEmbed(String enableProjectID, boolean disableALL) {
        if (projectParamMap == null || projectParamMap.isEmpty()) return;
        for (String contextKey : projectParamMap.keySet()) {

            ProjectParam projectParam = projectParamMap.get(contextKey);

            if (projectParam == null) continue;


            Boolean isEmbeddedProject = embeddedProjectMap.get(projectParam.deploymentId);
            if ((isEmbeddedProject == null) || !isEmbeddedProject) continue;

            boolean enableParam = !disableALL && enableProjectID.equals(projectParam.deploymentId);
            projectParam.setEnabled(enableParam);
        }
    }

    /**
     * Disables every embedded project param only when projectID itself is not embedded; for an
     * embedded project this call changes nothing.
     */
    public static void disableAllProjectParamWithEmbed(String projectID) {
        Boolean isEmbeddedProject = embeddedProjectMap.get(projectID);
        if ((isEmbeddedProject == null) || !isEmbeddedProject)
            updateAllProjectParamWithEmbed(null, true);
    }

    public static void setProjectEmbedded(String projectID) {
        embeddedProjectMap.put(projectID, true);
    }

    public static void updateProjectIDsSet(String projectID) {
        projectIDsSet.add(projectID);
    }

    /**
     * Two-step lookup from deploymentId to alias key to param; projectParamContextIdMap is only
     * filled once initProjectCompletedMap has run for a configuration.
     */
    public static ProjectParam getProjectParam(String projectID) {

        String contextKey = projectParamContextIdMap.get(projectID);
        return projectParamMap.get(contextKey);
    }

    /**
     * Same search as getLeapMatchingContext but typed for discoveries; null when discoveryList is
     * null or holds no such id.
     */
    public static LeapFlowDiscovery getDiscovery(int discoveryID) {
        if (discoveryList == null) return null;

        for (LeapFlowDiscovery discovery : discoveryList) {
            if (discovery.id == discoveryID) return discovery;
        }
        return null;
    }

    /**
     * Re-enables the project's experiences in memory and in preferences; when the set is null or
     * empty it returns early and preferences are left untouched.
     */
    public static void resetDisableAssistant(String projectID) {

        if (disabledProjectProjectIDSet == null || disabledProjectProjectIDSet.isEmpty()) return;

        disabledProjectProjectIDSet.remove(projectID);
        //remove it from shared pref
        LeapSharedPref leapSharedPref = LeapSharedPref.getInstance();
        leapSharedPref.clearDisabledExpProject(projectID);
    }

    public static void addToStartProjectSet(String projectID) {
        startProjectSet.add(projectID);
    }

    /**
     * Only enables: params of projects in startProjectSet are switched on, and no param is
     * switched off here.
     */
    public static void enableAllProjectParamWithStartProject() {
        if (startProjectSet.isEmpty()) return;
        if (projectParamMap == null || projectParamMap.isEmpty()) return;
        for (String contextKey : projectParamMap.keySet()) {

            ProjectParam projectParam = projectParamMap.get(contextKey);
            if ((projectParam != null) && startProjectSet.contains(projectParam.deploymentId)) {
                projectParam.setEnabled(true);
            }
        }
    }

    /**
     * An embedded project is enabled exclusively among the embedded ones; otherwise every project
     * in startProjectSet is enabled.
     */
    public static void enableProject(boolean isEmbedded, String projectID) {
        if (isEmbedded) updateAllProjectParamWithEmbed(projectID);
        else enableAllProjectParamWithStartProject();
    }

    /**
     * Creates the shared instance on first use; reset() sets instance to null, so the next call
     * after a reset creates a new one.
     */
    public LeapCoreCache getInstance() {
        if (instance == null) {
            synchronized (this) {
                if (instance == null)
                    instance = new LeapCoreCache();
            }
        }
        return instance;
    }

    /**
     * sessionId survives repeated calls and only changes after reset() clears it.
     * Preference-backed state is then reloaded, preview mode is switched off, and logging follows
     * BuildConfig.DEBUG.
     */
    public static void initData(String apiKey) {
        isLeapEnabled = true;
        if (sessionId == null) {
            sessionId = StringUtils.getRandomUUIDWithoutDash();
        }
        initSharedPrefData();

        // preview mode is disable in normal flow
        isPreviewModeON = false;

        // If debug build this will be enabled so that all debug logs are enabled
        isLoggingEnabled = BuildConfig.DEBUG;
    }

    public static LeapElementActionCallbacks getLeapEventActionListener() {
        return leapElementActionCallbacks;
    }

    /**
     * A missing or negative stored count reads as 0, so the first increment after a reset stores
     * 1, both in memory and in preferences.
     */
    public static void incrementPerAppFrequencyForDiscovery(int discoveryId) {
        int currentFrequency = getCurrentFrequencyForDiscovery(discoveryId);
        currentFrequency += 1;

        setCurrentPerAppFrequency(discoveryId, currentFrequency);

        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) return;
        leapSharedPref.setPerAppFrequencyForDiscovery(discoveryId, currentFrequency);
    }

    private static void setCurrentPerAppFrequency(int discoveryId, Integer perAppFrequency) {
        discoveryPerAppFrequencyWJiny.put(discoveryId, perAppFrequency);
    }

    /**
     * SparseIntArray.get returns 0 for an absent id. Negative values, such as the -1 the reset
     * methods write to preferences and initFrequencyMapping may load back, are also reported as 0.
     */
    public static int getCurrentNSessionFreq(int discoveryId) {
        int value = discoveryNSessionFrequency.get(discoveryId);
        return (value < 0) ? 0 : value;
    }

    public static int getCurrentNDismissedByUser(int discoveryId) {
        int value = discoveryNDismissedByUserFrequency.get(discoveryId);
        return (value < 0) ? 0 : value;
    }

    public static int getCurrentFrequencyForDiscovery(int discoveryId) {
        int value = discoveryPerAppFrequencyWJiny.get(discoveryId);
        return (value < 0) ? 0 : value;
    }

    /**
     * These checks are true once the count has reached the limit: a count of 3 with a limit of 3
     * gives true. Since counts never read below 0, a limit of 0 is always met.
     */
    public static boolean isNSessionFrequencyMatching(int discoveryId, int nSessionFreq) {
        int nSessionFrequency = getCurrentNSessionFreq(discoveryId);
        return (nSessionFrequency >= nSessionFreq);
    }

    public static boolean isNDismissByUserFrequencyMatching(int discoveryId, int nDismissByUserFreq) {
        int nDismissByUserFrequency = getCurrentNDismissedByUser(discoveryId);
        return (nDismissByUserFrequency >= nDismissByUserFreq);
    }

    public static boolean isDiscoveryFrequencyMatching(int discoveryId, int perAppFrequency) {
        int currentFrequencyForDiscovery = getCurrentFrequencyForDiscovery(discoveryId);
        return (currentFrequencyForDiscovery >= perAppFrequency);
    }

    /**
     * Each reset removes the in-memory entry and writes -1 to preferences, so later reads in
     * either place yield 0.
     */
    public static void resetNSessionFrequency(int discoveryId) {
        discoveryNSessionFrequency.delete(discoveryId);
        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) return;
        leapSharedPref.setNSessionFrequency(discoveryId, -1);
    }

    public static void resetNDismissByUserFrequency(int discoveryId) {
        discoveryNDismissedByUserFrequency.delete(discoveryId);
        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) return;
        leapSharedPref.setNDismissByUserFrequency(discoveryId, -1);
    }

    public static void resetCurrentPerAppFrequency(int discoveryId) {
        discoveryPerAppFrequencyWJiny.delete(discoveryId);
        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) return;
        leapSharedPref.setPerAppFrequencyForDiscovery(discoveryId, -1);
    }

    /**
     * Reads the clamped count, adds one and stores it in both places; preferences are skipped when
     * unavailable but memory is still updated.
     */
    public static void incrementNSessionFrequency(int discoveryId) {
        int currentFrequency = getCurrentNSessionFreq(discoveryId);
        currentFrequency++;
        discoveryNSessionFrequency.put(discoveryId, currentFrequency);
        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) return;
        leapSharedPref.setNSessionFrequency(discoveryId, currentFrequency);
    }

    public static void incrementNDismissByUserFrequency(int discoveryId) {
        int currentFrequency = getCurrentNDismissedByUser(discoveryId);
        currentFrequency++;
        discoveryNDismissedByUserFrequency.put(discoveryId, currentFrequency);
        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) return;
        leapSharedPref.setNDismissByUserFrequency(discoveryId, currentFrequency);
    }

    /**
     * Replaces the preference-backed fields, including both SparseBooleanArray maps, with stored
     * values; when no preference instance exists every field keeps its current value.
     */
    private static void initSharedPrefData() {
        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) return;
        leapUID = leapSharedPref.getLeapUID();
        audioLocale = leapSharedPref.getLanguageSelected();

        flowCompletedMap = leapSharedPref.getFlowCompletedMap();
        discoveryDismissByUserMap = leapSharedPref.getDiscoveryDismissByUserMap();
        sessionLastOnPause = leapSharedPref.getLastSessionOnPauseTime();
        sessionCount = leapSharedPref.getSessionCount();
        deviceLanguage = leapSharedPref.getDeviceLanguage();
        firstSessionTimeStamp = leapSharedPref.getFirstSessionTime();
        totalTimeSpentOnApp = leapSharedPref.getTotalTimeSpentOnApp();
        deviceLocaleCode = leapSharedPref.getDeviceLanguageCode();
    }

    public static Flow getFlow(int flowId) {
        if (leapFlows == null) return null;

        for (Flow flow : leapFlows) {
            if (flowId == flow.id) {
                return flow;
            }
        }
        return null;
    }

    /**
     * Resolves the project to its flow context id through the "flow_" aliases, then searches
     * leapFlows; null when either step finds nothing.
     */
    public static Flow getFlow(String projectId) {
        if (leapFlows == null) return null;

        int flowId = getFlowID(projectId);
        if (flowId == -1) return null;

        for (Flow flow : leapFlows) {
            if (flowId == flow.id) {
                return flow;
            }
        }
        return null;
    }

    /**
     * True when the identifier has no record yet or its record is not marked visited.
     */
    public static boolean shouldIdentifyView(String identifierID) {
        VisitedViewInfo visitedViewInfo = identifiedViewMap.get(identifierID);
        if (visitedViewInfo == null) {
            return true;
        }
        return !visitedViewInfo.isVisited();
    }

    /**
     * Like shouldIdentifyView, but it is also true for a visited record whose view is null.
     */
    public static boolean viewDoesntExist(String identifierID) {
        VisitedViewInfo visitedViewInfo = identifiedViewMap.get(identifierID);
        if (visitedViewInfo == null) {
            return true;
        }
        return !visitedViewInfo.isVisited() || visitedViewInfo.getView() == null;
    }

    /**
     * Returns the view only for a visited record, otherwise null.
     */
    public static View getIdentifiedView(String identifierID) {
        VisitedViewInfo visitedViewInfo = identifiedViewMap.get(identifierID);
        if (visitedViewInfo == null || !visitedViewInfo.isVisited()) {
            return null;
        }
        return visitedViewInfo.getView();
    }

    /**
     * The base URL is stored even when the content set is empty. An entry starting with "https" is
     * used as its own URL key, and any other entry is appended to the base with no separator
     * added. For example, base "B" and postfix "img/a.png" give the key "Bimg/a.png". Both maps
     * point to the Leap folder path plus the file name.
     */
    public static void extractAUIContent(AUIContent auiContent) {
        if (auiContent == null) return;

        contentBaseUrl = auiContent.baseUrl;
        Set<String> auiContentList = auiContent.auiContentSet;
        if (auiContentList == null || auiContentList.isEmpty()) return;

        for (String postFixUrl : auiContentList) {
            if (postFixUrl == null || postFixUrl.isEmpty()) continue;
            String fileName = FileUtils.getFileName(postFixUrl);
            String filePath = FileUtils.getLeapFolder() + "/" + fileName;
            String key;
            if (postFixUrl.startsWith("https")) {
                key = postFixUrl;
            } else {
                key = contentBaseUrl + postFixUrl;
            }
            auiContentUrlMap.put(key, filePath);
            auiContentFileMap.put(postFixUrl, filePath);
        }
    }

    /**
     * Replaces cached state with the configuration. The order matters: discoveryList must be set
     * before initFrequencyMapping, params before initParam, and projectParamMap before
     * initProjectCompletedMap, which in turn fills the ID map that disableAllConnectedProjects
     * reads. Identifier maps and discoveryList keep their old values when the configuration's are
     * null, but the other fields take the configuration's value, null included.
     */
    public static void extractConfig(LeapConfig config) {
        if (config == null) return;
        assists = config.assists;
        if (config.nativeIdentifiers != null) {
            nativeIdentifierMap = config.nativeIdentifiers;
        }
        if (config.webIdentifiers != null) {
            webIdentifierMap = config.webIdentifiers;
        }
        if (config.discoveryList != null) {
            discoveryList = config.discoveryList;
        }
        initialiseDisabledExperiences();
        leapLanguages = config.languages;
        webViewInfoList = config.webViewInfoList;
        leapFlows = config.flows;
        LocaleSounds localeSounds = config.localeSounds;
        if (localeSounds != null) {
            soundsMap = localeSounds.localeSoundInfoMap;
        }
        iconSettingMap = config.iconSettingsMap;
        // Default params are created only when none exist yet, so params set earlier are kept.
        if (params == null) {
            params = LeapParams.defaultValues();
        }
        initFrequencyMapping();
        initParam();

        AUIContent auiContent = config.auiContent;
        if (auiContent != null) {
            extractAUIContent(auiContent);
        }
        projectParamMap = config.projectParamMap;
        defaultAccessibilityTextMap = config.defaultAccessibilityTextMap;
        initProjectCompletedMap();
        updateStatus(discoveryList, assists, leapFlows, iconSettingMap, leapLanguages, auiContentFileMap, localeSounds);
        // From here on, addConfig merges further configurations instead of replacing state.
        isConfigAlreadySet = true;

        connectedProjects = config.connectedProjects;
        disableAllConnectedProjects();
        addConnectedProjectsToVisitedList();
    }

    /**
     * Every connected project counts as visited as soon as a configuration lists it.
     */
    private static void addConnectedProjectsToVisitedList() {
        if (connectedProjects == null || connectedProjects.isEmpty()) return;
        for (ConnectProjectDetail projectDetail: connectedProjects) {
            projectIDVisitedMap.add(projectDetail.projectId);
        }
    }

    /**
     * Disables the param of each connected project that has an entry in projectParamContextIdMap;
     * projects without one are skipped.
     */
    private static void disableAllConnectedProjects() {
        if (connectedProjects == null ||connectedProjects.isEmpty()) return;
        for (ConnectProjectDetail projectDetail: connectedProjects) {
            String paramID = projectParamContextIdMap.get(projectDetail.projectId);
            if (StringUtils.isNullOrEmpty(paramID)) continue;
            ProjectParam projectParam = projectParamMap.get(paramID);
            projectParam.setEnabled(false);
        }
    }

    /**
     * Returns the first connected project whose projectId equals the argument, or null.
     */
    public static ConnectProjectDetail getConnectedProject(String projectId) {
        if (connectedProjects == null || connectedProjects.isEmpty()) return null;

        for (ConnectProjectDetail detail: connectedProjects) {
            if (detail.projectId.equals(projectId)) return detail;
        }
        return null;
    }

    /**
     * Starts from the saved completion map and adds false for each configured project not yet in
     * it, so completed entries stay true. It also records each deploymentId's alias key; if two
     * keys share a deploymentId, the later one in iteration order wins.
     */
    private static void initProjectCompletedMap() {
        projectCompletedMap = LeapSharedPref.getInstance().getProjectCompletedMap();
        for (Map.Entry<String, ProjectParam> entry: projectParamMap.entrySet()) {
            ProjectParam projectParam = entry.getValue();
            if (!projectCompletedMap.containsKey(projectParam.deploymentId)) {
                projectCompletedMap.put(projectParam.deploymentId, false);
            }
            projectParamContextIdMap.put(projectParam.deploymentId, entry.getKey());
        }
    }

    /**
     * The first call runs extractConfig; later calls merge lists and maps into the existing ones.
     * The merge does not rerun initFrequencyMapping, initParam or initialiseDisabledExperiences,
     * so counters for newly added discoveries are not loaded from preferences here.
     */
    public static void addConfig(LeapConfig config) {
        if (config == null) return;

        if (!isConfigAlreadySet) {
            // initialize data members
            extractConfig(config);
            return;
        }
        assists.addAll(config.assists);
        if (config.nativeIdentifiers != null) {
            nativeIdentifierMap.putAll(config.nativeIdentifiers);
        }
        if (config.webIdentifiers != null) {
            webIdentifierMap.putAll(config.webIdentifiers);
        }
        if (config.discoveryList != null) {
            discoveryList.addAll(config.discoveryList);
        }
        leapLanguages.addAll(config.languages);
        webViewInfoList.addAll(config.webViewInfoList);
        LocaleSounds localeSounds = config.localeSounds;
        if (localeSounds != null) {
            soundsMap.putAll(localeSounds.localeSoundInfoMap);
        }
        leapFlows.addAll(config.flows);
        iconSettingMap.putAll(config.iconSettingsMap);
        AUIContent auiContent = config.auiContent;
        if (auiContent != null) {
            extractAUIContent(auiContent);
        }
        // Content cleanup runs here on the merged file map, and updateStatus below runs it again
        // after project completion is recomputed.
        FileUtils.deleteUnusedContent(auiContentFileMap);
        projectParamMap.putAll(config.projectParamMap);
        initProjectCompletedMap();
        updateStatus(discoveryList, assists, leapFlows, iconSettingMap, leapLanguages, auiContentFileMap, localeSounds);

        connectedProjects.addAll(config.connectedProjects);
        disableAllConnectedProjects();
        addConnectedProjectsToVisitedList();
    }

    /**
     * Sets status for discoveries, assists and flows, then deletes content files and sounds based
     * on the maps and lists passed in.
     */
    public static void updateStatus(List<LeapFlowDiscovery> discoveryList, List<Assist> assists, List<Flow> flows,
                                    Map<String, IconSetting> iconSettingMap, List<LeapLanguage> languages,
                                    Map<String, String> auiContentMap, LocaleSounds localeSounds) {
        StatusUtils.setStatusForDiscovery(discoveryList, iconSettingMap, localeSounds);
        StatusUtils.setStatusForAssist(assists, localeSounds);
        StatusUtils.setStatusForFlows(flows, localeSounds);
        FileUtils.deleteUnusedContent(auiContentMap);
        FileUtils.deleteUnusedSounds(languages, localeSounds);
    }

    /**
     * Builds the alias through LeapConfig.getProjectAlias from the numeric ID and prefix; returns
     * null when the map is null or empty or has no such key.
     */
    public static ProjectParam getProjectParamFromContextId(int id, String startWith) {
        if (projectParamMap == null || projectParamMap.isEmpty()) return null;

        String projectAlias = getAliasForProject(id, startWith);
        return projectParamMap.get(projectAlias);
    }

    private static String getAliasForProject(int id, String startWith) {
        String contextId = String.valueOf(id);
        return LeapConfig.getProjectAlias(contextId, startWith);
    }

    /**
     * Sets the active flag on the param found for that alias and puts it back under the same key;
     * an unknown alias changes nothing.
     */
    public static void updateProjectParamFromContextId(int id, String startWith, boolean isProjectActive) {
        ProjectParam projectParam = getProjectParamFromContextId(id, startWith);
        if (projectParam == null) return;
        projectParam.isProjectActive = isProjectActive;

        String projectAlias = getAliasForProject(id, startWith);
        projectParamMap.put(projectAlias, projectParam);
    }

    /**
     * Loads the disabled set from preferences only while it is null; reset() sets it back to null
     * so a later configuration reloads it.
     */
    private static void initialiseDisabledExperiences() {
        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) return;
        if (disabledProjectProjectIDSet == null) {
            disabledProjectProjectIDSet = new HashSet<>();
            disabledProjectProjectIDSet = leapSharedPref.getDisabledExpProjectIDs();
        }
    }

    /**
     * Loads counters only for discoveries that have a termination frequency with that specific
     * limit set to something other than -1; other discoveries have no entry and read as 0.
     */
    private static void initFrequencyMapping() {
        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) return;
        if (discoveryList != null) {
            for (LeapFlowDiscovery discovery : discoveryList) {
                if ((discovery.flowTerminationFrequency != null) && discovery.flowTerminationFrequency.perApp != -1) {
                    int perAppFrequency = leapSharedPref.getDiscoveryPerAppFrequency(discovery.id);
                    discoveryPerAppFrequencyWJiny.put(discovery.id, perAppFrequency);
                }
                if (discovery.flowTerminationFrequency!= null && discovery.flowTerminationFrequency.nSession != -1) {
                    int nSessionFrequency = leapSharedPref.getNSessionFrequency(discovery.id);
                    discoveryNSessionFrequency.put(discovery.id, nSessionFrequency);
                }
                if (discovery.flowTerminationFrequency!= null && discovery.flowTerminationFrequency.nDismissedByUser != -1) {
                    int nDismissByUserFrequency = leapSharedPref.getNDismissByUserFrequency(discovery.id);
                    discoveryNDismissedByUserFrequency.put(discovery.id, nDismissByUserFrequency);
                }
            }
        }
    }

    /**
     * Falls back to the literal default when params is null. A saved language selection overrides
     * audioLocale, and appLocale always starts equal to defaultAppLocale.
     */
    private static void initParam() {
        defaultAppLocale = "ang";
        if (params != null) {
            defaultAppLocale = params.defaultAppLocale;
            viewAlphaIgnoreLimit = params.viewAlphaIgnoreLimit;
        }
        String languageSelected = LeapSharedPref.getInstance().getLanguageSelected();
        if (languageSelected != null) {
            audioLocale = languageSelected;
        }
        appLocale = defaultAppLocale;
    }

    /**
     * Returns false for null or for the WebView already held, so the interface is not registered
     * twice. Otherwise it swaps the reference and returns true before the posted work has run.
     */
    public static boolean setWebView(final WebView webView) {
        if (webView == null) return false;

        //check if weak reference already exist
        if (webViewWeakReference != null) {
            if (webView.equals(webViewWeakReference.get())) return false;
        }

        if (webViewWeakReference != null) {
            webViewWeakReference.clear();
        }
        webViewWeakReference = new WeakReference<>(webView);
        // WebView methods must be called on the main thread, so the scale read and the interface
        // registration are posted there.
        LeapCoreInternal.getAppExecutors().mainThread().post(new Runnable() {
            @Override
            public void run() {
                webViewScale = webView.getScale();
                addJinyWebEventInterface(webView);
            }
        });
        return true;
    }

    public static WebView getWebView() {
        if (webViewWeakReference == null) return null;
        return webViewWeakReference.get();
    }

    /**
     * The literal versionName is only a fallback; when package info is found, it is replaced by
     * the app's own versionName and versionCode.
     */
    public static void setDeviceInfo(Context context) {
        deviceInfo = new DeviceInfo();
        deviceInfo.osVersion = String.valueOf(Build.VERSION.SDK_INT);
        deviceInfo.device = Build.DEVICE;
        deviceInfo.manufacturer = Build.MANUFACTURER;
        deviceInfo.product = Build.PRODUCT;
        deviceInfo.versionName = "1.3.2";

        PackageInfo pkgInfo = AppUtils.getPackageInfo(context);
        if (pkgInfo != null) {
            // These dates are what the elapsed-time methods read, so they exist only after this
            // call finds package info.
            firstInstallDate = new Date(pkgInfo.firstInstallTime);

            // firstInstallTimeStamp
            defaultUsrStrProperties.put("firstInstallTimeStamp", AppUtils.getTimestamp(firstInstallDate));

            lastUpdateDate = new Date(pkgInfo.lastUpdateTime);

            // lastUpdateTimeStamp
            defaultUsrStrProperties.put("lastUpdateTimeStamp", AppUtils.getTimestamp(lastUpdateDate));

            deviceInfo.versionCode = AppUtils.getAppVersionCode(pkgInfo);
            deviceInfo.versionName = pkgInfo.versionName;
        }
    }

    /**
     * Exposes the LeapDiscoveryInterface singleton to page scripts under the name
     * "LEAP_JS_EVENTINTERFACE" and keeps a reference to it.
     */
    @SuppressLint("AddJavascriptInterface")
    private static void addJinyWebEventInterface(final WebView webView) {
        LeapDiscoveryInterface leapDiscoveryInterface = LeapDiscoveryInterface.getInstance();
        webView.addJavascriptInterface(leapDiscoveryInterface, "LEAP_JS_EVENTINTERFACE");
        LeapCoreCache.leapDiscoveryInterface = leapDiscoveryInterface;
    }

    /**
     * False for any discovery id that has never been set.
     */
    public static boolean isNSessionVisitedForDiscovery(int discoveryID) {
        return discoveryNSessionVisited.get(discoveryID);
    }

    /**
     * Groups identifiers by activity name, merging into any existing per-activity map. Entries
     * with a null value or an empty activity name are skipped, and a repeated identifier key
     * replaces the earlier entry. Example: "btn" with activity "Main" ends up at
     * activityNativeIdentifierMap["Main"]["btn"].
     */
    public static void updateActivityIdentifierMap(Map<String, NativeViewIdentifier> nativeIdentifiersMap) {
        if (nativeIdentifiersMap == null || nativeIdentifiersMap.isEmpty()) return;

        for (Map.Entry<String, NativeViewIdentifier> nativeViewIdentifierEntry : nativeIdentifiersMap.entrySet()) {
            String identifier = nativeViewIdentifierEntry.getKey();
            NativeViewIdentifier nativeViewIdentifier = nativeViewIdentifierEntry.getValue();
            if (nativeViewIdentifier == null) continue;
            String activityName = nativeViewIdentifier.activityName;
            if (StringUtils.isNullOrEmpty(activityName)) continue;
            Map<String, NativeViewIdentifier> activityIdentifiers = activityNativeIdentifierMap.get(activityName);
            if (activityIdentifiers == null) {
                activityIdentifiers = new HashMap<>();
            }
            activityIdentifiers.put(identifier, nativeViewIdentifier);
            activityNativeIdentifierMap.put(activityName, activityIdentifiers);
        }
        LeapCoreLogger.debugCore(activityNativeIdentifierMap.toString());
    }

    /**
     * The in-memory flag is always set, but it is persisted only outside preview mode, so preview
     * completions are lost on restart.
     */
    public static void setFlowCompletion(int discoveryId) {
        flowCompletedMap.put(discoveryId, true);
        if (isPreviewModeON) return;

        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref != null) {
            leapSharedPref.setFlowCompleted(discoveryId);
        }
    }

    /**
     * A null or empty ID is logged and ignored. Otherwise, as with flows, the flag is persisted
     * only outside preview mode.
     */
    public static void setProjectCompletion(String projectId) {
        if (StringUtils.isNullOrEmpty(projectId)) {
            LeapCoreLogger.debugCore("LeapCoreCache setProjectCompletion(), null projectId");
            return;
        }
        projectCompletedMap.put(projectId, true);
        if (isPreviewModeON) return;

        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref != null) {
            leapSharedPref.setProjectCompleted(projectId);
        }
    }

    /**
     * Unlike the completion setters, this one persists even in preview mode.
     */
    public static void setDiscoveryDismissByUser(int discoveryID) {
        discoveryDismissByUserMap.put(discoveryID, true);

        LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
        if (leapSharedPref == null) return;
        leapSharedPref.setDiscoveryDismissByUser(discoveryID);
    }

    /**
     * Both lookups return false for ids that were never recorded.
     */
    public static boolean isDiscoveryDismissedByUserOnce(int discoveryID) {
        return discoveryDismissByUserMap.get(discoveryID);
    }

    public static boolean isFlowCompletedOnce(int discoveryID) {
        return flowCompletedMap.get(discoveryID);
    }

    /**
     * True only when every ID in the set is marked true; an empty or null set, or any unknown ID,
     * gives false.
     */
    public static boolean isFlowMenuCompleted(Set<String> projectsSet) {
        if (projectsSet == null || projectsSet.isEmpty()) return false;

        for (String projectID : projectsSet) {
            Boolean isCompleted = projectCompletedMap.get(projectID);
            if (isCompleted == null || !isCompleted) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the locale only when exactly one is offered; an empty or multi-entry list leaves the
     * selection unchanged.
     */
    public static void setAudioLocale(List<String> localeList) {
        if (localeList != null && (localeList.size() == 1)) {
            setLanguageSelected(localeList.get(0));
        }
    }

    /**
     * Updates the in-memory audio locale and saves it, so initParam picks it up again on the next
     * configuration.
     */
    public static void setLanguageSelected(String localeCode) {
        audioLocale = localeCode;
        LeapSharedPref.getInstance().setLanguageSelected(localeCode);
    }

    /**
     * False for a null or empty ID and whenever the disabled set has not been loaded.
     */
    public static boolean isExpDisabledForProject(String projectID) {
        if (StringUtils.isNullOrEmpty(projectID)) return false;
        return (disabledProjectProjectIDSet != null) && (disabledProjectProjectIDSet.size() != 0) && disabledProjectProjectIDSet.contains(projectID);
    }

    public static void cacheNewWindowParameters(Point displaySize) {
        screenWidth = displaySize.x;
        screenHeight = displaySize.y;
    }

    /**
     * Returns most of the cache to its initial values. Several fields are left as they are:
     * projectParamMap, embeddedProjectMap, startProjectSet, projectIDsSet, connectedProjects, the
     * user property maps, sessionLastOnPause and the counters loaded from preferences.
     */
    public static void reset() {
        isConfigResponseReceived = false;
        apiKey = null;

        screenWidth = -1;
        screenHeight = -1;

        audioLocale = null;
        appLocale = null;

        leapElementActionCallbacks = null;

        if (leapFlows != null) leapFlows.clear();

        assists = null;
        params = null;

        sessionId = null;

        if (nativeIdentifierMap != null) nativeIdentifierMap.clear();

        if (activityNativeIdentifierMap != null) activityNativeIdentifierMap.clear();

        if (webIdentifierMap != null) webIdentifierMap.clear();

        if (identifiedViewMap != null) identifiedViewMap.clear();

        filteredViewHierarchy = null;

        if (discoveryList != null) discoveryList.clear();

        // Only the reference is dropped; the JavaScript interface already added to that WebView is
        // not removed here.
        webViewWeakReference = null;
        webViewScale = -1;
        isLogEnabled = true;
        configVersion = null;

        if (soundsMap != null) soundsMap.clear();

        defaultAppLocale = "ang";

        if (fileDownloadStatusMap != null) fileDownloadStatusMap.clear();

        if (contextAliasDownloadStatus != null) contextAliasDownloadStatus.clear();

        if (auiContentFileMap != null) auiContentFileMap.clear();

        if (auiContentUrlMap != null) auiContentUrlMap.clear();

        contentBaseUrl = null;

        leapLanguages = null;

        discoveryPerAppFrequencyWJiny.clear();
        discoveryNSessionFrequency.clear();
        discoveryNDismissedByUserFrequency.clear();
        if (discoveryNSessionVisited != null) discoveryNSessionVisited.clear();
        if (discoveryDismissByUserMap != null) discoveryDismissByUserMap.clear();
        if (flowCompletedMap != null) flowCompletedMap.clear();

        if (projectCompletedMap != null) projectCompletedMap.clear();
        if (projectParamContextIdMap != null) projectParamContextIdMap.clear();

        if (webViewInfoList != null) webViewInfoList.clear();
        leapDiscoveryInterface = null;
        if (iconSettingMap != null) iconSettingMap.clear();
        // Setting this to null, rather than clearing it, makes initialiseDisabledExperiences
        // reload it from preferences on the next configuration.
        disabledProjectProjectIDSet = null;
        isLanguageNotSelected = true;
        instance = null;
        // Makes the next addConfig take the full extractConfig path again.
        isConfigAlreadySet = false;

        if (projectIDVisitedMap != null) projectIDVisitedMap.clear();
        if (defaultAccessibilityTextMap != null) defaultAccessibilityTextMap.clear();
    }

}
