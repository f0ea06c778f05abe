/*
 * Holds the parsed parts of a project config: assists, flows, languages, locales, sounds,
 * discoveries, identifier maps, web views, downloadable content, icon settings and project
 * parameters. parse reads the project parameters first, derives the project directory from the
 * deployment id, then parses AUI content to get the base URL that assists, flows, icon settings
 * and discoveries use to resolve their resources. Once discoveries are parsed, each one's
 * multilingual flag is pushed onto the icon setting stored under its id. merge folds several
 * configs into one. It concatenates lists and de-duplicates languages by locale and web views by
 * equality. For map entries that share a key, the later config wins, and the first non-null base
 * URL is kept.
 */
package is.leap.android.core;

import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectConfig {
    /**
     * parse checks these keys before anything else and reads index 0 back as the project
     * parameters object.
     */
    public static final String[] PROJECT_PARAMETER_KEYS = new String[]{
            "projectParameters"
    };

    public final List<ContextTracker> assists;
    public final List<Flow> flows;

    public final List<LeapLanguage> languages;
    public final List<String> supportedLocales;

    /**
     * Sound lists keyed by locale; parse and merge both store an empty map rather than null when
     * no sounds exist.
     */
    public final Map<String, List<SoundInfo>> soundsByLocale;


    public final List<LeapFlowDiscovery> discoveries;

    /**
     * Keyed by the property names of the "nativeIdentifiers" JSON object; null when that object is
     * absent.
     */
    public final Map<String, RelativeViewRule> nativeIdentifiers;
    public final Map<String, WebElementSpec> webIdentifiers;
    public final List<ActivityIdParams> webViews;
    public final Set<ResourceRef> contents;

    /**
     * Keyed by the "iconSetting" JSON property names, which parse matches against String.valueOf
     * of each discovery id.
     */
    public final Map<String, IconSetting> iconSettings;

    /**
     * Keys are prefixed ids such as "assist_12" built by buildParamMap; after merge this holds the
     * entries of every input config.
     */
    public final Map<String, ProjectParam> projectParams;
    public final Map<String, String> defaultAccessibilityText;
    public final List<ConfigReference> connectedProjects;
    /**
     * Base URL from the AUI content, or from self-hosting; null when the config has no
     * "auiContent".
     */
    public final String baseUrl;

    public ProjectConfig(List<ContextTracker> assists, List<Flow> flows, List<LeapLanguage> languages, List<String> supportedLocales, Map<String, List<SoundInfo>> soundsByLocale, List<LeapFlowDiscovery> discoveries, Map<String, RelativeViewRule> nativeIdentifiers, Map<String, WebElementSpec> webIdentifiers, List<ActivityIdParams> webViews, Set<ResourceRef> contents, Map<String, IconSetting> iconSettings, Map<String, ProjectParam> projectParams, Map<String, String> defaultAccessibilityText, List<ConfigReference> connectedProjects, String baseUrl) {
        this.assists = assists;
        this.flows = flows;
        this.languages = languages;
        this.supportedLocales = supportedLocales;
        this.soundsByLocale = soundsByLocale;
        this.discoveries = discoveries;
        this.nativeIdentifiers = nativeIdentifiers;
        this.webIdentifiers = webIdentifiers;
        this.webViews = webViews;
        this.contents = contents;
        this.iconSettings = iconSettings;
        this.projectParams = projectParams;
        this.defaultAccessibilityText = defaultAccessibilityText;
        this.connectedProjects = connectedProjects;
        this.baseUrl = baseUrl;
    }

    /**
     * Keeps discoveries within flows by passing false for skipDiscoveryWithinFlows.
     */
    public static ProjectConfig parse(JSONObject json, String folder, String deploymentId) throws JSONException {
        return parse(json, false, folder, deploymentId);
    }

    public static ProjectConfig parse(JSONObject json, boolean skipDiscoveryWithinFlows, String folder, String deploymentId) throws JSONException {
        // A null json yields null; a missing "projectParameters" object makes getJSONObject throw
        // JSONException.
        if (json == null) return null;
        JsonUtils.checkMandatoryKeys(json, PROJECT_PARAMETER_KEYS);
        // Locales are parsed first because parseNativeIdentifiers needs them.
        List<String> supportedLocales = parseSupportedLocales(json);

        ProjectParam projectParam = ProjectParam.build(json.getJSONObject(PROJECT_PARAMETER_KEYS[0]));
        // An explicit deploymentId wins over the one in the project parameters. For example,
        // folder "cache" with deployment "d1" gives "cache/d1/".
        String projectDeploymentId = deploymentId == null ? projectParam.deploymentId : deploymentId;
        String projectDirectory = buildProjectDir(folder, projectDeploymentId);
        // Runs before AuiContent and the other parsers build local paths under projectDirectory.
        FileUtils.createFolderDirForProj(projectDirectory);

        AuiContent auiContent = AuiContent.parse(json.optJSONObject("auiContent"), projectDirectory);
        // With no "auiContent", contents stays an empty set and baseUrl stays null, and that null
        // base URL then reaches every later resource parser.
        Set<ResourceRef> contents = new HashSet<>();
        String baseUrl = null;
        if (auiContent != null && auiContent.contents != null) {
            contents = auiContent.contents;
            baseUrl = auiContent.baseUrl;
        }

        List<ContextTracker> assists = null;
        // assists is null when the key is absent but an empty list for an empty array; each
        // element is cast to JSONObject, so a non-object entry throws ClassCastException.
        JSONArray assistsArray = json.optJSONArray("assists");
        if (assistsArray != null) {
            assists = new ArrayList<>();
            for (int a = 0; a < assistsArray.length(); a++) {
                ContextTracker assist = ContextTracker.fromJson((JSONObject) assistsArray.get(a), skipDiscoveryWithinFlows, projectParam, baseUrl, projectDirectory);
                assists.add(assist);
            }
        }

        List<Flow> flows = parseFlows(json, baseUrl, projectDirectory, projectParam);

        List<LeapLanguage> languages = parseLanguages(json);
        List<ConfigReference> connectedProjects = null;
        JSONArray connectedProjectsArray = json.optJSONArray("connectedProjects");
        // Unlike assists, an empty "connectedProjects" array leaves this null. It is parsed before
        // discoveries because parseDiscoveries receives it.
        if (connectedProjectsArray != null && connectedProjectsArray.length() > 0) {
            connectedProjects = new ArrayList<>();
            for (int a = 0; a < connectedProjectsArray.length(); a++) {
                ConfigReference connectedProject = ConfigReference.fromJson((JSONObject) connectedProjectsArray.get(a));
                connectedProjects.add(connectedProject);
            }
        }

        Map<String, RelativeViewRule> nativeIdentifiers = parseNativeIdentifiers(json, supportedLocales, projectParam.projectName);
        Map<String, WebElementSpec> webIdentifiers = parseWebIdentifiers(json);

        List<ActivityIdParams> webViews = null;
        JSONArray webViewsArray = json.optJSONArray("webViewList");
        if (webViewsArray != null) {
            webViews = new ArrayList<>();
            for (int a = 0; a < webViewsArray.length(); a++) {
                ActivityIdParams webViewNode = ActivityIdParams.fromJson((JSONObject) webViewsArray.get(a));
                webViews.add(webViewNode);
            }
        }

        SoundsConfig globalLocaleSound = parseLocaleSounds(json, projectDirectory);
        Map<String, List<SoundInfo>> localeSounds = new HashMap<>();
        // With no "localeSounds" object the config keeps an empty map, not null.
        if (globalLocaleSound != null) {
            localeSounds = globalLocaleSound.soundsByLocale;
        }

        Map<String, IconSetting> iconSettings = parseIconSettings(json, baseUrl, projectDirectory);

        // Discoveries come after icon settings because the loop below updates those settings.
        List<LeapFlowDiscovery> discoveries = parseDiscoveries(json, connectedProjects, skipDiscoveryWithinFlows, projectParam, baseUrl, projectDirectory);
        // copy each discovery's multilingual flag onto its icon setting
        if (discoveries != null && !discoveries.isEmpty() && iconSettings != null) {
            for (LeapFlowDiscovery discovery : discoveries) {
                // The lookup key is the id as a string, for example id 42 reads "42". Discoveries
                // without a matching icon setting are left alone.
                IconSetting iconSetting = iconSettings.get(String.valueOf(discovery.id));
                if (iconSetting == null) continue;
                iconSetting.setShowLanguageOption(discovery.isMultiLingual());
            }
        }

        // Only the first assist, discovery and flow ids are keyed; see buildParamMap.
        Map<String, ProjectParam> allProjectParams = buildParamMap(projectParam, assists, discoveries, flows);

        Map<String, String> defaultAccessibilityVOMap = JsonUtils.toStringMap(json.optJSONObject("defaultAccessibilityText"));
        return new ProjectConfig(assists, flows, languages, supportedLocales, localeSounds, discoveries, nativeIdentifiers, webIdentifiers, webViews, contents, iconSettings, allProjectParams, defaultAccessibilityVOMap, connectedProjects, baseUrl);
    }

    /**
     * folder must be non-null. A trailing slash is added only when missing, so "cache" and
     * "cache/" with "d1" both give "cache/d1/", which ends in a slash as ResourceRef.create
     * expects.
     */
    public static String buildProjectDir(String folder, String deploymentId) {
        if (!folder.endsWith("/")) {
            folder += "/";
        }
        return folder + deploymentId + "/";
    }

    /**
     * Returns at most two entries, all mapping to the same projectParam. If there are assists,
     * only "assist_<first id>" is stored and the method returns. Otherwise the first discovery and
     * first flow ids are stored. For example, no assists, discoveries [7] and flows [3] give
     * {"discovery_7", "flow_3"}.
     */
    public static Map<String, ProjectParam> buildParamMap(ProjectParam projectParam, List<ContextTracker> assists, List<LeapFlowDiscovery> discoveries, List<Flow> flows) {
        Map<String, ProjectParam> paramMap = new HashMap<>();
        putAssistParam(projectParam, assists, paramMap, "assist_");
        if (!paramMap.isEmpty()) {
            return paramMap;
        }
        putAssistParam(projectParam, discoveries, paramMap, "discovery_");
        putFlowParam(projectParam, flows, paramMap);

        return paramMap;
    }

    public static void putAssistParam(ProjectParam projectParam, List<? extends LeapContext> assists, Map<String, ProjectParam> paramMap, String prefix) {
        if (assists == null || assists.isEmpty()) return;
        // Only the first element's id is used; an empty or null list adds nothing.
        paramMap.put(prefixed(String.valueOf(assists.get(0).id), prefix), projectParam);
    }

    public static void putFlowParam(ProjectParam projectParam, List<Flow> flows, Map<String, ProjectParam> paramMap) {
        if (flows == null || flows.isEmpty()) return;
        paramMap.put(prefixed(String.valueOf(flows.get(0).flowId), "flow_"), projectParam);
    }

    /**
     * Plain concatenation, for example ("5", "flow_") gives "flow_5".
     */
    public static String prefixed(String id, String prefix) {
        return prefix + id;
    }

    public static Map<String, IconSetting> parseIconSettings(JSONObject json, String baseUrl, String projectDirectory) throws JSONException {
        // Returns null both for a null json and for a missing "iconSetting" object; a non-object
        // value under any key makes getJSONObject throw.
        if (json == null) return null;
        Map<String, IconSetting> iconSettings = new HashMap<>();
        JSONObject iconSettingsJson = json.optJSONObject("iconSetting");
        if (iconSettingsJson == null) return null;
        Iterator<String> keys = iconSettingsJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            IconSetting iconSetting = IconSetting.build(iconSettingsJson.getJSONObject(key), baseUrl, projectDirectory);
            iconSettings.put(key, iconSetting);
        }
        return iconSettings;
    }

    public static List<String> parseSupportedLocales(JSONObject configJson) throws JSONException {
        List<String> appLocalesList = JsonUtils.getStringList(configJson, "supportedAppLocales", true);
        // A missing or empty "supportedAppLocales" list falls back to the single locale "ang", so
        // callers never see an empty list.
        if (appLocalesList == null || appLocalesList.isEmpty()) {
            appLocalesList = new ArrayList<>();
            appLocalesList.add("ang");
        }
        return appLocalesList;
    }

    public static Map<String, WebElementSpec> parseWebIdentifiers(JSONObject configJson) throws JSONException {
        // Returns null when "webIdentifiers" is absent, or an empty map when it is empty; each
        // value must be a JSON object or getJSONObject throws.
        JSONObject webIdentifiersJson = configJson.optJSONObject("webIdentifiers");
        Map<String, WebElementSpec> webIdentifiers = null;
        if (webIdentifiersJson != null) {
            webIdentifiers = new HashMap<>();
            Iterator<String> keys = webIdentifiersJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                WebElementSpec webIdentifier = WebElementSpec.fromJson(webIdentifiersJson.getJSONObject(key));
                webIdentifiers.put(key, webIdentifier);
            }
        }
        return webIdentifiers;
    }

    public static Map<String, RelativeViewRule> parseNativeIdentifiers(JSONObject configJson, List<String> appLocalesList, String projectName) throws JSONException {
        // Same null-versus-empty behaviour as parseWebIdentifiers; every rule is built with the
        // full locale list and the project name.
        JSONObject nativeIdentifiersJson = configJson.optJSONObject("nativeIdentifiers");
        Map<String, RelativeViewRule> nativeIdentifiers = null;
        if (nativeIdentifiersJson != null) {
            nativeIdentifiers = new HashMap<>();
            Iterator<String> keys = nativeIdentifiersJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                RelativeViewRule nativeIdentifier = RelativeViewRule.fromJson(nativeIdentifiersJson.getJSONObject(key), appLocalesList, projectName);
                nativeIdentifiers.put(key, nativeIdentifier);
            }
        }
        return nativeIdentifiers;
    }

    public static SoundsConfig parseLocaleSounds(JSONObject config, String projectDirectory) throws JSONException {
        JSONObject globalLocaleSoundJson = config.optJSONObject("localeSounds");
        // Null here makes parse fall back to an empty sound map.
        if (globalLocaleSoundJson != null) {
            return SoundsConfig.fromJson(globalLocaleSoundJson, projectDirectory);
        }

        return null;
    }

    public static List<LeapFlowDiscovery> parseDiscoveries(JSONObject json, List<ConfigReference> activeConnectedProjects, boolean skipDiscoveryWithinFlows, ProjectParam projectParam, String baseUrl, String projectDirectory) throws JSONException {
        List<LeapFlowDiscovery> discoveries = null;
        JSONArray discoveryArray = json.optJSONArray("discoveryList");
        if (discoveryArray != null) {
            discoveries = new ArrayList<>();
            for (int a = 0; a < discoveryArray.length(); a++) {
                // Each element is cast to JSONObject, so a non-object entry throws
                // ClassCastException; the connected projects and resource arguments pass through
                // unchanged.
                LeapFlowDiscovery discovery = LeapFlowDiscovery.fromJSON((JSONObject) discoveryArray.get(a), activeConnectedProjects, skipDiscoveryWithinFlows, projectParam, baseUrl, projectDirectory);
                discoveries.add(discovery);
            }
        }
        return discoveries;
    }

    public static List<LeapLanguage> parseLanguages(JSONObject json) throws JSONException {
        List<LeapLanguage> languages = null;
        JSONArray languagesArray = json.optJSONArray("languages");
        if (languagesArray != null) {
            languages = new ArrayList<>();
            for (int a = 0; a < languagesArray.length(); a++) {
                // Unlike the other array parsers, this uses getJSONObject, so a non-object entry
                // throws JSONException instead of ClassCastException.
                JSONObject languageJson = languagesArray.getJSONObject(a);
                LeapLanguage language = LeapLanguage.build(languageJson);
                languages.add(language);
            }
        }
        return languages;
    }

    public static List<Flow> parseFlows(JSONObject json, String baseUrl, String projectDirectory, ProjectParam projectParam) throws JSONException {
        List<Flow> flows = null;
        JSONArray flowArray = json.optJSONArray("flows");
        if (flowArray != null) {
            flows = new ArrayList<>();
            for (int a = 0; a < flowArray.length(); a++) {
                // Each flow is resolved against the same base URL and project directory as the
                // assists.
                Flow flow = Flow.fromJson((JSONObject) flowArray.get(a), baseUrl, projectDirectory, projectParam);
                flows.add(flow);
            }
        }
        return flows;
    }

    /*
     * Iterate each project config and put respective values into union collections where needed (like assists, discoveries etc) and update the maps keyed by id
     *
     * */
    public static ProjectConfig merge(List<ProjectConfig> configs) {
        // A null or empty list yields null.
        if (configs == null || configs.isEmpty()) {
            return null;
        }

        // The accumulators start empty, so the merged config has non-null collections even where
        // every input held null; only baseUrl can stay null.
        List<ContextTracker> assists = new ArrayList<>();
        List<Flow> flows = new ArrayList<>();
        List<LeapLanguage> languages = new ArrayList<>();
        List<String> supportedLocales = new ArrayList<>();
        List<Map<String, List<SoundInfo>>> localeSoundMaps = new ArrayList<>();
        List<LeapFlowDiscovery> discoveries = new ArrayList<>();
        Map<String, RelativeViewRule> nativeIdentifiers = new HashMap<>();
        Map<String, WebElementSpec> webIdentifiers = new HashMap<>();
        List<ActivityIdParams> webViews = new ArrayList<>();
        Set<ResourceRef> contents = new HashSet<>();
        Map<String, IconSetting> iconSettings = new HashMap<>();
        Map<String, ProjectParam> allProjectParams = new HashMap<>();
        Map<String, String> defaultAccessibilityText = new HashMap<>();
        List<ConfigReference> connectedProjects = new ArrayList<>();
        String baseUrl = null;

        for (ProjectConfig config : configs) {

            if (config.assists != null && !config.assists.isEmpty()) {
                // Assists, flows, locales, discoveries and connected projects are concatenated
                // without removing duplicates, so two configs that both list "ang" give ["ang",
                // "ang"].
                assists.addAll(config.assists);
            }

            if (config.flows != null && !config.flows.isEmpty()) {
                flows.addAll(config.flows);
            }

            // Only add unique languages to the union list
            if (config.languages != null && config.languages.size() != 0) {
                // The first config's languages are copied whole, so duplicates inside one list
                // survive. Later languages are added only if no already-added language has an
                // equal locale.
                if (languages.isEmpty()) {
                    languages.addAll(config.languages);
                } else {
                    for (LeapLanguage language : config.languages) {
                        boolean isLanguagePresent = false;
                        for (LeapLanguage addedLanguage : languages) {
                            if (addedLanguage.locale.equals(language.locale)) {
                                isLanguagePresent = true;
                                break;
                            }
                        }
                        if (!isLanguagePresent) {
                            languages.add(language);
                        }
                    }
                }
            }

            if (config.supportedLocales != null && !config.supportedLocales.isEmpty()) {
                supportedLocales.addAll(config.supportedLocales);
            }
            if (config.discoveries != null && !config.discoveries.isEmpty()) {
                discoveries.addAll(config.discoveries);
            }

            if (config.webViews != null && !config.webViews.isEmpty()) {
                // Duplicates are judged by ActivityIdParams.equals, and the first occurrence is kept.
                if (webViews.isEmpty()) {
                    // The same first-copy-then-scan rule as for languages applies here.
                    webViews.addAll(config.webViews);
                } else {
                    for (ActivityIdParams webView : config.webViews) {
                        boolean isIdParamPresent = false;
                        for (ActivityIdParams addedWebView : webViews) {
                            if (addedWebView.equals(webView)) {
                                isIdParamPresent = true;
                                break;
                            }
                        }
                        if (!isIdParamPresent) {
                            webViews.add(webView);
                        }
                    }
                }
            }

            if (config.nativeIdentifiers != null && !config.nativeIdentifiers.isEmpty()) {
                // putAll lets a later config replace an earlier rule with the same key. For
                // example, two configs defining "loginBtn" keep the second one.
                nativeIdentifiers.putAll(config.nativeIdentifiers);
            }

            if (config.webIdentifiers != null && !config.webIdentifiers.isEmpty()) {
                webIdentifiers.putAll(config.webIdentifiers);
            }

            if (config.soundsByLocale != null && !config.soundsByLocale.isEmpty()) {
                // Sound maps are collected and combined once by SoundsConfig.mergeSoundMaps after
                // the loop.
                localeSoundMaps.add(config.soundsByLocale);
            }

            if (config.contents != null && !config.contents.isEmpty()) {
                // ResourceRef equality is by URL, and HashSet keeps an existing element, so the
                // first reference for a URL wins.
                contents.addAll(config.contents);
            }

            if (config.iconSettings != null) {
                // Empty maps are merged too, and later configs overwrite icon settings with the
                // same key.
                iconSettings.putAll(config.iconSettings);
            }

            if (config.projectParams != null) {
                // Keys carry type prefixes and ids, so entries from different projects collide
                // only when both prefix and id match.
                allProjectParams.putAll(config.projectParams);
            }

            if (config.defaultAccessibilityText != null && !config.defaultAccessibilityText.isEmpty()) {
                defaultAccessibilityText.putAll(config.defaultAccessibilityText);
            }

            if (config.connectedProjects != null && !config.connectedProjects.isEmpty()) {
                connectedProjects.addAll(config.connectedProjects);
            }


            // The first non-null base URL is kept. For example, configs with null, "a" and "b"
            // give "a".
            if (baseUrl == null) {
                baseUrl = config.baseUrl;
            }
        }

        Map<String, List<SoundInfo>> soundsByLocaleMap = SoundsConfig.mergeSoundMaps(localeSoundMaps);

        return new ProjectConfig(assists, flows, languages, supportedLocales, soundsByLocaleMap, discoveries, nativeIdentifiers, webIdentifiers, webViews, contents, iconSettings, allProjectParams, defaultAccessibilityText, connectedProjects, baseUrl);
    }
}
