/*
 * Holds the SDK's process-wide state in static fields and mirrors part of it in LeapSharedPref.
 * init records the app key and a fresh session id, restores counters and flags from preferences,
 * and reads device and package details. setProjectConfig then installs a downloaded configuration:
 * it reorders languages, loads per-discovery frequency counts and resolves local asset paths.
 * Session, time and custom properties live in four maps and are written through to preferences as
 * they change. Discovery frequency, dismissal and completion updates go both to in-memory arrays
 * and to preferences, and reset empties most of this state for reuse.
 */
package is.leap.android.core.data;

import android.annotation.SuppressLint;
import android.app.Application;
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
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapEventActionListener;
import is.leap.android.core.LeapLog;
import is.leap.android.core.c.AppInfo;
import is.leap.android.core.contextdetection.web.JsEventInterface;
import is.leap.android.core.data.model.AuiContent;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.DefaultLanguage;
import is.leap.android.core.data.model.DiscoverySounds;
import is.leap.android.core.data.model.Flow;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.NativeIdentifier;
import is.leap.android.core.data.model.ProjectConfig;
import is.leap.android.core.data.model.ProjectParameters;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.ViewState;
import is.leap.android.core.data.model.WebIdentifier;
import is.leap.android.core.data.model.WebViewConfig;
import is.leap.android.core.util.ContextLocalization;
import is.leap.android.core.util.DateUtils;
import is.leap.android.core.util.FileUtils;
import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Static cache of the project configuration, session properties and discovery state */
public class LeapCoreCache {

    /**
     * reset puts this back to false; no method here sets it to true.
     */
    public static boolean isSdkReady;

    /**
     * Starts true and init sets it true again; no method here clears it.
     */
    public static boolean isLeapEnabled = true;
    public static String appKey;
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Language the user picked. loadFromSharedPref restores it, setLanguageSelected updates it,
     * and initLocales overwrites it when a saved selection exists.
     */
    public static String audioLocale;
    /**
     * initLocales sets this to the same value as audioLanguageCode, which is the default
     * language's locale.
     */
    public static String currentLocale;

    /**
     * Held weakly so the cache never keeps the listener alive; getLeapEventActionListener returns
     * null once it is collected or was never set.
     */
    public static WeakReference<LeapEventActionListener> leapEventActionListenerWrf;

    /**
     * setProjectConfig replaces this with the config's flow list, which may be null; getFlow
     * guards for that.
     */
    private static  List<Flow> flows = new ArrayList<>();

    // Native Assists
    public static List<Assist> nativeAssists;

    // Web Assists
    public static List<Assist> webAssists;

    /**
     * setProjectConfig fills this with DefaultLanguage.createDefault only while it is still null,
     * and initLocales copies its locale into audioLanguageCode.
     */
    public static DefaultLanguage defaultLanguage;
    /**
     * A new dash-free random UUID on each init call.
     */
    public static String sessionUuid;

    /**
     * Fallback counts the frequency getters return when a stored count is negative.
     */
    private static final int DEFAULT_PER_APP_FREQUENCY = 0;
    private static final int DEFAULT_SESSION_FREQUENCY = 0;
    private static final int DEFAULT_DISMISS_BY_USER_FREQUENCY = 0;

    /**
     * Taken from the Application in init.
     */
    public static String packageName;

    /**
     * Restored from preferences. updateSessionProperties writes it back and also adds it to the
     * session properties as leapId.
     */
    public static String leapUid;
    /**
     * Replaced by the config's map only when the config supplies one, so a config without
     * identifiers keeps the previous ones.
     */
    public static Map<String, NativeIdentifier> nativeIdentifiers = new HashMap<>();
    /**
     * Maps locale to (identifier key to identifier); setLocalizedNativeIdentifiers builds it up.
     */
    public static Map<String, Map<String, NativeIdentifier>> nativeIdentifiersByLocale = new HashMap<>();
    public static Map<String, WebIdentifier> webIdentifiers = new HashMap<>();
    /**
     * Read by isViewHidden, isViewUnavailable and getVisibleView; a key with no entry counts as
     * hidden and unavailable.
     */
    public static Map<String, ViewState> viewsByKey = new HashMap<>();
    // Discoveries
    public static List<LeapFlowDiscovery> flowDiscoveryList = new ArrayList<>();

    /**
     * Its order drives sortLanguages, which looks at only the first two or three entries.
     */
    public static List<String> supportedLocales = new ArrayList<>();

    /**
     * Weak so a destroyed WebView can still be collected; setWebView replaces it.
     */
    public static WeakReference<WebView> webViewRef;
    /**
     * Set on the main thread from WebView.getScale after setWebView stores a new view.
     */
    public static float webViewScale;

    public static boolean isLogEnabled = true;

    // Device and app details
    public static AppInfo deviceInfo;

    public static String configVersion;
    /**
     * Locale-to-sounds map from the config's discoverySounds; it is passed to
     * FileUtils.deleteUnusedSounds alongside localeSoundsCache.
     */
    public static Map<String, List<SoundInfo>> localeSounds = new HashMap<>();
    /**
     * Starts as "ang" and reset restores that value; initLocales overwrites it with the default
     * language's locale.
     */
    public static String audioLanguageCode = "ang";

