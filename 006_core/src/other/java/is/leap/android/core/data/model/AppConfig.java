/*
 * Turns one JSON config payload into a holder of assists, flows, languages, locales, discovery
 * entries, identifier maps, web view criteria, icon settings and project parameters, and combines
 * several such holders into one. fromJson checks the required keys and resolves the supported
 * locales first, because native identifier parsing needs them. It then parses each section through
 * private helpers, links icon settings to discovery entries, and keys the single
 * project-parameters object by the first assist or discovery id. merge walks parsed configs in
 * order: it concatenates lists, dedups languages by locale and web view criteria by equality, and
 * lets later map entries overwrite earlier ones.
 */
package is.leap.android.core.data.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import is.leap.android.core.util.JsonUtils;

/**
 * One parsed config payload, or the combination of several built by merge.
 */
public class AppConfig {
  /**
   * Assists whose isWeb is false. It is null after fromJson when the payload has no "assists"
   * array, but it is never null after merge.
   */
  public final List<Assist> nativeAssists;
  /**
   * Assists whose isWeb is true. It follows the same null rule as nativeAssists.
   */
  public final List<Assist> webAssists;
  public final List<Flow> flows;
  public final List<LeapLanguage> languages;
  public final List<String> supportedLocales;
  /**
   * Null after fromJson when "discoverySounds" is absent or not an object.
   */
  public final SoundConfig discoverySounds;
  public final List<LeapFlowDiscovery> discoveryList;
  /**
   * Keyed by the payload's own keys under "nativeIdentifiers", each value parsed against
   * supportedLocales.
   */
  public final Map<String, NativeIdentifier> nativeIdentifiers;
  public final Map<String, ElementState> webIdentifiers;
  public final List<WebViewCriteria> webViewList;
  public final AuiContent auiContent;
  public final Map<String, IconSetting> iconSettings;
  /**
   * After fromJson this holds at most one entry keyed "assist_<id>" or "discovery_<id>". After
   * merge it can hold one entry per distinct key across all configs.
   */
  public final Map<String, DeploymentInfo> projectParams;

  /**
   * Stores every reference as given without copying. Being private, it is reached only through
   * fromJson and merge.
   */
  private AppConfig(List<Assist> nativeAssists, List<Assist> webAssists, List<Flow> flows, List<LeapLanguage> languages, List<String> supportedLocales, SoundConfig discoverySounds, List<LeapFlowDiscovery> discoveryList, Map<String, NativeIdentifier> nativeIdentifiers, Map<String, ElementState> webIdentifiers,
      List<WebViewCriteria> webViewList, AuiContent auiContent, Map<String, IconSetting> iconSettings, Map<String,DeploymentInfo> projectParams) {
    this.webAssists = webAssists;
    this.nativeAssists = nativeAssists;
    this.flows = flows;
    this.languages = languages;
    this.supportedLocales = supportedLocales;
    this.discoverySounds = discoverySounds;
    this.discoveryList = discoveryList;
    this.nativeIdentifiers = nativeIdentifiers;
    this.webIdentifiers = webIdentifiers;
    this.webViewList = webViewList;
    this.auiContent = auiContent;
    this.iconSettings = iconSettings;
    this.projectParams = projectParams;
  }

  /**
   * Both keys must exist or requireKeys rejects the payload before any parsing starts.
   */
  private static final String[] REQUIRED_KEYS = {"languages", "projectParameters"};

  /**
   * Equivalent to fromJson(json, false).
   */
  public static AppConfig fromJson(JSONObject json) {
    return fromJson(json, false);
  }

