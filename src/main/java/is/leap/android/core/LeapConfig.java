/*
 * Holds a parsed config response: a list of per-project config strings, which are base64-encoded
 * and compressed when compressed is true, plus params, feature, profile, meta and logger settings.
 * buildProjectConfig decodes and parses the list, moves the config whose first param is enabled in
 * LeapCoreCache to the front, and merges the result into one ProjectConfig. findMatchingConfigs
 * walks connected projects by deployment id. Parsing registers each project JSON in LeapCoreCache
 * and reads LeapCoreCache.projectParams, so results depend on that shared cache.
 */
package is.leap.android.core;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.FileUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeapConfig {
    public List<String> data;
    public final ParamsConfig params;

    public final FeatureConfig feature;

    public final WfxProfile wfxProfile;
    /**
     * Defaults to true, and fromJson never reads a compression flag, so a caller must call
     * setCompressed when the data is plain JSON.
     */
    public boolean compressed = true;
    public final int configStatus;
    public final JSONObject loggerConfig;
    public final MetaConfig metaConfig;
    /**
     * Not set by the constructor or fromJson; it is passed unchanged to ProjectConfig.parse.
     */
    public String projectKey;

    public LeapConfig(List<String> data, ParamsConfig params, FeatureConfig featureConfig, WfxProfile wfxProfile, int configStatus, JSONObject loggerConfig, MetaConfig metaConfig) {
        this.data = data;
        this.params = params;
        this.feature = featureConfig;
        this.wfxProfile = wfxProfile;
        this.configStatus = configStatus;
        this.loggerConfig = loggerConfig;
        this.metaConfig = metaConfig;
    }

    /**
     * Returns null when the text is not a JSON object or fromJson throws JSONException.
     */
    public static LeapConfig fromJsonString(String json) {
        LeapConfig config = null;
        try {
            config = LeapConfig.fromJson(new JSONObject(json));
        } catch (JSONException ignored) {
        }
        return config;
    }

    public static LeapConfig fromJson(JSONObject jsonObject) throws JSONException {
        // A missing configStatus gives 0.
        int configStatus = jsonObject.optInt("configStatus");
        // optString also turns a real JSON array into its text, so data may be sent either as an
        // array or as a string holding one. A missing key makes the JSONArray parse throw.
        String dataString = jsonObject.optString("data");
        JSONArray dataJsonArray = new JSONArray(dataString);
        JSONObject paramsJson = jsonObject.optJSONObject("params");
        ParamsConfig paramsConfig = ParamsConfig.fromJson(paramsJson);
        List<String> dataList = new ArrayList<>();

        for (int i = 0; i < dataJsonArray.length(); i++) {
            dataList.add(dataJsonArray.getString(i));
        }

        MetaConfig metaConfig = MetaConfig.fromJson(jsonObject.optJSONObject("metaConfig"));
        FeatureConfig featureConfig = FeatureConfig.fromJson(jsonObject.optJSONObject("feature"));
        WfxProfile wfxProfile = WfxProfile.fromJson(jsonObject.optJSONObject("wfxProfile"));
        JSONObject loggerConfig = jsonObject.optJSONObject("loggerConfig");

        return new LeapConfig(dataList, paramsConfig, featureConfig, wfxProfile, configStatus, loggerConfig, metaConfig);
    }

    /**
     * Writes data as a JSON array string, the form fromJson accepts. wfxProfile and configStatus
     * are not written, and putOpt leaves out any section that serializes to null.
     */
    public static JSONObject toJson(LeapConfig that) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("isCompressed", that.isCompressed());
        jsonObject.put("data", AppUtils.toJsonArrayString(that.getData()));
        jsonObject.put("params", ParamsConfig.toJson(that.params));
        jsonObject.putOpt("feature", FeatureConfig.toJson(that.feature));
        jsonObject.putOpt("metaConfig", MetaConfig.toJson(that.metaConfig));
        jsonObject.putOpt("loggerConfig", that.loggerConfig);
        return jsonObject;
    }

    /**
     * Mutates and returns config1; config2 must be non-null whenever config1 is. An empty or null
     * config1 list takes all of config2's entries. Otherwise config2 is appended only if none of
     * its entries already appear. For example, [a,b] with [b,c] stays [a,b], while [a,b] with
     * [c,d] becomes [a,b,c,d]. All other fields come from config1.
     */
    public static LeapConfig mergeConfigs(LeapConfig config1, LeapConfig config2) {
        if (config1 == null) return config2;

        List<String> config1Data = config1.data;
        List<String> config2Data = config2.data;

        if (config1Data == null || config1Data.isEmpty()) {
            if (config1Data == null) {
                config1Data = new ArrayList<>();
            }
            config1Data.addAll(config2Data);
            config1.setData(config1Data);
            return config1;
        }

        boolean hasMatch = false;
        for (String str : config2Data) {
            if (config1Data.contains(str)) {
                hasMatch = true;
                break;
            }
        }

        if (!hasMatch) {
            config1Data.addAll(config2Data);
        }
        return config1;
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public List<String> getData() {
        return data;
    }

    /**
     * Each call decodes and parses the data again and registers every parsed project JSON in
     * LeapCoreCache again. Returns null when nothing decodes or nothing parses.
     */
    public ProjectConfig buildProjectConfig() {
        List<String> configList = isCompressed() ? AppUtils.decodeAndDecompressAll(getData()) : getData();

        if (configList == null || configList.isEmpty()) return null;

        List<ProjectConfig> projectConfigList = parseConfigs(configList, FileUtils.getResourcesFolder(), projectKey);

        if (projectConfigList.isEmpty()) return null;

        return ProjectConfig.merge(prioritizeByParam(projectConfigList));
    }

    public ParamsConfig getParams() {
        return params;
    }

    /**
     * "First" follows the map's iteration order.
     */
    public String getFirstProjectKey(Map<String, ProjectParam> projectParams) {
        if (projectParams == null || projectParams.isEmpty()) return null;
        Iterator<Map.Entry<String, ProjectParam>> it = projectParams.entrySet().iterator();
        return it.hasNext() ? it.next().getKey() : null;
    }

    /**
     * Returns the matching entry, still encoded, followed by matches for each connected project id,
     * found recursively. Returns null when nothing matches. deploymentId must be non-null.
     */
    public List<String> findMatchingConfigs(String deploymentId, String resourcesFolder) {
        return findMatchingConfigs(deploymentId, resourcesFolder, new HashSet<String>());
    }

    /**
     * The visited set makes cycles end. If A connects to B and B back to A, the search for A
     * returns [A, B], because the second visit to A yields null and is skipped. Entries are
     * returned encoded; the first config having any param with the deployment id wins. Each
     * recursion decodes every data entry again.
     */
    private List<String> findMatchingConfigs(String deploymentId, String resourcesFolder, Set<String> visited) {
        if (!visited.add(deploymentId)) return null;

        for (String configstring : getData()) {
            String configJson;

            if(isCompressed()) {
                byte[] compressed = AppUtils.base64Decode(configstring);
                configJson = AppUtils.decompress(compressed);
            }else{
                configJson = configstring;
            }

            ProjectConfig projectConfig = null;
            try {
                projectConfig = ProjectConfig.parse(new JSONObject(configJson), resourcesFolder, projectKey);
            } catch (JSONException e) {
                // Ignore silently
            }

            if(projectConfig == null) continue;

            Map<String, ProjectParam> allProjectParams = projectConfig.projectParams;
            for (String paramKey : allProjectParams.keySet()) {
                ProjectParam projectParam = allProjectParams.get(paramKey);
                String currentDeploymentId = projectParam != null ? projectParam.deploymentId : null;

                if (deploymentId.equals(currentDeploymentId)) {
                    List<ConfigReference> childs = projectConfig.connectedProjects;

                    List<String> matchingConfigs = new ArrayList<>();
                    matchingConfigs.add(configstring);

                    if (childs == null || childs.isEmpty()) return matchingConfigs;

                    for (ConfigReference child : childs) {

                        // find in child
                        List<String> childConfigs = findMatchingConfigs(child.projectId, resourcesFolder, visited);
                        // A child that matches nothing, or was already visited, adds nothing.
                        if (childConfigs == null) continue;
                        matchingConfigs.addAll(childConfigs);
                    }
                    return matchingConfigs;
                }
            }
        }

        return null;
    }

    /**
     * An entry that fails to parse is logged and skipped, so the list can be shorter than the data
     * while keeping its order. Only entries that parse are added to LeapCoreCache.
     */
    public final List<ProjectConfig> parseConfigs(List<String> data, String resourcesFolder, String key) {
        List<ProjectConfig> list = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            ProjectConfig config;
            try {
                JSONObject projectJson = new JSONObject(data.get(i));
                config = ProjectConfig.parse(projectJson, resourcesFolder, key);
                LeapCoreCache.addProjectJson(projectJson);
            } catch (JSONException e) {
                Logger.info("Invalid Config at index " + i + " , check logs : " + e.getMessage());
                continue;
            }
            list.add(config);
        }
        return list;
    }

    /**
     * Reorders using LeapCoreCache.projectParams. For [A, B, C] with only B's first param enabled
     * in the cache, the result is [B, A, C]. The input list is changed in place by the remove, and
     * markParamEnabled sets the enabled flag on B's own param.
     */
    public final List<ProjectConfig> prioritizeByParam(List<ProjectConfig> originalConfigs) {
        ProjectConfig requiredConfig = null;
        List<ProjectConfig> prioritizedConfigList;
        Map<String, ProjectParam> params = LeapCoreCache.projectParams;

        // first time
        if (params == null || params.isEmpty()) {
            // An empty or missing cache keeps the original order unchanged.
            Logger.info("Project Param map not set Config pulled for the first time");
            return originalConfigs;
        }

        for (ProjectConfig projectConfig : originalConfigs) {
            String firstKey = getFirstProjectKey(projectConfig.projectParams);
            if (firstKey != null && markParamEnabled(projectConfig, firstKey)) {
                requiredConfig = projectConfig;
                break;
            }
        }

        if (requiredConfig == null) return originalConfigs;

        originalConfigs.remove(requiredConfig);

        prioritizedConfigList = new ArrayList<>();
        prioritizedConfigList.add(requiredConfig);
        prioritizedConfigList.addAll(originalConfigs);
        return prioritizedConfigList;
    }

    /**
     * Copies the enabled state from the global cache onto the config's own param of the same key.
     * It relies on LeapCoreCache.projectParams being non-null, which prioritizeByParam checks
     * before calling it. A key missing from the config returns false.
     */
    public final boolean markParamEnabled(ProjectConfig projectConfig, String key) {

        if (LeapCoreCache.projectParams.containsKey(key)) {
            ProjectParam param = LeapCoreCache.projectParams.get(key);
            // get enabled key from global param
            if (param != null && param.enabled) {
                ProjectParam paramFromConfig = projectConfig.projectParams.get(key);
                if(paramFromConfig == null) return false;
                paramFromConfig.enabled = true;
                // update the enabled flag from config param
                projectConfig.projectParams.put(key, paramFromConfig);
                return true;
            }
        }
        return false;
    }
}
