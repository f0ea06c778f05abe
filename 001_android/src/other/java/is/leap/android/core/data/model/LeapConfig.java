/*
 * Parses a project configuration JSON object into one immutable-reference bundle of assists,
 * flows, discoveries, languages, identifiers, web views, icon settings and project parameters, and
 * merges several such bundles into one. build reads each section through small helpers, then
 * derives two things from sections already read: the per-discovery language option on icon
 * settings and the project-parameter map keyed by context alias. Because of that, connected
 * projects must be parsed before discoveries, supported locales before native identifiers, and
 * assists, flows and discoveries before the parameter map. merge concatenates or unions the
 * per-config collections and delegates sounds and AUI content to their own merge methods.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
This class contains methods to process overall configuration
 */
public class LeapConfig {

    /**
     * Keys passed to JSONUtil.containsKeys before any parsing; projectParameters is also read
     * later with getJSONObject, which throws JSONException when the key is absent or is not an
     * object.
     */
    private static final String[] MANDATORY_FIELDS = new String[]{"projectParameters"};

    /**
     * Each public field is null when build found no matching section, except where a helper
     * substitutes a default; instances from merge always hold non-null lists and maps.
     */
    public final List<Assist> assists;
    public final List<Flow> flows;
    public final List<LeapLanguage> languages;
    /**
     * Never empty after build: getSupportedAppLocales falls back to a one-item list.
     */
    public final List<String> supportedAppLocales;
    public final LocaleSounds localeSounds;
    public final List<LeapFlowDiscovery> discoveryList;
    public final Map<String, NativeViewIdentifier> nativeIdentifiers;
    public final Map<String, WebIdentifier> webIdentifiers;
    public final List<WebViewInfo> webViewInfoList;
    public final AUIContent auiContent;
    public final Map<String, IconSetting> iconSettingsMap;
    /**
     * Maps an alias such as "assist_5" to the shared ProjectParam; see getProjectParamMap for
     * which aliases exist.
     */
    public final Map<String, ProjectParam> projectParamMap;
    public final Map<String, String> defaultAccessibilityTextMap;
    public final List<ConnectProjectDetail> connectedProjects;

    /**
     * Private so instances come only from build or merge; the collections are stored as given, not
     * copied.
     */
    private LeapConfig(List<Assist> assists, List<Flow> flows, List<LeapLanguage> languages,
                       List<String> supportedAppLocales, LocaleSounds localeSounds,
                       List<LeapFlowDiscovery> discoveryList,
                       Map<String, NativeViewIdentifier> nativeIdentifiers,
                       Map<String, WebIdentifier> webIdentifiers,
                       List<WebViewInfo> webViewInfoList, AUIContent auiContent,
                       Map<String, IconSetting> iconSettingMap,
                       Map<String, ProjectParam> projectParamMap,
                       Map<String, String> defaultAccessibilityTextMap,
                       List<ConnectProjectDetail> connectedProjects) {
        this.assists = assists;
        this.flows = flows;
        this.languages = languages;
        this.supportedAppLocales = supportedAppLocales;
        this.localeSounds = localeSounds;
        this.discoveryList = discoveryList;
        this.nativeIdentifiers = nativeIdentifiers;
        this.webIdentifiers = webIdentifiers;
        this.webViewInfoList = webViewInfoList;
        this.auiContent = auiContent;
        this.iconSettingsMap = iconSettingMap;
        this.projectParamMap = projectParamMap;
        this.defaultAccessibilityTextMap = defaultAccessibilityTextMap;
        this.connectedProjects = connectedProjects;
    }

    /**
     * Shortcut for a non-preview configuration.
     */
    public static LeapConfig build(JSONObject jsonObject) throws JSONException {
        return build(jsonObject, false);
    }