  /**
   * isApiRequest is only forwarded to Assist and LeapFlowDiscovery parsing.
   */
  public static AppConfig fromJson(JSONObject json, boolean isApiRequest) {
    // A null payload yields null rather than an exception, and requireKeys runs before any section
    // is read.
    if (json == null) return null;
    JsonUtils.requireKeys(json, REQUIRED_KEYS);
    // Locales are resolved before the other sections because parseNativeIdentifiers takes them as
    // input.
    List<String> supportedLocales = parseLocales(json);
    List<Assist> assists = null;
    List<Assist> webAssists = null;
    JSONArray assistsJson = json.optJSONArray("assists");
    // Assists are split by isWeb. Both lists stay null when "assists" is absent. Every element
    // must be a JSON object or the cast fails.
    if (assistsJson != null) {
      assists = new ArrayList<>();
      webAssists = new ArrayList<>();
      for (int i = 0; i < assistsJson.length(); i++) {
        JSONObject assistJson = (JSONObject) assistsJson.get(i);
        Assist assist = Assist.fromJson(assistJson, isApiRequest);
        if (assist.isWeb) {
          webAssists.add(assist);
        } else {
          assists.add(assist);
        }
      }
    }
    List<Flow> flows = parseFlows(json);
    // "languages" is required, but it is read with optJSONArray, so a value that is present but
    // not an array still leaves languages null.
    List<LeapLanguage> languages = parseLanguages(json);
    List<LeapFlowDiscovery> discoveryList = parseDiscoveryList(json, isApiRequest);
    SoundConfig discoverySounds = parseDiscoverySounds(json);
    Map<String, NativeIdentifier> nativeIdentifiers = parseNativeIdentifiers(json, supportedLocales);
    Map<String, ElementState> webIdentifiers = parseWebIdentifiers(json);
    List<WebViewCriteria> webViewList = null;
    // webViewList is null when the key is absent. Every element must be a JSON object, as with
    // assists.
    JSONArray webViewListJson = json.optJSONArray("webViewList");
    if (webViewListJson != null) {
      webViewList = new ArrayList<>();
      for (int i = 0; i < webViewListJson.length(); i++) {
        JSONObject webViewJson = (JSONObject) webViewListJson.get(i);
        WebViewCriteria webViewCriteria = WebViewCriteria.fromJson(webViewJson);
        webViewList.add(webViewCriteria);
      }
    }
    JSONObject auiContentJson = json.optJSONObject("auiContent");
    // The possibly null object from optJSONObject is passed straight to AuiContent.fromJson.
    AuiContent auiContent = AuiContent.fromJson(auiContentJson);
    Map<String, IconSetting> iconSettings = parseIconSettings(json);
    // Icon settings are keyed by discovery id as a string. The language option shows only with
    // more than one locale code, e.g. ["hi","en"] gives true and ["hi"] gives false.
    if (iconSettings != null && discoveryList != null && !discoveryList.isEmpty()) {
      for (LeapFlowDiscovery leapFlowDiscovery : discoveryList) {
        // The numeric discovery id is turned into a string for the lookup, e.g. id 7 looks up key
        // "7". Icon settings whose key matches no discovery are left untouched.
        IconSetting iconSetting = iconSettings.get(String.valueOf(leapFlowDiscovery.id));
        if (iconSetting == null) continue;
        boolean isLanguageSwitchApplicable = leapFlowDiscovery.localeCodes != null && leapFlowDiscovery.localeCodes.size() > 1;
        iconSetting.setShowLanguageOption(isLanguageSwitchApplicable);
      }
    }
    // getJSONObject throws JSONException if "projectParameters" holds something other than an
    // object.
    JSONObject projectParamsJson = json.getJSONObject("projectParameters");
    // This one DeploymentInfo instance becomes the value for whichever key buildProjectParams
    // picks.
    DeploymentInfo projectParams = DeploymentInfo.fromJson(projectParamsJson);
    // The assist lists passed here are the ones split above, so the key comes from the first
    // element in payload order.
    Map<String, DeploymentInfo> deploymentModeMap = buildProjectParams(projectParams, assists, webAssists, discoveryList);
    return new AppConfig(assists, webAssists, flows, languages, supportedLocales, discoverySounds, discoveryList, nativeIdentifiers, webIdentifiers, webViewList, auiContent, iconSettings, deploymentModeMap);
  }

