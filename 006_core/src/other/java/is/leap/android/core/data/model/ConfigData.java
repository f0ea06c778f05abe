/*
 * Wraps a server config response: a list of config payload strings, which are decompressed through
 * DeviceIdUtil when the compressed flag is set, plus an optional language list and default locale
 * params. fromJson and toJson convert to and from JSON. getConfig and getDiscoverySounds decode
 * every payload and merge the parsed objects into one result. Before app configs are merged,
 * prioritizeConfigs checks the static LeapCoreCache.projectParamsMap and may move one config to
 * the head of the list, so the merge sees it first.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.CoreLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.DeviceIdUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigData {
    private final List<String> configData;
    private final List<String> leapLanguages;
    /**
     * Defaults to true, and fromJson also falls back to true when "isCompressed" is missing, so
     * payloads are treated as compressed unless the JSON says otherwise.
     */
    private boolean compressed = true;
    private final DefaultLocales params;

    public ConfigData(List<String> configData, List<String> leapLanguages, DefaultLocales params) {
        this.configData = configData;
        this.leapLanguages = leapLanguages;
        this.params = params;
    }

    public static ConfigData fromJson(JSONObject jsonObject) {
        // The payload array is read from "data" first and from "configData" only when "data" is
        // absent, so fromJson accepts both that shape and the one toJson writes.
        JSONArray configArray = jsonObject.optJSONArray("data");
        if (configArray == null) configArray = jsonObject.optJSONArray("configData");
        JSONArray leapLanguagesArray = jsonObject.optJSONArray("leapLanguages");
        DefaultLocales params = DefaultLocales.fromJson(jsonObject.optJSONObject("params"));
        // configData is never null after parsing: when neither key is present it is an empty list.
        List<String> configData_ = new ArrayList<>();
        if (configArray != null) {
            for (int i = 0; i < configArray.length(); i++) {
                configData_.add(configArray.getString(i));
            }
        }
        // Unlike configData, an absent or empty "leapLanguages" array leaves this null rather than
        // an empty list, so callers of getLeapLanguages must handle null.
        List<String> leapLanguages_ = null;
        if (leapLanguagesArray != null && leapLanguagesArray.length() != 0) {
            leapLanguages_ = new ArrayList<>();
            for (int i = 0; i < leapLanguagesArray.length(); i++) {
                leapLanguages_.add(leapLanguagesArray.getString(i));
            }
        }
        ConfigData config = new ConfigData(configData_, leapLanguages_, params);
        config.setCompressed(jsonObject.optBoolean("isCompressed", true));
        return config;
    }

    /**
     * Writes keys "isCompressed" and "configData", which fromJson reads back.
     */
    public static JSONObject toJson(ConfigData config) {
        JSONObject layout = new JSONObject();
        layout.put("isCompressed", config.compressed);
        layout.put("configData", DeviceIdUtil.toJsonArray(config.configData));
        layout.put("leapLanguages", DeviceIdUtil.toJsonArray(config.leapLanguages));
        layout.put("params", config.params);
        return layout;
    }

    // Moves the first config whose project parameter is flagged in the cache to the front.
    private List<AppConfig> prioritizeConfigs(final List<AppConfig> configs) {
        // An absent or empty cache map means no config can be flagged, so the input order is kept.
        if (LeapCoreCache.projectParamsMap == null || LeapCoreCache.projectParamsMap.isEmpty()) {
            CoreLogger.logCore("Project Param map not set Config pulled for the first time");
            return configs;
        }
        AppConfig priorityConfig = null;
        // Only the first key of each config's projectParams, in map iteration order, is checked,
        // and the scan stops at the first match; for example configs [A, B, C] where B's first key
        // is pending in the cache come out as [B, A, C].
        for (AppConfig config : configs) {
            String firstKey = firstKey(config.projectParams);
            if (firstKey == null) {
                continue;
            }
            if (applyPriority(config, firstKey)) {
                priorityConfig = config;
                break;
            }
        }
        if (priorityConfig == null) {
            return configs;
        }
        // The matched config is removed from the caller's list before the new list is built, so it
        // appears once, at index 0.
        configs.remove(priorityConfig);
        List<AppConfig> flowPayloads_ = new ArrayList<>();
        flowPayloads_.add(priorityConfig);
        flowPayloads_.addAll(configs);
        return flowPayloads_;
    }

    /**
     * Returns true only when the cache holds a pending DeploymentInfo for key and the config has
     * its own entry for key; in that case the config's own entry is also marked pending.
     */
    private boolean applyPriority(AppConfig config, String key) {
        if (!LeapCoreCache.projectParamsMap.containsKey(key)) {
            return false;
        }
        DeploymentInfo deploymentInfo = LeapCoreCache.projectParamsMap.get(key);
        if (deploymentInfo == null || !deploymentInfo.pending) {
            return false;
        }
        deploymentInfo = config.projectParams.get(key);
        if (deploymentInfo == null) {
            return false;
        }
        deploymentInfo.pending = true;
        config.projectParams.put(key, deploymentInfo);
        return true;
    }
    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public List<String> getLeapLanguages() { return leapLanguages; }

    public List<String> getConfigData() {
        return configData;
    }

    /**
     * Decodes each payload as a SoundConfig and merges them; a null or empty payload list yields
     * null, and one payload that fails to parse makes the whole result null without logging.
     */
    public SoundConfig getDiscoverySounds() {
        List<String> payloads = isCompressed() ? DeviceIdUtil.decompress(getConfigData()) : getConfigData();
        if (payloads == null || payloads.isEmpty()) {
            return null;
        }
        List<SoundConfig> appConfig = new ArrayList<>();
        for (String payload : payloads) {
            try {
                JSONObject jsonObject = new JSONObject(payload);
                SoundConfig soundConfig = SoundConfig.fromJson(jsonObject);
                appConfig.add(soundConfig);
            } catch (JSONException e) {
                return null;
            }
        }
        return SoundConfig.mergeAll(appConfig);
    }

    /**
     * Follows the same decode path as getDiscoverySounds but for AppConfig; a parse failure logs
     * the failing index and returns null, so one bad payload discards all the others, and the
     * parsed list passes through prioritizeConfigs before AppConfig.merge.
     */
    public AppConfig getConfig() {
        List<String> payloads = isCompressed() ? DeviceIdUtil.decompress(getConfigData()) : getConfigData();
        if (payloads == null || payloads.isEmpty()) {
            return null;
        }
        AppConfig appConfig = null;
        List<AppConfig> appConfigs = new ArrayList<>();
        for (int index = 0; index < payloads.size(); index++) {
            try {
                JSONObject jsonObject = new JSONObject(payloads.get(index));
                appConfig = AppConfig.fromJson(jsonObject);
            } catch (JSONException e) {
                CoreLogger.logCore("Invalid Config at index " + index + " , check logs : " + e.getMessage());
                return null;
            }
            appConfigs.add(appConfig);
        }
        if (appConfigs.isEmpty()) {
            return null;
        }
        return AppConfig.merge(prioritizeConfigs(appConfigs));
    }

    public DefaultLocales getParams() {
        return params;
    }

    /**
     * Returns whichever key the map's iterator yields first, so the result depends on the map
     * implementation's ordering; a null or empty map gives null.
     */
    public String firstKey(Map<String, DeploymentInfo> projectParams) {
        if (projectParams == null || projectParams.isEmpty()) return null;

        Iterator<Map.Entry<String, DeploymentInfo>> iterator = projectParams.entrySet().iterator();
        if (iterator.hasNext()) {
            return iterator.next().getKey();
        }
        return null;
    }
}