    /**
     * Returns null for a null object; otherwise any element of the assists, connectedProjects,
     * webViewList, discoveryList or flows arrays that is not a JSON object fails the (JSONObject)
     * cast with ClassCastException.
     */
    public static LeapConfig build(JSONObject jsonObject, boolean isPreviewConfig) throws JSONException {
        if (jsonObject == null)
            return null;

        //check for mandatory fields
        JSONUtil.containsKeys(jsonObject, MANDATORY_FIELDS);

        // Read first because native identifiers are built against this locale list.
        List<String> supportedAppLocales = getSupportedAppLocales(jsonObject);

        // Stays null when the assists key is missing, but becomes an empty list when the array is
        // present and empty.
        List<Assist> assists = null;
        JSONArray assistArray = jsonObject.optJSONArray("assists");
        if (assistArray != null) {
            assists = new ArrayList<>();
            for (int i = 0; i < assistArray.length(); i++) {
                Assist assist = Assist.build((JSONObject) assistArray.get(i), isPreviewConfig);
                assists.add(assist);
            }
        }

        List<Flow> flows = getFlows(jsonObject);

        List<LeapLanguage> languages = getLeapLanguages(jsonObject);

        // Unlike the other arrays, an empty connectedProjects array leaves this null rather than
        // an empty list.
        List<ConnectProjectDetail> connectedProjects = null;
        JSONArray connectedProjectArray = jsonObject.optJSONArray("connectedProjects");
        if (connectedProjectArray != null && connectedProjectArray.length() > 0) {
            connectedProjects = new ArrayList<>();
            for (int i = 0; i < connectedProjectArray.length(); i++) {
                ConnectProjectDetail connectedProject = ConnectProjectDetail.build((JSONObject) connectedProjectArray.get(i));
                connectedProjects.add(connectedProject);
            }
        }

        // Needs the connected projects parsed just above, so the two steps cannot be reordered.
        List<LeapFlowDiscovery> discoveryList = getDiscoveries(jsonObject, connectedProjects, isPreviewConfig);

        LocaleSounds localeSounds = getSounds(jsonObject);

        Map<String, NativeViewIdentifier> nativeIdentifierMap = getNativeIdentifierMap(jsonObject, supportedAppLocales);

        Map<String, WebIdentifier> webIdentifierMap = getWebIdentifierMap(jsonObject);

        List<WebViewInfo> webViewInfoList = null;
        JSONArray webViewArray = jsonObject.optJSONArray("webViewList");
        if (webViewArray != null) {
            webViewInfoList = new ArrayList<>();
            for (int i = 0; i < webViewArray.length(); i++) {
                WebViewInfo webViewInfo = WebViewInfo.build((JSONObject) webViewArray.get(i));
                webViewInfoList.add(webViewInfo);
            }
        }

//        default aui content
        AUIContent auiContent = AUIContent.build(jsonObject.optJSONObject("auiContent"));

        //  icon settings
        Map<String, IconSetting> iconSettingMap = getIconSettingsMap(jsonObject);

        //  check for language option
        if (iconSettingMap != null && discoveryList != null && !discoveryList.isEmpty()) {
            // Icon settings are keyed by the discovery id as a string; for a discovery with id 42
            // the entry under "42", if any, is changed in place to show the language option when
            // that discovery is multilingual.
            for (LeapFlowDiscovery discovery : discoveryList) {
                IconSetting iconSetting = iconSettingMap.get(String.valueOf(discovery.id));
                if (iconSetting == null)
                    continue;
                boolean showLangOption = discovery.isMultiLingual();
                iconSetting.setShowLanguageOption(showLangOption);
            }
        }

//  project param map
        ProjectParam projectParam = ProjectParam.build(jsonObject.getJSONObject("projectParameters"));
        // Built after assists, discoveries and flows because the aliases come from their first
        // ids.
        Map<String, ProjectParam> projectParamMap = getProjectParamMap(projectParam, assists, discoveryList, flows);

//  default accessibility text map
        Map<String, String> defaultAccessibilityText = JSONUtil.getMapWithStringValue(jsonObject.optJSONObject("defaultAccessibilityText"));

        // Each map or list is handed over as built, with no defensive copies.
        return new LeapConfig(assists, flows, languages, supportedAppLocales, localeSounds,
                discoveryList, nativeIdentifierMap, webIdentifierMap, webViewInfoList,
                auiContent, iconSettingMap, projectParamMap, defaultAccessibilityText, connectedProjects);
    }

