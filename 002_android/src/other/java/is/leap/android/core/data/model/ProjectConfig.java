/*
 * Parses a project configuration JSON object into public lists and maps of assists, flows,
 * languages, locales, discoveries, identifiers, web view settings, sounds, content, icon settings
 * and project parameters, and merges several such configs into one. fromJson checks the required
 * keys and then hands each section to its own parse helper. Most helpers return null when their
 * key is absent, so parsed fields may be null. After parsing, fromJson sets each discovery's
 * language-option flag on its icon setting and maps the project parameters to one assist or
 * discovery key. merge joins sections across configs, and for map sections a later config
 * overwrites the same key.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectConfig {

    /**
     * Web assists from the "assists" array, split off by Assist.isWeb; null when fromJson finds no
     * "assists" array.
     */
    public final List<Assist> webAssists;

    public final List<Assist> nativeAssists;

    public final List<Flow> flows;

    public final List<LeapLanguage> languages;

    /**
     * Never null or empty after fromJson, because parseSupportedLocales substitutes a default
     * list.
     */
    public final List<String> supportedLocales;

    public final List<LeapFlowDiscovery> discoveries;

    public final DiscoverySounds discoverySounds;

    /**
     * Keyed by the keys of the "nativeIdentifiers" JSON object; null when that object is absent.
     */
    public final Map<String, NativeIdentifier> nativeIdentifiers;

    public final Map<String, WebIdentifier> webIdentifiers;

    public final List<WebViewConfig> webViews;

    public final AuiContent auiContent;

    /**
     * Keys are compared against discovery ids turned into strings, so entries whose keys match no
     * discovery id keep their parsed showLanguageOption.
     */
    public final Map<String,IconSetting> iconSettings;

    /**
     * fromJson fills at most one entry, keyed "assist_<id>" or "discovery_<id>"; merge can hold
     * one entry per merged config.
     */
    public final Map<String,ProjectParameters> projectParameters;

    /**
     * Passed to JsonUtils.checkRequiredKeys before any section is parsed.
     */
    private static final String[] requiredKeys = {
            "languages",
            "projectParameters"
    };

    /**
     * Takes nativeAssists before webAssists, the reverse of the field order, so callers must keep
     * the argument order; webViewConfigs is stored in webViews.
     */
    private ProjectConfig(List<Assist> nativeAssists,
                          List<Assist> webAssists,
                          List<Flow> flows,
                          List<LeapLanguage> languages,
                          List<String> supportedLocales,
                          DiscoverySounds discoverySounds,
                          List<LeapFlowDiscovery> discoveries,
                          Map<String, NativeIdentifier> nativeIdentifiers,
                          Map<String, WebIdentifier> webIdentifiers,
                          List<WebViewConfig> webViewConfigs,
                          AuiContent auiContent,
                          Map<String,IconSetting> iconSettings,
                          Map<String,ProjectParameters> projectParameters) {
        this.webAssists = webAssists;
        this.nativeAssists = nativeAssists;
        this.flows = flows;
        this.languages = languages;
        this.supportedLocales = supportedLocales;
        this.discoverySounds = discoverySounds;
        this.discoveries = discoveries;
        this.nativeIdentifiers = nativeIdentifiers;
        this.webIdentifiers = webIdentifiers;
        this.webViews = webViewConfigs;
        this.auiContent = auiContent;
        this.iconSettings = iconSettings;
        this.projectParameters = projectParameters;
    }

    /**
     * Returns null for null input. Each element of the "assists", "webViewList", "discoveryList"
     * and "flows" arrays must be a JSON object, or the cast fails.
     */
    public static ProjectConfig fromJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {

            JsonUtils.checkRequiredKeys(jsonObject, ProjectConfig.requiredKeys);

            // Parsed first because parseNativeIdentifiers needs the locale list.
            final List<String> supportedLocales = parseSupportedLocales(jsonObject);
            List<Assist> nativeAssists = null;
            List<Assist> webAssists = null;
            final JSONArray assistsArray = jsonObject.optJSONArray("assists");
            // With no "assists" array both assist lists stay null; with an empty array both are
            // empty lists.
            if (assistsArray != null) {
                nativeAssists = new ArrayList<>();
                webAssists = new ArrayList<>();
                for (int i = 0; i < assistsArray.length(); i++) {
                    final Assist assist = Assist.fromJson((JSONObject) assistsArray.get(i));
                    if (assist.isWeb) {
                        webAssists.add(assist);
                    } else {
                        nativeAssists.add(assist);
                    }
                }
            }

            final List<Flow> flows = parseFlows(jsonObject);
            final List<LeapLanguage> languages = parseLanguages(jsonObject);
            final List<LeapFlowDiscovery> discoveries = parseDiscoveries(jsonObject);
            final DiscoverySounds discoverySounds = parseDiscoverySounds(jsonObject);
            final Map<String, NativeIdentifier> nativeIdentifiers = parseNativeIdentifiers(jsonObject, supportedLocales);
            final Map<String, WebIdentifier> webIdentifiers = parseWebIdentifiers(jsonObject);
            final List<WebViewConfig> webViewConfigs = parseWebViewConfig(jsonObject);
            final AuiContent auiContent = AuiContent.fromJson(jsonObject.optJSONObject("auiContent"));
            final Map<String, IconSetting> iconSettingsMap = parseIconSettings(jsonObject);
            // updating the flag showLanguageOption based on if the flow has one or more than one locale
            if (discoveries != null && !discoveries.isEmpty() && iconSettingsMap != null) {
                for (LeapFlowDiscovery discovery : discoveries) {
                    final IconSetting iconSetting = iconSettingsMap.get(String.valueOf(discovery.id));
                    if (iconSetting == null) {
                        continue;
                    }
                    final boolean showLanguageOption = discovery.localeCodes != null && discovery.localeCodes.size() > 1;
                    iconSetting.setShowLanguageOption(showLanguageOption);
                }
            }

            // getJSONObject throws JSONException when "projectParameters" is missing or not an
            // object, so ProjectParameters.fromJson does not get null here.
            ProjectParameters projectParameters =  ProjectParameters.fromJson(jsonObject.getJSONObject("projectParameters"));
            // The assist lists may be null here; putParameters skips null or empty lists.
            Map<String, ProjectParameters> projectParametersMap = buildProjectParameters(projectParameters, nativeAssists, webAssists, discoveries);

            return new ProjectConfig(nativeAssists,
                    webAssists,
                    flows,
                    languages,
                    supportedLocales,
                    discoverySounds,
                    discoveries,
                    nativeIdentifiers,
                    webIdentifiers,
                    webViewConfigs,
                    auiContent,
                    iconSettingsMap,
                    projectParametersMap);
        } else {
            return null;
        }
    }


    /**
     * Maps the project parameters to the first native assist, else to the first web assist,
     * else to the first discovery
     * @param projectParameters    The project parameter fetched from config
     * @param assists              The assist list present in config
     * @param webAssists           The web assists present in config
     * @param discoveries          The discoveries present in the config
     * @return                     Project Parameter Map with assist_{assistid}/discovery_{discoveryid} key and Project Parameters as value
     */
    private static Map<String, ProjectParameters> buildProjectParameters(ProjectParameters projectParameters, List<Assist> assists, List<Assist> webAssists, List<LeapFlowDiscovery> discoveries) {
        // Example: native assists [5] and web assists [9] give {"assist_5": p}. No native assists
        // and web [9] give {"assist_9": p}. No assists and discoveries [3] give {"discovery_3":
        // p}. With no assists or discoveries the map is empty.
        Map<String, ProjectParameters> projectParameterMap = new HashMap<>();
        putParameters(projectParameters, assists, projectParameterMap, "assist_");
        if (!projectParameterMap.isEmpty())
            return projectParameterMap;
        putParameters(projectParameters, webAssists, projectParameterMap, "assist_");
        if (!projectParameterMap.isEmpty())
            return projectParameterMap;
        putParameters(projectParameters, discoveries, projectParameterMap, "discovery_");
        return projectParameterMap;
    }

    /**
     * Only the first context gets an entry; its id goes through String.valueOf and the prefix, so
     * id 7 with "assist_" becomes "assist_7".
     */
    private static void putParameters(ProjectParameters projectParameters, List<? extends LeapContext> contexts, Map<String, ProjectParameters> projectParameterMap, String prefix) {
        if (contexts == null || contexts.isEmpty()) {
            return;
        }
        String id = withPrefix(String.valueOf(contexts.get(0).id), prefix);
        projectParameterMap.put(id, projectParameters);
    }

    /**
     * Plain concatenation, prefix first: ("7", "discovery_") gives "discovery_7", matching the
     * keys built by buildProjectParameters.
     */
    public static String withPrefix(String id, String prefix) {
        return prefix + id;
    }

    /**
     * Returns null when the input or its "iconSetting" object is absent. Each value must be a JSON
     * object, or getJSONObject throws JSONException.
     */
    private static Map<String, IconSetting> parseIconSettings(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        final JSONObject configIconSettingsObject = jsonObject.optJSONObject("iconSetting");
        if (configIconSettingsObject == null) {
            return null;
        }
        final Map<String, IconSetting> iconSettingsHashMap = new HashMap<>();
        final Iterator<String> keys = configIconSettingsObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final IconSetting iconSetting = IconSetting.build(configIconSettingsObject.getJSONObject(key));
            iconSettingsHashMap.put(key, iconSetting);
        }
        return iconSettingsHashMap;
    }

    /**
     * Reads "supportedAppLocales" through JsonUtils.getStringList.
     */
    private static List<String> parseSupportedLocales(JSONObject jsonObject) {
        final List<String> supportedLocales = JsonUtils
                .getStringList(jsonObject, "supportedAppLocales",
                        true);
        // A missing or empty list becomes a new one-element list holding "ang", so callers never
        // get null or empty.
        if (null == supportedLocales || supportedLocales.isEmpty()) {
            List<String> supportedLocaleDefault = new ArrayList<>();
            supportedLocaleDefault.add("ang");
            return supportedLocaleDefault;
        }
        return supportedLocales;
    }


    /**
     * Returns null when "webViewList" is absent, and an empty list for an empty array.
     */
    private static List<WebViewConfig> parseWebViewConfig(JSONObject jsonObject) throws JSONException {
        final JSONArray webViewArray = jsonObject.optJSONArray("webViewList");
        if (webViewArray == null) {
            return null;
        }
        List<WebViewConfig> webViewConfigList = new ArrayList<>();
        for (int i = 0; i < webViewArray.length(); i++) {
            webViewConfigList.add(WebViewConfig.fromJson((JSONObject) webViewArray.get(i)));
        }
        return webViewConfigList;
    }

    /**
     * Returns null when "webIdentifiers" is absent. Each value must be a JSON object, or
     * getJSONObject throws JSONException.
     */
    private static Map<String, WebIdentifier> parseWebIdentifiers(JSONObject jsonObject) throws JSONException {
        final JSONObject webIdentifiersObject = jsonObject.optJSONObject("webIdentifiers");
        Map<String, WebIdentifier> identifiers = null;
        if (null != webIdentifiersObject) {
            identifiers = new HashMap<>();
            final Iterator<String> keys = webIdentifiersObject.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                final WebIdentifier identifier = WebIdentifier
                        .fromJson(webIdentifiersObject
                                .getJSONObject(key));
                identifiers.put(key, identifier);
            }
        }
        return identifiers;
    }

    /**
     * Like parseWebIdentifiers, but passes the supported locales to each NativeIdentifier.fromJson
     * call.
     */
    private static  Map<String, NativeIdentifier> parseNativeIdentifiers(JSONObject jsonObject,
                                                                         List<String> supportedLocales) throws JSONException {
        final JSONObject nativeIdentifiersObject = jsonObject.optJSONObject("nativeIdentifiers");
        Map<String, NativeIdentifier> identifiers = null;
        if (null != nativeIdentifiersObject) {
            identifiers = new HashMap<>();
            final Iterator<String> keys = nativeIdentifiersObject.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                NativeIdentifier identifier = NativeIdentifier
                        .fromJson(nativeIdentifiersObject
                                .getJSONObject(key), supportedLocales);
                identifiers.put(key, identifier);
            }
        }
        return identifiers;
    }

    /**
     * Null when "discoverySounds" is absent.
     */
    private static DiscoverySounds parseDiscoverySounds(JSONObject jsonObject) throws JSONException {
        final JSONObject discoverySoundsObject = jsonObject.optJSONObject("discoverySounds");
        DiscoverySounds discoverySounds = null;
        if (null != discoverySoundsObject) {
            discoverySounds = DiscoverySounds.fromJson(discoverySoundsObject);
        }
        return discoverySounds;
    }

    /**
     * Null when "discoveryList" is absent; element order follows the array.
     */
    private static List<LeapFlowDiscovery> parseDiscoveries(JSONObject jsonObject) throws JSONException {
        final JSONArray discoveriesArray = jsonObject.optJSONArray("discoveryList");
        List<LeapFlowDiscovery> discoveries = null;
        if (discoveriesArray != null) {
            discoveries = new ArrayList<>();
            for (int i = 0; i < discoveriesArray.length(); i++) {
                final LeapFlowDiscovery discovery = LeapFlowDiscovery
                        .fromJson((JSONObject) discoveriesArray.get(i));
                discoveries.add(discovery);
            }
        }
        return discoveries;
    }

    /**
     * Uses getJSONObject, so a non-object element throws JSONException rather than failing a cast.
     */
    private static List<LeapLanguage> parseLanguages(JSONObject jsonObject) throws JSONException {
        final JSONArray languagesArray = jsonObject.optJSONArray("languages");
        List<LeapLanguage> languages = null;
        if (languagesArray != null) {
            languages = new ArrayList<>();
            for (int i = 0; i < languagesArray.length(); i++) {
                final LeapLanguage language = LeapLanguage
                        .build(languagesArray.getJSONObject(i));
                languages.add(language);
            }
        }
        return languages;
    }

    /**
     * Null when "flows" is absent; element order follows the array.
     */
    private static List<Flow> parseFlows(JSONObject jsonObject) throws JSONException {
        final JSONArray flowsArray = jsonObject.optJSONArray("flows");
        List<Flow> flows = null;
        if (flowsArray != null) {
            flows = new ArrayList<>();
            for (int i = 0; i < flowsArray.length(); i++) {
                final Flow flow = Flow
                        .fromJson((JSONObject) flowsArray.get(i));
                flows.add(flow);
            }
        }
        return flows;
    }

    /**
     * Returns null for a null or empty list. Every element must be non-null, since its fields are
     * read directly. Unlike fromJson, the result never has null lists or maps.
     */
    public static ProjectConfig merge(List<ProjectConfig> configs) {
        if (configs != null && !configs.isEmpty()) {
            final List<Assist> nativeAssists = new ArrayList<>();
            final List<Assist> webAssists = new ArrayList<>();
            final List<Flow> flows = new ArrayList<>();
            final List<LeapLanguage> languages = new ArrayList<>();
            // Concatenated without deduplication, so two configs that both fell back to the
            // default give ["ang", "ang"].
            final List<String> supportedLocales = new ArrayList<>();

            // Collected here and combined once by DiscoverySounds.merge after the loop.
            final List<DiscoverySounds> discoverySounds = new ArrayList<>();

            final List<LeapFlowDiscovery> discoveries = new ArrayList<>();
            final Map<String, NativeIdentifier> nativeIdentifiers = new HashMap<>();
            final Map<String, WebIdentifier> webIdentifiers = new HashMap<>();
            final List<WebViewConfig> webViewConfigList = new ArrayList<>();
            final List<AuiContent> auiContents = new ArrayList<>();
            final Map<String,IconSetting> iconSettingsHashMap = new HashMap<>();
            final Map<String,ProjectParameters> projectParametersMap = new HashMap<>();
            for (ProjectConfig config : configs) {
                if (config.nativeAssists != null && config.nativeAssists.size() != 0) {
                    nativeAssists.addAll(config.nativeAssists);
                }

                if (config.webAssists != null && config.webAssists.size() != 0) {
                    webAssists.addAll(config.webAssists);
                }

                if (config.flows != null && config.flows.size() != 0) {
                    flows.addAll(config.flows);
                }

                if (config.languages != null && config.languages.size() != 0) {
                    // The first config's languages are copied whole, including any repeats within
                    // it. Languages from later configs are added only when their locale is not
                    // present yet. Example: [en, hi] then [hi, fr] gives [en, hi, fr], with hi
                    // taken from the first config.
                    if (languages.isEmpty()) {
                        languages.addAll(config.languages);
                    } else {
                        for (LeapLanguage lang : config.languages) {
                            boolean exists = false;
                            for (LeapLanguage addedLanguage : languages) {
                                if (addedLanguage.locale.equals(lang.locale)) {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists)
                                languages.add(lang);
                        }
                    }
                }

                if (config.supportedLocales != null && config.supportedLocales.size() != 0) {
                    supportedLocales.addAll(config.supportedLocales);
                }

                if (config.discoveries != null && config.discoveries.size() != 0) {
                    discoveries.addAll(config.discoveries);
                }

                // Deduplicated the same way as languages, but by WebViewConfig.equals rather than
                // by locale.
                if (config.webViews != null && !config.webViews.isEmpty()) {
                    if (webViewConfigList.isEmpty()) {
                        webViewConfigList.addAll(config.webViews);
                    } else {
                        for (WebViewConfig viewConfig : config.webViews) {
                            boolean exists = false;
                            for (WebViewConfig addedConfig : webViewConfigList) {
                                if (addedConfig.equals(viewConfig)) {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists)
                                webViewConfigList.add(viewConfig);
                        }
                    }
                }

                // putAll lets a later config overwrite an identifier with the same key.
                if (config.nativeIdentifiers != null && config.nativeIdentifiers.size() != 0) {
                    nativeIdentifiers.putAll(config.nativeIdentifiers);
                }

                if (config.webIdentifiers != null && config.webIdentifiers.size() != 0) {
                    webIdentifiers.putAll(config.webIdentifiers);
                }
                if (config.discoverySounds != null) {
                    discoverySounds.add(config.discoverySounds);
                }
                if (config.auiContent != null) {
                    auiContents.add(config.auiContent);
                }
                // A later config's icon setting replaces an earlier one with the same discovery
                // key.
                if (config.iconSettings != null) {
                    iconSettingsHashMap.putAll(config.iconSettings);
                }
                // When two configs map parameters to the same key, such as "assist_5", the later
                // config's parameters win.
                if(config.projectParameters != null){
                    projectParametersMap.putAll(config.projectParameters);
                }
            }

            DiscoverySounds resultDiscoverySounds = DiscoverySounds.merge(discoverySounds);
            // Both merges receive only the non-null values, and get an empty list when no config
            // had one.
            AuiContent resultAuiContent = AuiContent.merge(auiContents);
            return new ProjectConfig(nativeAssists,
                    webAssists,
                    flows,
                    languages,
                    supportedLocales,
                    resultDiscoverySounds,
                    discoveries,
                    nativeIdentifiers,
                    webIdentifiers,
                    webViewConfigList,
                    resultAuiContent,
                    iconSettingsHashMap,
                    projectParametersMap);
        } else {
            return null;
        }
    }
}