    public static Map<String, Map<String, Integer>> fileDownloadStatusMap = new HashMap<>();    // To track download status for each language of a file
    public static Map<String, Integer> contextAliasDownloadStatus = new HashMap<>();    // To track download status for a context alias

    public static Map<String, String> fileLocalPaths = new HashMap<>();    // Maps each asset link to its local path
    /**
     * With alias "home" and link "a/b.png" the key is "homea/b.png": alias and link are joined
     * with no separator.
     */
    public static Map<String, String> localPathsByKey = new HashMap<>();    // Maps alias + asset link to its local path
    /**
     * Alias of the latest AuiContent. It is set before the links are checked, so it changes even
     * when the content has no links.
     */
    public static String currentAlias;

    public static boolean isInitialized;
    /**
     * Set from the config and may be null; sortLanguages reorders it in place.
     */
    public static List<LeapLanguage> languages;

    /**
     * Counts keyed by discovery id. loadFrequencies loads them from preferences and the increment
     * methods raise them.
     */
    private static final SparseIntArray perAppFrequency = new SparseIntArray();
    private static final SparseIntArray sessionFrequency = new SparseIntArray();
    private static final SparseIntArray dismissByUserFrequency = new SparseIntArray();

    /**
     * Maps each configured language's locale to its sounds, filled by setDiscoverySounds; a locale
     * with no sounds maps to null.
     */
    public static Map<String, List<SoundInfo>> localeSoundsCache = new HashMap<>();
    /**
     * Flow id to flag, read by isFlowSet, where an id with no entry reads as false.
     */
    public static SparseBooleanArray isFlowSetMap = new SparseBooleanArray();
    /**
     * loadFromSharedPref swaps both arrays for the ones preferences return; after that, each
     * setter writes to both the array and preferences.
     */
    private static SparseBooleanArray discoveryDismissedByUserMap = new SparseBooleanArray();
    private static SparseBooleanArray flowCompletedMap = new SparseBooleanArray();
    public static List<WebViewConfig> webViewConfigs;
    public static JsEventInterface jsInterface;
    /**
     * Keyed by setting name; getDefaultIconSetting takes whichever entry the map iterates first.
     */
    public static Map<String, IconSetting> iconSettingMap;
    public static String sdkVersion = "1.0.0";
    public static IconSetting currentIconSetting;

    /**
     * Experience ids read from preferences each time a project config is installed;
     * isDiscoveryDisabled checks membership.
     */
    private static Set<Integer> disabledExperiences = new HashSet<>();
    public static boolean isPrepared;
    public static boolean isLanguageNotSelected = true;
    public static String auiSdkVersion;
    /**
     * Keys carry a "discovery_" or "assist_" prefix from buildDiscoveryStateKey; the map is taken
     * as is from the config.
     */
    public static Map<String, ProjectParameters> discoveryStates;