    //  create a project param map
    private static Map<String, ProjectParam> getProjectParamMap(ProjectParam projectParam,
                                                                List<Assist> assists,
                                                                List<LeapFlowDiscovery> discoveryList,
                                                                List<Flow> flowList) {
        // All entries point at the same ProjectParam; only the keys differ.
        Map<String, ProjectParam> map = new HashMap<>();

        // A non-empty assist list wins: the map then holds only "assist_<first assist id>".
        // Otherwise discovery and flow keys are both added; for example no assists, first
        // discovery id 12 and first flow id 7 give keys "discovery_12" and "flow_7".
        updateMap(projectParam, assists, map, "assist_");
        if (!map.isEmpty())
            return map;

        updateMap(projectParam, discoveryList, map, "discovery_");
        updateMapForFlow(projectParam, flowList, map);

        return map;
    }

    private static void updateMap(ProjectParam projectParam,
                                  List<? extends LeapContext> contextList,
                                  Map<String, ProjectParam> map,
                                  String prefix) {
        if (contextList == null || contextList.isEmpty())
            return;
        // Only the first element's id is used; the rest of the list never reaches the map.
        int id = contextList.get(0).id;
        String uniqueProjectAlias = getProjectAlias(String.valueOf(id), prefix);
        map.put(uniqueProjectAlias, projectParam);
    }

    /**
     * Same as updateMap but for flows, which are handled apart from the LeapContext lists.
     */
    private static void updateMapForFlow(ProjectParam projectParam,
                                         List<Flow> flowList,
                                         Map<String, ProjectParam> map) {
        if (flowList == null || flowList.isEmpty())
            return;
        int id = flowList.get(0).id;
        String uniqueProjectAlias = getProjectAlias(String.valueOf(id), "flow_");
        map.put(uniqueProjectAlias, projectParam);
    }

    /**
     * Joins prefix and id, e.g. ("flow_", "7") gives "flow_7"; callers must use the same prefix
     * strings to look entries up.
     */
    public static String getProjectAlias(String id, String startPrefix) {
        return startPrefix + id;
    }