  /**
   * Yields at most one entry. It uses the first native assist ("assist_" + id, e.g. id 42 gives
   * "assist_42"), else the first web assist with the same prefix, else the first discovery with
   * "discovery_". The map is empty when all are absent.
   */
  private static Map<String, DeploymentInfo> buildProjectParams(DeploymentInfo projectParam, List<Assist> assists, List<Assist> webAssists, List<LeapFlowDiscovery> leapFlowDiscoveryList) {
    Map<String, DeploymentInfo> deploymentModeMap = new HashMap<>();
    String prefix = "assist_";
    putParamsFor(projectParam, assists, deploymentModeMap, prefix);
    // An empty list falls through to the next source just as a null one does, because putParamsFor
    // returns early on either.
    if (!deploymentModeMap.isEmpty()) {
      return deploymentModeMap;
    }
    putParamsFor(projectParam, webAssists, deploymentModeMap, prefix);
    if (!deploymentModeMap.isEmpty()) {
      return deploymentModeMap;
    }
    prefix = "discovery_";
    putParamsFor(projectParam, leapFlowDiscoveryList, deploymentModeMap, prefix);
    return deploymentModeMap;
  }

  private static void putParamsFor(DeploymentInfo deploymentInfo, List<? extends LeapContext> contextList, Map<String, DeploymentInfo> params, String prefix) {
    // Only the first element of the list contributes a key.
    if (contextList == null || contextList.isEmpty()) return;
    LeapContext context = contextList.get(0);
    // Example: with a discovery of id 5 and prefix "discovery_", the key becomes "discovery_5".
    String key = prefix(String.valueOf(context.id), prefix);
    // The caller's DeploymentInfo is stored by reference, not copied.
    params.put(key, deploymentInfo);
  }

  /**
   * The id comes first in the arguments but last in the result, e.g. prefix("42", "assist_")
   * returns "assist_42".
   */
  public static String prefix(String id, String prefix) {
    return prefix + id;
  }

  /**
   * Returns null when "iconSetting" is absent. Every value under it must be a JSON object.
   */
  private static Map<String, IconSetting> parseIconSettings(JSONObject jsonObject) {
    // fromJson never passes null here because it has already returned for a null payload.
    if (jsonObject == null) return null;
    JSONObject iconSettingJson = jsonObject.optJSONObject("iconSetting");
    if (iconSettingJson == null) return null;
    Map<String, IconSetting> iconSettings = new HashMap<>();
    for (Iterator<String> it = iconSettingJson.keys(); it.hasNext(); ) {
      String key = it.next();
      JSONObject value = iconSettingJson.getJSONObject(key);
      IconSetting iconSetting = IconSetting.build(value);
      iconSettings.put(key, iconSetting);
    }
    return iconSettings;
  }

  private static List<String> parseLocales(JSONObject json) {
    // supportedLocales is resolved from "supportedAppLocales" before anything else reads it.
    List<String> supportedLocales = JsonUtils.getStringList(json, "supportedAppLocales", true);
    // A missing or empty list falls back to the single locale "ang", so supportedLocales is never
    // null or empty.
    if (supportedLocales == null || supportedLocales.isEmpty()) {
      supportedLocales = new ArrayList<>();
      supportedLocales.add("ang");
    }
    return supportedLocales;
  }

  private static Map<String, ElementState> parseWebIdentifiers(JSONObject json) {
    JSONObject webIdentifiersJson = json.optJSONObject("webIdentifiers");
    Map<String, ElementState> webIdentifiers = null;
    // Returns null when "webIdentifiers" is absent or not an object. Every value under it must be
    // a JSON object or getJSONObject throws JSONException.
    if (webIdentifiersJson != null) {
      webIdentifiers = new HashMap<>();
      for (Iterator<String> it = webIdentifiersJson.keys(); it.hasNext(); ) {
        String key = it.next();
        JSONObject value = webIdentifiersJson.getJSONObject(key);
        ElementState elementState = ElementState.fromJson(value);
        webIdentifiers.put(key, elementState);
      }
    }
    return webIdentifiers;
  }

