/*
 * Holds a list of config strings, treated as compressed by default, together with LeapParams, and
 * turns them into one merged LeapConfig. build reads a string-encoded JSON array from data plus
 * the params object, and the static build(ConfigWrapper) writes the fields back out. append folds
 * a newly fetched wrapper into an earlier one. getLeapConfig decompresses when needed, parses each
 * entry and moves the config whose project is marked active in the shared static
 * LeapCoreCache.projectParamMap to the front before merging. Along the way it also flags that
 * project active in the config's own param map.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.LeapCoreLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigWrapper {

    /**
     * Defaults to true, and build(JSONObject) does not read isCompressed, so a parsed wrapper is
     * decompressed by getLeapConfig unless setCompressed(false) is called.
     */
    private boolean isCompressed = true;
    private List<String> configData;
    private final LeapParams params;

    public ConfigWrapper(List<String> configData, LeapParams params) {
        this.configData = configData;
        this.params = params;
    }

    public void setConfigData(List<String> configData) {
        this.configData = configData;
    }

    public static ConfigWrapper build(JSONObject jsonObject) throws
            JSONException {
        // data holds a JSON array encoded inside a string, not a nested array; a missing or
        // non-array value makes the JSONArray constructor throw JSONException.
        String configDataString = jsonObject.optString("data");
        JSONArray configDataArray = new JSONArray(configDataString);
        JSONObject paramObject = jsonObject.optJSONObject("params");
        LeapParams params = LeapParams.build(paramObject);

        List<String> configDataList = new ArrayList<>();
        for (int i = 0; i < configDataArray.length(); i++) {
            String configDataStr = configDataArray.getString(i);
            configDataList.add(configDataStr);
        }

        return new ConfigWrapper(configDataList, params);
    }

    public static JSONObject build(ConfigWrapper configWrapper) throws
            JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("isCompressed", configWrapper.isCompressed);
        jsonObject.put("data", AppUtils.asString(configWrapper.configData));
        jsonObject.put("params", LeapParams.build(configWrapper.params));
        return jsonObject;
    }

    /**
     * With no earlier wrapper the new one is returned unchanged. Otherwise the earlier wrapper's
     * list is changed in place and the earlier wrapper is returned.
     */
    public static ConfigWrapper append(ConfigWrapper initialConfigWrapper,
                                       ConfigWrapper configWrapper) {

        if (initialConfigWrapper == null) {
            return configWrapper;
        }

        List<String> prevConfigData = initialConfigWrapper.configData;
        List<String> configDataList = configWrapper.configData;
        boolean existNewProjectConfig = false;

        // When the earlier list has entries, the new batch is appended only if none of its entries
        // already appears, and one shared entry skips the whole batch. For example, prev [A,B]
        // with new [B,C] stays [A,B], while new [C,D] gives [A,B,C,D].
        if (prevConfigData != null && !prevConfigData.isEmpty()) {
            for (String configData : configDataList) {
                if (prevConfigData.contains(configData)) {
                    existNewProjectConfig = true;
                    break;
                }
            }

            if (!existNewProjectConfig) {
                prevConfigData.addAll(configDataList);
            }

            return initialConfigWrapper;
        }

        // A null or empty earlier list takes every new entry, and a null one is first replaced by
        // a new list.
        if (prevConfigData == null) {
            prevConfigData = new ArrayList<>();
        }

        prevConfigData.addAll(configDataList);
        initialConfigWrapper.setConfigData(prevConfigData);
        return initialConfigWrapper;
    }

    public boolean isCompressed() {
        return isCompressed;
    }

    public void setCompressed(boolean compressed) {
        isCompressed = compressed;
    }

    public List<String> getConfigData() {
        return configData;
    }

    /**
     * Returns null when there are no entries, when decompression yields nothing, or when any
     * single entry fails to parse. Otherwise it returns the merge of all parsed configs in
     * priority order.
     */
    public LeapConfig getLeapConfig() {
        final List<String> encodedConfigList;

        if (isCompressed()) {
            encodedConfigList = AppUtils.decompress(getConfigData());

        } else {
            encodedConfigList = getConfigData();
        }

        if (encodedConfigList == null || encodedConfigList.isEmpty()) {
            return null;
        }

        List<LeapConfig> configList = new ArrayList<>();

        for (int i = 0; i < encodedConfigList.size(); i++) {
            LeapConfig configItem;

            try {
                configItem = LeapConfig.build(new JSONObject(encodedConfigList.get(i)));

            } catch (JSONException e) {
                LeapCoreLogger.debugCore("Invalid Config at index " + i + " , check logs : " + e.getMessage());
                // One malformed entry discards every config, not just that index.
                return null;
            }
            configList.add(configItem);
        }

        if (configList.isEmpty()) {
            return null;
        }

        // LeapConfig.merge receives the active project's config first, followed by the others in
        // their original order.
        List<LeapConfig> prioritizedConfigList = filterConfigList(configList);

        return LeapConfig.merge(prioritizedConfigList);
    }

    /**
     * With no cached project params the order is left as is. Otherwise it picks the first config
     * whose alias passes updateLiveProjectToProjectMap and moves it to the front, so [A,B,C] with
     * B's project active becomes [B,A,C]. Configs whose project map is null or empty are skipped.
     */
    private List<LeapConfig> filterConfigList(List<LeapConfig> configList) {
        if (LeapCoreCache.projectParamMap == null || LeapCoreCache.projectParamMap.isEmpty()) {
            LeapCoreLogger.debugCore("Project Param map not set Config pulled for the first time");
            return configList;
        }

        LeapConfig activeConfig = null;

        for (LeapConfig configItem: configList) {

            String projectAliasID = getAliasKeyFromMap(configItem.projectParamMap);

            if (projectAliasID == null) {
                continue;
            }

            boolean isProjectPriority = updateLiveProjectToProjectMap(configItem, projectAliasID);

            if (isProjectPriority) {
                activeConfig = configItem;
                break;

            }
        }

        if (activeConfig == null) {
            return configList;
        }

        configList.remove(activeConfig);
        List<LeapConfig> sortedConfigList = new ArrayList<>();
        sortedConfigList.add(activeConfig);
        sortedConfigList.addAll(configList);
        return sortedConfigList;
    }

    public LeapParams getUIInitParams() {
        return params;
    }

    /**
     * Returns the key of the first entry in the map's iteration order, or null for a null or empty
     * map; the loop always returns on its first pass.
     */
    public String getAliasKeyFromMap(Map<String, ProjectParam> projectParamMap) {

        if (projectParamMap == null || projectParamMap.isEmpty()) {
            return null;
        }

        for (Map.Entry<String, ProjectParam> entry: projectParamMap.entrySet()) {
            return entry.getKey();
        }

        return null;
    }

    /**
     * Returns true only when the alias is in the cached map with isProjectActive set and the
     * config's own map has a non-null entry for it. That entry is then flagged active as a side
     * effect, and the put stores the same object back under the same key.
     */
    private boolean updateLiveProjectToProjectMap(LeapConfig configItem, String projectAliasID) {

        if (!LeapCoreCache.projectParamMap.containsKey(projectAliasID)) {
            return false;
        }

        ProjectParam projectParam = LeapCoreCache.projectParamMap.get(projectAliasID);

        if (projectParam != null && projectParam.isProjectActive) {

            ProjectParam param = configItem.projectParamMap.get(projectAliasID);

            if (param == null) {
                return false;
            }

            param.isProjectActive = true;
            configItem.projectParamMap.put(projectAliasID, param);

            return true;
        }

        return false;

    }

}