    /**
     * Sorts each property by value type and then saves the whole map. Null or empty-text values
     * become null string entries and Long values go to the long map. A Date stores a formatted
     * timestamp under "timeStamp_" plus the key and its age in seconds under the key. Anything
     * else, including an Integer, is stored as its string form.
     */
    public static void setCustomProperties(Map<String, Object> properties) {
        if (properties == null || properties.isEmpty())
            return;

        // collected separately so the map is not modified while it is iterated
        Map<String, Object> timeStampProperties = new HashMap<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // An empty string and a value whose toString is empty are treated alike and stored as
            // null.
            if (value == null || value.toString().isEmpty()) {
                customStringProperties.put(key, null);
                continue;
            }

            if (value instanceof java.lang.Long) {
                customLongProperties.put(key, (java.lang.Long) value);
            } else if (value instanceof Date) {
                Date valueDate = (Date) value;
                // For key "signup", a Date 90 seconds ago yields "timeStamp_signup" holding the
                // formatted text and "signup" holding 90 in the long map.
                customStringProperties.put("timeStamp_" + key, DateUtils.formatTimestamp(valueDate));
                customLongProperties.put(key, secondsSince(valueDate));
                timeStampProperties.put("timeStamp_" + key, DateUtils.formatTimestamp(valueDate));  // adds the timeStamp_xyz property to the map
            } else {
                customStringProperties.put(key, String.valueOf(value));
            }

        }
        // The caller's own map gains the timestamp entries, and that enlarged map is the one that
        // gets saved.
        if (!timeStampProperties.isEmpty()) {
            properties.putAll(timeStampProperties);
        }
        saveCustomProperties(properties);

    }




    /**
     * Reads the saved custom-property JSON, passes it and the new properties to
     * JsonUtils.mergeToString, and saves the returned string.
     */
    private static void saveCustomProperties(Map<String, Object> properties) {
        JSONObject jsonObject = getCustomPropertiesJson();
        String json = JsonUtils.mergeToString(jsonObject, properties);
        LeapCoreInternal.getSharedPref().saveCustomProps(json);
    }


    private static JSONObject getCustomPropertiesJson() {
        String customPropertyStr = LeapSharedPref.getInstance().getLeapCustomProperties();   //json string
        JSONObject jsonObject = JsonUtils.parse(customPropertyStr);
        return jsonObject;
    }


    /**
     * initDeviceInfo sets both dates from package info. saveTimeProperties reads them, so init
     * must run before any time or session update.
     */
    private static Date firstInstallDate;
    private static Date lastUpdateDate;
    private static long timeSinceFirstInstall;
    private static long timeSinceLastUpdate;
    private static long lastSessionTime;
    /**
     * Restored from preferences and compared against System.currentTimeMillis; -1 means no first
     * session has been recorded yet.
     */
    private static long firstSessionTime;
    /**
     * Restored from preferences and raised by one on each updateSessionProperties call.
     */
    private static int sessionCount;
    private static String deviceLanguage;
    private static String deviceLanguageCode;
    private static long totalTimeSpentOnApp;

    /**
     * Refreshes the time properties, counts a new session and records the device language and
     * leapUid. Each value goes to both the session maps and preferences; the method returns early
     * when there are no preferences.
     */
    public static void updateSessionProperties() {
        LeapSharedPref pref = LeapCoreInternal.getSharedPref();
        if (pref == null) return;
        saveTimeProperties(pref);

        // Pre-increment, so a loaded count of 4 is stored and reported as 5.
        sessionLongProperties.put("sessionCount", (long) ++sessionCount);

        pref.saveSessionCount(sessionCount);

        //device language stuff
        Locale locale = Resources.getSystem().getConfiguration().locale;
        deviceLanguage = locale.getLanguage();
        // Display names joined by a hyphen: Locale en-US under an English default locale gives
        // "English-United States".
        deviceLanguageCode = locale.getDisplayLanguage() + "-" + locale.getDisplayCountry();
        sessionStringProperties.put("deviceLanguage", deviceLanguage);
        sessionStringProperties.put("deviceLanguageCode", deviceLanguageCode);
        pref.saveDeviceLanguage(deviceLanguage);
        pref.saveDeviceLanguageCode(deviceLanguageCode);
        sessionStringProperties.put("leapId", LeapCoreCache.leapUid);
        pref.saveLeapUniqueID(LeapCoreCache.leapUid);
    }



    /**
     * initDeviceInfo, saveTimeProperties and updateSessionProperties fill the session maps;
     * setCustomProperties fills the custom maps.
     */
    public static Map<String, Long> sessionLongProperties = new HashMap<>();
    public static Map<String, String> sessionStringProperties = new HashMap<>();
    public static Map<String, String> customStringProperties = new HashMap<>();
    public static Map<String, Long> customLongProperties = new HashMap<>();



    /**
     * Clears the saved properties first, then the four in-memory maps.
     */
    public static void clearProperties() {
        clearSavedProperties();
        sessionStringProperties.clear();
        sessionLongProperties.clear();
        customStringProperties.clear();
        customLongProperties.clear();
    }



    private static void clearSavedProperties() {
        LeapSharedPref pref = LeapCoreInternal.getSharedPref();
        pref.clearProperties();
    }

    /**
     * Refreshes only the elapsed-time properties, without counting a session.
     */
    public static void updateTimeProperties() {
        LeapSharedPref pref = LeapCoreInternal.getSharedPref();
        if (pref == null) return;
        saveTimeProperties(pref);
    }


    /**
     * Elapsed times are whole seconds from each stored date to now, truncated by secondsSince.
     */
    private static void saveTimeProperties(LeapSharedPref pref) {
        pref.saveFirstInstallTimeStamp(DateUtils.formatTimestamp(firstInstallDate));   // timeStamp
        timeSinceFirstInstall = secondsSince(firstInstallDate);   // in seconds
        pref.saveLastUpdateTimeStamp(DateUtils.formatTimestamp(lastUpdateDate));   // timeStamp
        timeSinceLastUpdate = secondsSince(lastUpdateDate);   // in seconds
        sessionLongProperties.put("timeElapsedSinceFirstInstall", timeSinceFirstInstall);
        pref.saveTimeElapsedSinceFirstInstall(timeSinceFirstInstall);
        sessionLongProperties.put("timeElapsedSinceLastUpdate", timeSinceLastUpdate);
        pref.saveTimeElapsedSinceLastUpdate(timeSinceLastUpdate);
        // Because -1 marks no first session, the first call records the current time and reports 0
        // elapsed seconds.
        if (firstSessionTime == -1) {
            firstSessionTime = System.currentTimeMillis();
        }
        // A first session 7,250 ms ago gives 7 seconds.
        long timeElapsedSinceFirstSession = (System.currentTimeMillis() - firstSessionTime) / 1000;  // in seconds
        sessionLongProperties.put("timeElapsedSinceFirstSession", Long.valueOf(timeElapsedSinceFirstSession));
        pref.saveTimeElapsedSinceFirstSession(firstSessionTime);
        // Reports the stored lastSessionTime unchanged; only updateTimeSinceLastSession alters it.
        sessionLongProperties.put("timeElapsedSinceLastSession", lastSessionTime);
        pref.saveTimeElapsedSinceLastSession(lastSessionTime);
    }

    /**
     * Running total in whatever unit callers pass: 120 then 30 gives 150, and each call saves the
     * new total.
     */
    public static void addTimeSpentOnApp(long time) {
        totalTimeSpentOnApp += time;
        sessionLongProperties.put("totalTimeSpentOnApp", Long.valueOf(totalTimeSpentOnApp));
        LeapCoreInternal.getSharedPref().saveTotalTimeSpentOnApp(totalTimeSpentOnApp);
    }

    /**
     * @param date
     * @return seconds elapsed since the date
     */
    private static long secondsSince(Date date) {
        // Integer division truncates, so 1,999 ms gives 1; a date in the future gives a negative
        // result.
        return (System.currentTimeMillis() - date.getTime()) / 1000;
    }

    /**
     * Writes the in-memory custom maps into the saved JSON via JsonUtils.putProperties. On a
     * JSONException the stack trace is printed and nothing is saved.
     */
    public static void updateCustomProperties() {
        JSONObject jsonObject = getCustomPropertiesJson();
        try {
            JsonUtils.putProperties(jsonObject, customLongProperties, customStringProperties);
            LeapCoreInternal.getSharedPref().saveCustomProps(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets enabled to false on every stored state. Putting values back under existing keys during
     * the loop leaves the map's key set unchanged.
     */
    public static void disableAllDiscoveryStates() {
        if(discoveryStates == null || discoveryStates.isEmpty()) {
            return;
        }

        for(Map.Entry<String, ProjectParameters> entry : discoveryStates.entrySet()) {
            ProjectParameters parameters = entry.getValue();
            parameters.enabled = false;
            discoveryStates.put(entry.getKey(), parameters);
        }
    }


    public static void updateTimeSinceLastSession(long time) {
        // Replaces the stored value with time minus it: stored 200 and time 500 give 300, which is
        // then reported and saved.
        lastSessionTime = time - lastSessionTime;
        sessionLongProperties.put("timeElapsedSinceLastSession", lastSessionTime);
        LeapCoreInternal.getSharedPref().saveTimeElapsedSinceLastSession(lastSessionTime);
    }



    /**
     * Must run before the time and session updaters, which rely on the counters and install dates
     * it loads.
     */
    public static void init(Application application, String appKey) {
        isLeapEnabled = true;
        sessionUuid = StringUtils.getRandomUUIDWithoutDash();
        LeapCoreCache.appKey = appKey;
        packageName = application.getPackageName();
        loadFromSharedPref();
        // Device details come from LeapCoreInternal.getApp, not from the application argument.
        initDeviceInfo(LeapCoreInternal.getApp());
    }

    // Get event listener
    public static LeapEventActionListener getLeapEventActionListener() {
        return leapEventActionListenerWrf == null ? null : leapEventActionListenerWrf.get();
    }

    /**
     * An id with no entry reads as 0, so the first call stores 1; the new count goes to both the
     * array and preferences.
     */
    public static void incrementPerAppFrequency(int discoveryId) {
        int frequency = getPerAppFrequency(discoveryId);
        frequency++;

        setPerAppFrequency(discoveryId, frequency);

        LeapCoreInternal.getSharedPref().setPerAppFrequencyForDiscovery(discoveryId, frequency);
    }

    private static void setPerAppFrequency(int discoveryId, Integer frequency) {
        perAppFrequency.put(discoveryId, frequency);
    }

    /**
     * SparseIntArray.get returns 0 for an unknown id, so unknown ids and negative counts both
     * yield 0.
     */
    public static int getSessionFrequency(int discoveryId) {
        Integer frequency = sessionFrequency.get(discoveryId);

        if (frequency == null || frequency < 0) {
            return DEFAULT_SESSION_FREQUENCY;
        }

        return frequency;
    }

    public static int getDismissByUserFrequency(int discoveryId) {
        Integer frequency = dismissByUserFrequency.get(discoveryId);

        if (frequency == null || frequency < 0) {
            return DEFAULT_DISMISS_BY_USER_FREQUENCY;
        }

        return frequency;
    }

    public static int getPerAppFrequency(int discoveryId) {
        Integer frequency = perAppFrequency.get(discoveryId);

        if (frequency == null || frequency < 0) {
            return DEFAULT_PER_APP_FREQUENCY;
        }

        return frequency;
    }

    /**
     * The frequency is expired once the count reaches the limit. Count 3 with limit 3 is expired,
     * and a limit of 0 or below is always expired.
     */
    public static boolean isSessionFrequencyExpired(int discoveryId, int perSessionFrequency) {
        int frequency = getSessionFrequency(discoveryId);
        return frequency >= perSessionFrequency;    //is frequency expired for that flow for that session
    }
    /**
     * Same rule for dismissals: 2 dismissals against a limit of 2 counts as expired.
     */
    public static boolean isDismissByUserFrequencyExpired(int discoveryId, int dismissByUserFrequency) {
        int frequency = getDismissByUserFrequency(discoveryId);
        return frequency >= dismissByUserFrequency; //is the dismiss by user limit reached for that flow
    }


    /**
     * @param discoveryId
     * @param perAppFrequency
     * @return boolean -> is expired
     */
    public static boolean isPerAppFrequencyExpired(int discoveryId, int perAppFrequency) {
        // With 0 shows so far and a limit of 1 this is false; one incrementPerAppFrequency call
        // makes it true.
        return getPerAppFrequency(discoveryId) >= perAppFrequency;    //is frequency expired for that flow for this app
    }

    /**
     * Raises this session's count and saves it to preferences as well.
     */
    public static void incrementSessionFrequency(int discoveryId) {
        int frequency = getSessionFrequency(discoveryId);
        //increment
        frequency++;

        sessionFrequency.put(discoveryId, frequency);

        LeapCoreInternal.getSharedPref().setNSessionFrequency(discoveryId, frequency);
    }
    /**
     * Same pattern as incrementSessionFrequency, applied to user dismissals.
     */
    public static void incrementDismissByUserFrequency(int discoveryId) {
        int frequency = getDismissByUserFrequency(discoveryId);
        //increment
        frequency++;

        dismissByUserFrequency.put(discoveryId, frequency);

        LeapCoreInternal.getSharedPref().setNDismissByUserFrequency(discoveryId, frequency);
    }



    /**
     * Expects preferences to be available. Each counter and each flag array read here replaces the
     * in-memory value.
     */
    private static void loadFromSharedPref() {
        LeapSharedPref pref = LeapCoreInternal.getSharedPref();

        leapUid = pref.getLeapUID();
        audioLocale = pref.getLanguageSelected();
        flowCompletedMap = pref.getFlowCompletedMap();
        discoveryDismissedByUserMap = pref.getDiscoveryDismissByUserMap();
        timeSinceFirstInstall = pref.getTimeElapsedSinceFirstInstall();
        timeSinceLastUpdate = pref.getTimeElapsedSinceLastUpdate();
        lastSessionTime = pref.getTimeElapsedSinceLastSession();
        sessionCount = pref.getSessionCount();
        deviceLanguage = pref.getDeviceLanguage();
        firstSessionTime = pref.getTimeElapsedSinceFirstSession();
        totalTimeSpentOnApp = pref.getTotalTimeSpentOnApp();
        deviceLanguageCode = pref.getDeviceLanguageCode();
    }

    /**
     * Linear scan that returns the first flow with the id, or null when there is no list or no
     * match.
     */
    public static Flow getFlow(int flowId) {
        if (flows == null) {
            return null;
        }
        for (Flow flow : flows) {
            if (flowId == flow.id) {
                return flow;
            }
        }
        return null;
    }

    /**
     * Hidden when no state is stored for the key or the stored state is not visible.
     */
    public static boolean isViewHidden(String viewKey) {
        ViewState viewState = viewsByKey.get(viewKey);
        if (viewState == null) {
            return true;
        }
        return !viewState.isVisible();
    }

    /**
     * Stricter than isViewHidden: a visible state whose view is null also counts as unavailable.
     */
    public static boolean isViewUnavailable(String viewKey) {
        ViewState viewState = viewsByKey.get(viewKey);
        if (viewState == null) {
            return true;
        }
        return !viewState.isVisible() || viewState.getView() == null;
    }

    /**
     * Returns the view only for a visible state, and that view itself may still be null.
     */
    public static View getVisibleView(String viewKey) {
        ViewState viewState = viewsByKey.get(viewKey);
        if (viewState != null && viewState.isVisible()) {
            return viewState.getView();
        }
        return null;
    }

    /**
     * Does nothing without sounds. Otherwise it caches each configured language's list,
     * re-localizes assists and flows, and has FileUtils drop sounds no longer referenced.
     */
    public static void setDiscoverySounds(DiscoverySounds discoverySounds) {
        if (discoverySounds == null) return;
        Map<String, List<SoundInfo>> localeSound = discoverySounds.localeSounds;
        // Caches the sounds of every language
        if (languages != null && languages.size() != 0 && localeSound != null && !localeSound.isEmpty()) {
            for (LeapLanguage lang : languages) {
                String locale = lang.locale;
                // A language missing from the sounds map caches null for its locale.
                List<SoundInfo> soundInfoList = localeSound.get(locale);
                localeSoundsCache.put(locale, soundInfoList);
            }
        }
        ContextLocalization.localizeAssists(nativeAssists);
        ContextLocalization.localizeAssists(webAssists);
        ContextLocalization.localizeFlows(flows);
        FileUtils.deleteUnusedSounds(languages, localeSoundsCache, localeSounds);
    }


    /**
     * Registers each asset link's local file path twice: under the link alone and under alias plus
     * link.
     */
    public static void setAuiContent(AuiContent auiContent) {
        if (auiContent == null) return;
        currentAlias = auiContent.alias;
        List<String> assetsLinks = auiContent.assetLinks;
        if (assetsLinks == null || assetsLinks.isEmpty()) {
            return;
        }

        for (String link : assetsLinks) {
            if (link == null || link.isEmpty()) {
                continue;
            }
            String fileName = FileUtils.getFileName(link);
            // Files sit directly in the Leap folder under the name getFileName returns, so links
            // yielding the same name share one path.
            String path = FileUtils.getLeapFolder() + "/" + fileName;
            localPathsByKey.put(currentAlias + link, path);
            fileLocalPaths.put(link, path);
        }
    }

    /**
     * Order matters here. Disabled experiences load before the languages are sorted, and
     * frequencies load after the discovery list is set. Asset paths are registered before
     * FileUtils.deleteUnusedContent reads fileLocalPaths.
     */
    public static void setProjectConfig(ProjectConfig projectConfig) {
        if (projectConfig == null) return;

        // Unlike the identifiers and discoveries below, assists, languages, web view configs,
        // flows and icon settings are replaced even with null.
        nativeAssists = projectConfig.nativeAssists;
        webAssists = projectConfig.webAssists;

        if (projectConfig.nativeIdentifiers != null) {
            nativeIdentifiers = projectConfig.nativeIdentifiers;
        }

        if (projectConfig.webIdentifiers != null) {
            webIdentifiers = projectConfig.webIdentifiers;
        }

        if (projectConfig.discoveries != null) {
            flowDiscoveryList = projectConfig.discoveries;
        }

        loadDisabledExperiences();

        languages = projectConfig.languages;

        webViewConfigs = projectConfig.flowConfigs;

        if (projectConfig.discoverySounds != null) {
            localeSounds = projectConfig.discoverySounds.localeSounds;
        }

        flows = projectConfig.flows;
        iconSettingMap = projectConfig.iconSettings;

        // A default language from an earlier config is kept; only a missing one gets the created
        // default.
        if (LeapCoreCache.defaultLanguage == null) {
            LeapCoreCache.defaultLanguage = DefaultLanguage.createDefault();
        }

        sortLanguages();

        loadFrequencies();

        initLocales();

        if (projectConfig.auiContent != null) {
            setAuiContent(projectConfig.auiContent);
        }

        ContextLocalization.localizeDiscoveries(flowDiscoveryList, iconSettingMap);
        FileUtils.deleteUnusedContent(fileLocalPaths);
        // Computed after iconSettingMap is replaced, so it comes from this config's settings.
        currentIconSetting = getDefaultIconSetting();
        discoveryStates = projectConfig.discoveryStates;
    }

    /**
     * Returns null when no states are loaded or none exists under the prefixed key.
     */
    public static ProjectParameters getDiscoveryState(int id, boolean isAssist) {
        if(discoveryStates == null || discoveryStates.isEmpty()) {
            return null;
        }

        return discoveryStates.get(buildDiscoveryStateKey(id, isAssist));
    }

    /**
     * The prefix stores an assist and a discovery with the same id under different keys.
     */
    private static String buildDiscoveryStateKey(int id, boolean isAssist) {
        return !isAssist
                ? ProjectConfig.withPrefix(String.valueOf(id), "discovery_")
                : ProjectConfig.withPrefix(String.valueOf(id), "assist_");
    }

    /**
     * No-op for an unknown key; otherwise sets enabled and stores the same object back under its
     * key.
     */
    public static void setDiscoveryStateEnabled(int id, boolean isAssist, boolean enabled) {
        ProjectParameters projectParameters = getDiscoveryState(id, isAssist);
        if(projectParameters == null) {
            return;
        }

        projectParameters.enabled = enabled;

        String key = buildDiscoveryStateKey(id, isAssist);
        discoveryStates.put(key, projectParameters);    //ProjectParameters with previous config and updated enabled with boolean
    }


    private static void loadDisabledExperiences() {
        LeapSharedPref pref = LeapCoreInternal.getSharedPref();
        if (pref == null) return;
        disabledExperiences = pref.getDisabledExperiences();
    }

    /**
     * Which entry counts as first depends on the map's iteration order; with no settings a created
     * default is returned.
     */
    private static IconSetting getDefaultIconSetting() {
        if (iconSettingMap != null && !iconSettingMap.isEmpty()) {
            String key = (String) iconSettingMap.keySet().toArray()[0];
            return iconSettingMap.get(key);
        }
        return IconSetting.createDefault();
    }

    /**
     * Loads a saved count only for discoveries whose matching limit exists and is not -1. Other
     * discoveries keep any earlier in-memory count.
     */
    private static void loadFrequencies() {
        LeapSharedPref pref = LeapCoreInternal.getSharedPref();
        if (flowDiscoveryList != null) {
            for (LeapFlowDiscovery flowDiscovery : flowDiscoveryList) {
                if (flowDiscovery.flowTerminationFrequency != null && flowDiscovery.flowTerminationFrequency.perApp != -1) {
                    int frequency = pref.getDiscoveryPerAppFrequency(flowDiscovery.id);
                    setPerAppFrequency(flowDiscovery.id, frequency);
                }
                if (flowDiscovery.flowTerminationFrequency != null && flowDiscovery.flowTerminationFrequency.nSession != -1) {
                    int frequency = pref.getNSessionFrequency(flowDiscovery.id);
                    sessionFrequency.put(flowDiscovery.id, frequency);
                }
                if (flowDiscovery.flowTerminationFrequency != null && flowDiscovery.flowTerminationFrequency.nDismissByUser != -1) {
                    int frequency = pref.getNDismissByUserFrequency(flowDiscovery.id);
                    dismissByUserFrequency.put(flowDiscovery.id, frequency);
                }
            }
        }
    }

    /**
     * currentLocale follows the default language, while audioLocale keeps its value unless
     * preferences hold a user selection.
     */
    private static void initLocales() {
        audioLanguageCode = "ang";
        if (defaultLanguage != null) {
            audioLanguageCode = defaultLanguage.locale;
        }
        String locale = LeapSharedPref.getInstance().getLanguageSelected();    //Assigned by User
        if (locale != null) {
            audioLocale = locale;
        }
        currentLocale = audioLanguageCode;
    }

    //moves the languages matching the first supported locales to the front of the list
    private static void sortLanguages() {
        // There is nothing to reorder with fewer than two languages or fewer than two supported
        // locales.
        if (languages == null || languages.size() <= 1) return;
        if(supportedLocales == null || supportedLocales.isEmpty() || supportedLocales.size() == 1) return;

        String locale1;
        LeapLanguage leapLanguage1;
        String locale2;
        LeapLanguage leapLanguage2;
        String locale3;
        LeapLanguage leapLanguage3;

        // With exactly two supported locales, only the first two languages are considered: they
        // swap when the first does not match locale1.
        if(supportedLocales.size() == 2) {
            locale1 = supportedLocales.get(0);
            String firstLocale = languages.get(0).locale;
            if(!firstLocale.equals(locale1)) {
                Collections.swap(languages, 0,1);
            }
        } else {
            // With three or more supported locales only the first three are used. The languages
            // matching them are pulled out and reinserted at the front in supported order.
            locale1 = supportedLocales.get(0);
            locale2 = supportedLocales.get(1);
            locale3 = supportedLocales.get(2);

            leapLanguage1 = null;
            leapLanguage2 = null;
            leapLanguage3 = null;

            Iterator<LeapLanguage> iterator = languages.iterator();
            while (iterator.hasNext()) {
                LeapLanguage leapLanguage = iterator.next();
                if (leapLanguage.locale.equals(locale1)) {
                    leapLanguage1 = leapLanguage;
                    iterator.remove();
                } else if (leapLanguage.locale.equals(locale2)) {
                    leapLanguage2 = leapLanguage;
                    iterator.remove();
                } else if (leapLanguage.locale.equals(locale3)) {
                    leapLanguage3 = leapLanguage;
                    iterator.remove();
                }
            }

            // Languages [fr, en, hi, de] with supported [en, hi, fr] become [en, hi, fr, de]; a
            // locale with no match is skipped without leaving a gap.
            int index = 0;
            if (leapLanguage1 != null) {
                languages.add(index++, leapLanguage1);
            }
            if (leapLanguage2 != null) {
                languages.add(index++, leapLanguage2);
            }
            if (leapLanguage3 != null) {
                languages.add(index, leapLanguage3);
            }
        }
    }

    //Web Assist Cache
    public static boolean setWebView(WebView view) {
        // Returns false for null or for the view already held, and true once a new view is stored.
        if (view == null) return false;
        if (webViewRef != null && view.equals(webViewRef.get())) {
            return false;
        }
        if (webViewRef != null) {
            webViewRef.clear();
        }
        webViewRef = new WeakReference<>(view);

        // Reading the scale and registering the interface are posted to the main thread, so they
        // can happen after this method has returned true.
        LeapCoreInternal.getAppExecutors().mainThread().post(new Runnable() {
            @Override
            public void run() {
                webViewScale = view.getScale();
                LeapCoreCache.addJsInterface(view);
            }
        });
        return true;
    }

    public static WebView getWebView() {
        return webViewRef == null ? null : webViewRef.get();
    }

    /**
     * When package info is unavailable, versionName keeps the preset value and the install dates
     * stay unset.
     */
    private static void initDeviceInfo(Context context) {
        deviceInfo = new AppInfo();
        String deviceName = Build.MODEL;
        deviceInfo.osVersion = String.valueOf(Build.VERSION.SDK_INT);
        deviceInfo.device = Build.DEVICE;
        deviceInfo.manufacturer = Build.MANUFACTURER;
        deviceInfo.product = Build.PRODUCT;
        deviceInfo.versionName = "1.0.0-beta1";
        Point screenSize = DateUtils.getScreenSize(context);
        deviceInfo.screenWidth = String.valueOf(screenSize.x);
        deviceInfo.screenHeight = String.valueOf(screenSize.y);
        PackageInfo packageInfo = DateUtils.getPackageInfo(context);
        if (packageInfo != null) {
            firstInstallDate = new Date(packageInfo.firstInstallTime);
            sessionStringProperties.put("firstInstallTimeStamp", DateUtils.formatTimestamp(firstInstallDate));
            deviceInfo.firstInstallTime = firstInstallDate.toString();
            lastUpdateDate = new Date(packageInfo.lastUpdateTime);
            sessionStringProperties.put("lastUpdateTimeStamp", DateUtils.formatTimestamp(lastUpdateDate));
            deviceInfo.lastUpdateTime = lastUpdateDate.toString();
            deviceInfo.versionCode = DateUtils.getVersionCode(packageInfo);
            deviceInfo.versionName = packageInfo.versionName;
        }
    }

    /**
     * Returns a one-entry map from the locale to its sounds, whose value is null when that locale
     * has none. Returns null when the locale or the sound map is missing.
     */
    public static Map<String, List<SoundInfo>> getSoundsForLocale(String audioLocale, Map<String, List<SoundInfo>> soundsByLocale) {
        if (audioLocale == null || audioLocale.isEmpty()) {
            return null;
        }

        if (soundsByLocale == null || soundsByLocale.isEmpty()) {
            return null;
        }
        List<SoundInfo> soundList = soundsByLocale.get(audioLocale);
        Map<String, List<SoundInfo>> soundMap = new HashMap<>();
        soundMap.put(audioLocale, soundList);
        return soundMap;
    }

    @SuppressLint("AddJavascriptInterface")
    private static void addJsInterface(WebView webView) {
        JsEventInterface jsEventInterface = new JsEventInterface();
        // Each call registers a new interface object under this name, and jsInterface keeps the
        // latest one.
        webView.addJavascriptInterface(jsEventInterface, "LEAP_JS_EVENTINTERFACE");

        jsInterface = jsEventInterface;

    }

    /**
     * An id with no entry reads as false.
     */
    public static boolean isFlowSet(int flowId) {
        Boolean isSet = isFlowSetMap.get(flowId);
        return isSet != null && isSet;
    }

    /**
     * Groups entries by their locale and merges them into existing per-locale maps. Entries with
     * no locale are skipped, and a repeated key overwrites the earlier one.
     */
    public static void setLocalizedNativeIdentifiers(Map<String, NativeIdentifier> localizedNativeResources) {
        if (localizedNativeResources == null || localizedNativeResources.isEmpty()) {
            return;
        }
        for (Map.Entry<String, NativeIdentifier> entry : localizedNativeResources.entrySet()) {
            String key = entry.getKey();
            NativeIdentifier value = entry.getValue();
            if(value == null || StringUtils.isNullOrEmpty(value.locale)) {
                continue;
            }
            Map<String, NativeIdentifier> nativeIdentifiersMap = nativeIdentifiersByLocale.get(value.locale);
            if (nativeIdentifiersMap == null) {
                nativeIdentifiersMap = new HashMap<>();
            }
            nativeIdentifiersMap.put(key, value);
            nativeIdentifiersByLocale.put(value.locale, nativeIdentifiersMap);
        }
        LeapLog.debug(nativeIdentifiersByLocale.toString());
    }


    /**
     * Recorded both in memory and through preferences.
     */
    public static void setFlowCompleted(int flowId) {
        flowCompletedMap.put(flowId, true);
        LeapCoreInternal.getSharedPref().setFlowCompleted(flowId);
    }

    public static void setDiscoveryDismissedByUser(int flowId) {
        discoveryDismissedByUserMap.put(flowId, true);
        LeapCoreInternal.getSharedPref().setDiscoveryDismissByUser(flowId);
    }

    public static boolean isDiscoveryDismissedByUserOnce(int flowId) {
        Boolean isSet = discoveryDismissedByUserMap.get(flowId);
        return isSet != null && isSet;
    }

    public static boolean isFlowCompletedOnce(int flowId) {
        Boolean isSet = flowCompletedMap.get(flowId);
        return isSet != null && isSet;
    }

    /**
     * Selects a language automatically only when exactly one locale is given.
     */
    public static void selectLanguageIfOnlyOne(List<String> locales) {
        if (locales != null && locales.size() == 1) {
            setLanguageSelected(locales.get(0));
        }
    }

    /**
     * Updates the in-memory selection and persists it; initLocales later reads the persisted value
     * back.
     */
    public static void setLanguageSelected(String locale) {
        audioLocale = locale;
        LeapSharedPref.getInstance().setLanguageSelected(locale);
    }

    /**
     * An id of -1 is never disabled; any other id must be in the set loaded from preferences.
     */
    public static boolean isDiscoveryDisabled(int id) {
        if(id == -1) {
            return false;
        }

        return disabledExperiences != null && disabledExperiences.size() != 0 && disabledExperiences.contains(id);
    }

    /**
     * leapUid, isInitialized, screenHeight, the time and session counters and the property maps
     * are left untouched. clearProperties clears the property maps. -1 marks the screen width and the
     * WebView scale as unknown.
     */
    public static void reset() {
        isSdkReady = false;
        appKey = null;
        screenWidth = -1;
        audioLocale = null;
        currentLocale = null;
        leapEventActionListenerWrf = null;
        // Lists and maps are emptied in place rather than replaced, so any other holder of the
        // same object also sees it empty.
        if (flows != null)
            flows.clear();
        nativeAssists = null;
        webAssists = null;
        defaultLanguage = null;
        sessionUuid = null;
        if (nativeIdentifiers != null)
            nativeIdentifiers.clear();
        if (nativeIdentifiersByLocale != null)
            nativeIdentifiersByLocale.clear();
        if (webIdentifiers != null)
            webIdentifiers.clear();
        if (viewsByKey != null)
            viewsByKey.clear();
        if (flowDiscoveryList != null)
            flowDiscoveryList.clear();
        if (supportedLocales != null)
            supportedLocales.clear();
        webViewRef = null;
        webViewScale = -1;
        isLogEnabled = true;
        deviceInfo = null;
        configVersion = null;
        if (localeSounds != null)
            localeSounds.clear();
        audioLanguageCode = "ang";
        if( fileDownloadStatusMap != null)
            fileDownloadStatusMap.clear();
        if( contextAliasDownloadStatus != null)
            contextAliasDownloadStatus.clear();
        if( fileLocalPaths != null)
            fileLocalPaths.clear();
        if(localPathsByKey != null)
            localPathsByKey.clear();
        currentAlias = null;
        languages = null;

        if(localeSoundsCache != null)
            localeSoundsCache.clear();
        if(perAppFrequency != null)
            perAppFrequency.clear();
        if(sessionFrequency != null)
            sessionFrequency.clear();
        if(dismissByUserFrequency != null)
            dismissByUserFrequency.clear();
        if(isFlowSetMap != null)
            isFlowSetMap.clear();
        if(discoveryDismissedByUserMap != null)
            discoveryDismissedByUserMap.clear();
        if(flowCompletedMap != null)
            flowCompletedMap.clear();
        // webViewConfigs, iconSettingMap and the discovery lists are the same objects
        // setProjectConfig took from the ProjectConfig. Clearing them also empties them there.
        if(webViewConfigs != null)
            webViewConfigs.clear();
        jsInterface = null;
        if(iconSettingMap != null)
            iconSettingMap.clear();
        currentIconSetting = null;
        if(disabledExperiences != null)
            disabledExperiences.clear();
        isPrepared = false;
        isLanguageNotSelected = true;
    }
}