  private static Map<String, NativeIdentifier> parseNativeIdentifiers(JSONObject json, List<String> supportedLocales) {
    JSONObject identifiersJson = json.optJSONObject("nativeIdentifiers");
    Map<String, NativeIdentifier> identifiers = null;
    // Returns null when "nativeIdentifiers" is absent or not an object. A non-object value under a
    // key throws JSONException.
    if (identifiersJson != null) {
      identifiers = new HashMap<>();
      for (Iterator<String> it = identifiersJson.keys(); it.hasNext(); ) {
        String key = it.next();
        JSONObject value = identifiersJson.getJSONObject(key);
        // supportedLocales is passed down so per-locale text is filtered at parse time.
        NativeIdentifier identifier = NativeIdentifier.fromJson(value, supportedLocales);
        identifiers.put(key, identifier);
      }
    }
    return identifiers;
  }

  private static SoundConfig parseDiscoverySounds(JSONObject json) {
    SoundConfig discoverySounds = null;
    JSONObject discoverySoundsJson = json.optJSONObject("discoverySounds");
    // SoundConfig.fromJson is only called with a non-null object.
    if (discoverySoundsJson != null) {
      discoverySounds = SoundConfig.fromJson(discoverySoundsJson);
    }
    return discoverySounds;
  }

  private static List<LeapFlowDiscovery> parseDiscoveryList(JSONObject json, boolean isApiRequest) {
    List<LeapFlowDiscovery> discoveryList = null;
    JSONArray discoveryListJson = json.optJSONArray("discoveryList");
    if (discoveryListJson != null) {
      discoveryList = new ArrayList<>();
      for (int i = 0; i < discoveryListJson.length(); i++) {
        JSONObject discoveryJson = (JSONObject) discoveryListJson.get(i);
        // isApiRequest reaches each discovery entry unchanged.
        LeapFlowDiscovery discovery = LeapFlowDiscovery.fromJson(discoveryJson, isApiRequest);
        discoveryList.add(discovery);
      }
    }
    return discoveryList;
  }

  private static List<LeapLanguage> parseLanguages(JSONObject json) {
    List<LeapLanguage> languages = null;
    JSONArray languagesJson = json.optJSONArray("languages");
    if (languagesJson != null) {
      languages = new ArrayList<>();
      for (int i = 0; i < languagesJson.length(); i++) {
        // Unlike the cast used in the other list parsers, getJSONObject throws JSONException for a
        // non-object element instead of ClassCastException.
        JSONObject languageJson = languagesJson.getJSONObject(i);
        LeapLanguage language = LeapLanguage.build(languageJson);
        languages.add(language);
      }
    }
    return languages;
  }

  private static List<Flow> parseFlows(JSONObject json) {
    List<Flow> flows = null;
    JSONArray flowsJson = json.optJSONArray("flows");
    if (flowsJson != null) {
      flows = new ArrayList<>();
      for (int i = 0; i < flowsJson.length(); i++) {
        JSONObject flowJson = (JSONObject) flowsJson.get(i);
        Flow flow = Flow.fromJson(flowJson);
        flows.add(flow);
      }
    }
    return flows;
  }