    /**
     * Null object or missing iconSetting gives null; a value under any key that is not a JSON
     * object makes getJSONObject throw JSONException.
     */
    private static Map<String, IconSetting> getIconSettingsMap(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            return null;
        JSONObject settings = jsonObject.optJSONObject("iconSetting");
        if (settings == null)
            return null;
        Map<String, IconSetting> iconSettingMap = new HashMap<>();
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            IconSetting iconSetting = IconSetting.build(settings.getJSONObject(key));
            iconSettingMap.put(key, iconSetting);
        }
        return iconSettingMap;
    }

    private static List<String> getSupportedAppLocales(JSONObject jsonObject) throws JSONException {
        List<String> supportedAppLocales = JSONUtil.getStringList(jsonObject, "supportedAppLocales", true);
        // Missing or empty list falls back to a fresh list holding only "ang", so later code can
        // rely on at least one entry.
        if (supportedAppLocales == null || supportedAppLocales.isEmpty()) {
            supportedAppLocales = new ArrayList<>();
            supportedAppLocales.add("ang");
        }
        return supportedAppLocales;
    }

    /**
     * Null when webIdentifiers is absent; each key becomes the map key and its object value is
     * parsed, so a non-object value throws JSONException.
     */
    private static Map<String, WebIdentifier> getWebIdentifierMap(
            JSONObject jsonObject) throws JSONException {
        Map<String, WebIdentifier> webIdentifierMap = null;
        JSONObject webIdentifierObj = jsonObject.optJSONObject("webIdentifiers");
        if (webIdentifierObj != null) {
            webIdentifierMap = new HashMap<>();
            Iterator<String> keys = webIdentifierObj.keys();
            while (keys.hasNext()) {
                String webIdentifierID = keys.next();
                WebIdentifier webIdentifier = WebIdentifier.build(webIdentifierObj.getJSONObject(webIdentifierID));
                webIdentifierMap.put(webIdentifierID, webIdentifier);
            }
        }
        return webIdentifierMap;
    }

    /**
     * Same shape as the web identifier map, but each identifier is also given the supported
     * locales.
     */
    private static Map<String, NativeViewIdentifier> getNativeIdentifierMap(JSONObject jsonObject,
                                                                            List<String> supportedAppLocales) throws JSONException {
        Map<String, NativeViewIdentifier> nativeIdentifiersMap = null;
        JSONObject nativeIdentifierObj = jsonObject.optJSONObject("nativeIdentifiers");
        if (nativeIdentifierObj != null) {
            nativeIdentifiersMap = new HashMap<>();
            Iterator<String> keys = nativeIdentifierObj.keys();
            while (keys.hasNext()) {
                String identifierID = keys.next();
                NativeViewIdentifier nativeViewIdentifier = NativeViewIdentifier.build(
                        nativeIdentifierObj.getJSONObject(identifierID), supportedAppLocales);
                nativeIdentifiersMap.put(identifierID, nativeViewIdentifier);
            }
        }
        return nativeIdentifiersMap;
    }

    /**
     * Null when localeSounds is absent or not an object.
     */
    private static LocaleSounds getSounds(JSONObject jsonObject) throws JSONException {
        JSONObject soundObj = jsonObject.optJSONObject("localeSounds");
        if (soundObj != null) {
            return LocaleSounds.build(soundObj);
        }
        return null;
    }

    /**
     * Each discovery is built with the connected projects and preview flag; null when the array is
     * absent.
     */
    private static List<LeapFlowDiscovery> getDiscoveries(JSONObject jsonObject, List<ConnectProjectDetail> connectedProjects, boolean isPreviewConfig) throws JSONException {
        List<LeapFlowDiscovery> discoveryList = null;
        JSONArray discoveryArray = jsonObject.optJSONArray("discoveryList");
        if (discoveryArray != null) {
            discoveryList = new ArrayList<>();

            for (int i = 0; i < discoveryArray.length(); i++) {
                LeapFlowDiscovery discovery = LeapFlowDiscovery.build((JSONObject) discoveryArray.get(i), connectedProjects, isPreviewConfig);
                discoveryList.add(discovery);
            }
        }
        return discoveryList;
    }

    /**
     * Uses getJSONObject, so a non-object element throws JSONException rather than
     * ClassCastException.
     */
    private static List<LeapLanguage> getLeapLanguages(JSONObject jsonObject) throws JSONException {
        List<LeapLanguage> languages = null;
        JSONArray languagesArray = jsonObject.optJSONArray("languages");
        if (languagesArray != null) {
            languages = new ArrayList<>();

            for (int i = 0; i < languagesArray.length(); i++) {
                LeapLanguage language = LeapLanguage.build(languagesArray.getJSONObject(i));
                languages.add(language);
            }
        }
        return languages;
    }

    /**
     * Null when flows is absent; an empty array gives an empty list.
     */
    private static List<Flow> getFlows(JSONObject jsonObject) throws JSONException {
        List<Flow> flows = null;
        JSONArray flowsArr = jsonObject.optJSONArray("flows");
        if (flowsArr != null) {
            flows = new ArrayList<>();

            for (int i = 0; i < flowsArr.length(); i++) {
                Flow flow = Flow.build((JSONObject) flowsArr.get(i));
                flows.add(flow);
            }
        }
        return flows;
    }

    /**
     * Returns null for a null or empty list. Lists of assists, flows, discoveries, supported
     * locales and connected projects are concatenated in input order with no de-duplication, so a
     * locale present in two configs appears twice. For the maps, putAll means a later config
     * overwrites an earlier one's value under the same key.
     */
    public static LeapConfig merge(List<LeapConfig> configList) {
        if (configList == null || configList.isEmpty())
            return null;
        List<Assist> assists = new ArrayList<>();
        List<Flow> flows = new ArrayList<>();
        List<LeapLanguage> languages = new ArrayList<>();
        List<String> supportedAppLocales = new ArrayList<>();
        List<LocaleSounds> localeSoundsList = new ArrayList<>();
        List<LeapFlowDiscovery> discoveryList = new ArrayList<>();
        Map<String, NativeViewIdentifier> nativeIdentifiers = new HashMap<>();
        Map<String, WebIdentifier> webIdentifiers = new HashMap<>();
        List<WebViewInfo> webViewInfoList = new ArrayList<>();
        List<AUIContent> auiContents = new ArrayList<>();
        Map<String, IconSetting> iconSettingMap = new HashMap<>();
        Map<String, ProjectParam> projectParamMap = new HashMap<>();
        Map<String, String> defaultAccessibilityTextMap = new HashMap<>();
        Map<String, String> defaultAUIP12Text = new HashMap<>();
        List<ConnectProjectDetail> connectedProjects = new ArrayList<>();

        for (LeapConfig configItem : configList) {
            if (configItem.assists != null && !configItem.assists.isEmpty())
                assists.addAll(configItem.assists);
            if (configItem.flows != null && !configItem.flows.isEmpty())
                flows.addAll(configItem.flows);
            // Languages are de-duplicated by locale, first occurrence kept: merging [en, fr] then
            // [fr, de] yields [en, fr, de]. The first non-empty batch is added whole without
            // checking within itself.
            List<LeapLanguage> newLanguages = configItem.languages;
            if (newLanguages != null && newLanguages.size() != 0) {
                if (languages.isEmpty())
                    languages.addAll(newLanguages);
                else {
                    for (LeapLanguage newLeapLanguage : newLanguages) {
                        boolean isDuplicate = false;
                        for (LeapLanguage leapLanguage : languages) {
                            if (leapLanguage.locale.equals(newLeapLanguage.locale)) {
                                isDuplicate = true;
                                break;
                            }
                        }
                        if (!isDuplicate) {
                            languages.add(newLeapLanguage);
                        }
                    }
                }
            }
            if (configItem.supportedAppLocales != null && !configItem.supportedAppLocales.isEmpty())
                supportedAppLocales.addAll(configItem.supportedAppLocales);
            if (configItem.discoveryList != null && !configItem.discoveryList.isEmpty())
                discoveryList.addAll(configItem.discoveryList);

            // Web views are de-duplicated with WebViewInfo.equals, keeping the first equal entry,
            // so the result depends on how that class defines equality.
            List<WebViewInfo> newWebInfoList = configItem.webViewInfoList;
            if (newWebInfoList != null && !newWebInfoList.isEmpty()) {
                if (webViewInfoList.isEmpty())
                    webViewInfoList.addAll(newWebInfoList);
                else {
                    for (WebViewInfo newWebInfoObject : newWebInfoList) {
                        boolean isDuplicate = false;
                        for (WebViewInfo existingWebInfoObject : webViewInfoList) {
                            if (existingWebInfoObject.equals(newWebInfoObject)) {
                                isDuplicate = true;
                                break;
                            }
                        }
                        if (!isDuplicate) {
                            webViewInfoList.add(newWebInfoObject);
                        }
                    }
                }
            }

            if (configItem.nativeIdentifiers != null && !configItem.nativeIdentifiers.isEmpty())
                nativeIdentifiers.putAll(configItem.nativeIdentifiers);
            if (configItem.webIdentifiers != null && !configItem.webIdentifiers.isEmpty())
                webIdentifiers.putAll(configItem.webIdentifiers);
            // Sounds and AUI content are only collected here; they are combined after the loop by
            // their own merge methods.
            if (configItem.localeSounds != null)
                localeSoundsList.add(configItem.localeSounds);
            if (configItem.auiContent != null)
                auiContents.add(configItem.auiContent);
            if (configItem.iconSettingsMap != null)
                iconSettingMap.putAll(configItem.iconSettingsMap);
            if (configItem.projectParamMap != null)
                projectParamMap.putAll(configItem.projectParamMap);
            if (configItem.defaultAccessibilityTextMap != null && !configItem.defaultAccessibilityTextMap.isEmpty())
                defaultAccessibilityTextMap.putAll(configItem.defaultAccessibilityTextMap);
            if (configItem.connectedProjects != null && !configItem.connectedProjects.isEmpty())
                connectedProjects.addAll(configItem.connectedProjects);
        }

//        merge sounds for various locales
        LocaleSounds localeSounds = LocaleSounds.merge(localeSoundsList);

//        merge assist auiContent
        AUIContent auiContent = AUIContent.merge(auiContents);

        return new LeapConfig(assists, flows, languages, supportedAppLocales, localeSounds,
                discoveryList, nativeIdentifiers, webIdentifiers, webViewInfoList,
                auiContent, iconSettingMap, projectParamMap, defaultAccessibilityTextMap, connectedProjects);
    }

    /**
     * Reads the first value the map's iterator returns; after build every entry is the same
     * ProjectParam, but after merge the map may hold parameters from different configs and HashMap
     * does not define which comes first. Returns false when there are no parameters.
     */
    public boolean isDeploymentTypeLink() {
        if (projectParamMap != null && !projectParamMap.isEmpty()) {
            ProjectParam projectParam = (ProjectParam) projectParamMap.values().toArray()[0];
            return projectParam.isLinkDeployment();
        }
        return false;
    }
}