  /**
   * Returns null for a null or empty list. Otherwise every field of the result is non-null, and
   * list fields keep input order.
   */
  public static AppConfig merge(List<AppConfig> configList) {
    // Every accumulator below is freshly allocated, so the merged lists and maps are not the input
    // collections, though they hold the same element objects.
    if (configList == null || configList.isEmpty()) return null;
    List<Assist> nativeAssists = new ArrayList<>();
    List<Assist> webAssists = new ArrayList<>();
    List<Flow> flows = new ArrayList<>();
    List<LeapLanguage> languages = new ArrayList<>();
    List<String> supportedLocales = new ArrayList<>();
    // Sounds and AUI contents are gathered across all configs and combined once after the loop by
    // their own merge methods.
    List<SoundConfig> discoverySoundsList = new ArrayList<>();
    List<LeapFlowDiscovery> discoveryList = new ArrayList<>();
    Map<String, NativeIdentifier> nativeIdentifiers = new HashMap<>();
    Map<String, ElementState> webIdentifiers = new HashMap<>();
    List<WebViewCriteria> webViewList = new ArrayList<>();
    List<AuiContent> auiContentList = new ArrayList<>();
    Map<String, IconSetting> iconSettings = new HashMap<>();
    Map<String, DeploymentInfo> projectParamsMap = new HashMap<>();
    // Configs are processed in list order, which decides which duplicate wins for languages and
    // web view criteria and which overwrite wins for maps.
    for (AppConfig config : configList) {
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
        // The first config seen wins for each locale. Every locale compared must be non-null.
        if (languages.isEmpty()) {
          languages.addAll(config.languages);
        } else {
          for (LeapLanguage leapLanguage : config.languages) {
            boolean localeMatch = false;
            for (LeapLanguage others : languages) {
              if (!others.locale.equals(leapLanguage.locale)) continue;
              localeMatch = true;
              break;
            }
            // The comparison is against the growing merged list, so a duplicate locale within a
            // later config's own list is also dropped after its first copy.
            if (localeMatch) continue;
            languages.add(leapLanguage);
          }
        }
      }
      // supportedLocales are concatenated with no dedup, so a locale can appear more than once.
      if (config.supportedLocales != null && config.supportedLocales.size() != 0) {
        supportedLocales.addAll(config.supportedLocales);
      }
      if (config.discoveryList != null && config.discoveryList.size() != 0) {
        discoveryList.addAll(config.discoveryList);
      }
      if (config.webViewList != null && !config.webViewList.isEmpty()) {
        // Criteria are deduplicated with equals, and the first occurrence is kept.
        if (webViewList.isEmpty()) {
          webViewList.addAll(config.webViewList);
        } else {
          // Example: A gives [c1, c2] and B gives [c2', c3] where c2' equals c2, so the result is
          // [c1, c2, c3] with A's c2 kept.
          for (WebViewCriteria current : config.webViewList) {
            boolean match = false;
            for (WebViewCriteria other : webViewList) {
              if (other.equals(current)) {
                match = true;
                break;
              }
            }
            if (match) continue;
            webViewList.add(current);
          }
        }
      }
      // For every map field a later config overwrites an earlier one on the same key.
      if (config.nativeIdentifiers != null && config.nativeIdentifiers.size() != 0) {
        nativeIdentifiers.putAll(config.nativeIdentifiers);
      }
      if (config.webIdentifiers != null && config.webIdentifiers.size() != 0) {
        webIdentifiers.putAll(config.webIdentifiers);
      }
      // Configs without discovery sounds add nothing, so the list passed to mergeAll can be empty.
      if (config.discoverySounds != null) {
        discoverySoundsList.add(config.discoverySounds);
      }
      if (config.auiContent != null) {
        auiContentList.add(config.auiContent);
      }
      // Unlike the other map fields, an empty iconSettings map is not skipped, but putAll of an
      // empty map changes nothing.
      if (config.iconSettings != null) {
        iconSettings.putAll(config.iconSettings);
      }
      if (config.projectParams != null) {
        // Two configs whose first assist shares an id both produce the same key, e.g. "assist_42",
        // and the later config's DeploymentInfo replaces the earlier one.
        projectParamsMap.putAll(config.projectParams);
      }
    }
    // mergeAll and merge run only after the loop, once every contribution has been gathered.
    SoundConfig discoverySounds = SoundConfig.mergeAll(discoverySoundsList);
    AuiContent auiContent = AuiContent.merge(auiContentList);
    // The merged result reuses the same private constructor as fromJson, so its fields have the
    // same shape as a single parsed payload.
    return new AppConfig(nativeAssists, webAssists, flows, languages, supportedLocales, discoverySounds, discoveryList, nativeIdentifiers, webIdentifiers, webViewList, auiContent, iconSettings, projectParamsMap);
  }
}
