/*
 * Turns a config payload into raw entry strings, an optional language list and params, then builds
 * a merged ProjectConfig or DiscoverySounds from those entries. The compressed flag decides
 * whether the entries go through DateUtils.decompress before each one is parsed as a JSON object.
 * buildProjectConfig also reorders the parsed configs against LeapCoreCache.discoveryStates before
 * merging. That reordering sets a parameter's enabled flag, so it changes the matched config.
 * toJson writes the entries under "configData", and fromJson can read that key back.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.LeapLog;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundConfig {

    /**
     * Each entry is either a JSON object string or, when compressed is true, input for
     * DateUtils.decompress.
     */
    private final List<String> configData;
    /**
     * Can be null after fromJson, so getLeapLanguages callers and toJson may receive null here.
     */
    private final List<String> leapLanguages;
    private final LeapParams params;
    /**
     * Defaults to true until a caller sets it from the response headers.
     */
    private boolean compressed = true;

    public SoundConfig(List<String> configData, List<String> leapLanguages, LeapParams params) {
        this.configData = configData;
        this.leapLanguages = leapLanguages;
        this.params = params;
    }

    public static SoundConfig fromJson(JSONObject obj) throws JSONException {
        // "data" wins when both keys are present. "configData" is the fallback, and it is the key
        // toJson writes.
        JSONArray jsonData = obj.optJSONArray("data");
        if (jsonData == null) jsonData = obj.optJSONArray("configData");
        JSONArray leapLanguages = obj.optJSONArray("leapLanguages");

        JSONObject paramsJson = obj.optJSONObject("params");
        // A missing "params" object reaches LeapParams.fromJson as null.
        LeapParams params = LeapParams.fromJson(paramsJson);

        // Stays empty when neither array key exists. buildProjectConfig and buildSoundConfig then
        // return null for an uncompressed config.
        List<String> configData = new ArrayList<>();
        if (jsonData != null) {
            for (int i = 0; i < jsonData.length(); i++) {
                configData.add(jsonData.getString(i));
            }
        }

        // A missing or empty language array is stored as null, not as an empty list.
        if (leapLanguages == null || leapLanguages.length() == 0) {
            SoundConfig config = new SoundConfig(configData, null, params);
            // An absent "isCompressed" key keeps the same true default as the field, so only an
            // explicit false turns decompression off.
            config.setCompressed(obj.optBoolean("isCompressed", true));
            return config;
        }

        List<String> languageList = new ArrayList<>();
        for (int i = 0; i < leapLanguages.length(); i++) {
            languageList.add(leapLanguages.getString(i));
        }

        SoundConfig config = new SoundConfig(configData, languageList, params);
        config.setCompressed(obj.optBoolean("isCompressed", true));
        return config;
    }

    public static JSONObject toJson(SoundConfig config) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("isCompressed", config.compressed);
        json.put("configData", DateUtils.toJson(config.configData));
        json.put("leapLanguages", DateUtils.toJson(config.leapLanguages));
        json.put("params", config.params);
        return json;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public List<String> getLeapLanguages() {
        return leapLanguages;
    }

    public List<String> getConfigData() {
        return configData;
    }

    // Moves the first config whose leading parameter is enabled in the cached states to the front.
    private List<ProjectConfig> prioritizeProjects(List<ProjectConfig> projects) {
        // Without cached states the input order is kept and no parameter flag is changed.
        if (LeapCoreCache.discoveryStates == null || LeapCoreCache.discoveryStates.isEmpty()) {
            LeapLog.debug("Project Param map not set Config pulled for the first time");
            return projects;
        }
        ProjectConfig prioritizedProject = null;
        for (ProjectConfig projectConfig : projects) {
            // Only the first key in the map's iteration order is checked, so the result depends on
            // that map's ordering.
            String key = firstKey(projectConfig.projectParameters);
            // The check is not read-only: a match also sets the project's parameter enabled, so
            // the chosen config is changed before it reaches the merge.
            if (key != null && applyProjectParam(projectConfig, key)) {
                prioritizedProject = projectConfig;
                break;
            }
        }

        if (prioritizedProject == null) return projects;
        // Moves the match to the front while the rest keep their relative order. For example, [A,
        // B, C] with B matching becomes [B, A, C].
        projects.remove(prioritizedProject);

        List<ProjectConfig> newList = new ArrayList<>();
        newList.add(prioritizedProject);
        newList.addAll(projects);
        return newList;
    }

    /**
     * Marks the project's parameter enabled when the cached state for the same key is enabled.
     * Returns false if either side is missing.
     */
    private boolean applyProjectParam(ProjectConfig projectConfig, String key) {
        if (!LeapCoreCache.discoveryStates.containsKey(key)) return false;
        ProjectParameters param = LeapCoreCache.discoveryStates.get(key);
        // A cached entry that is present but disabled leaves the project's own flag untouched and
        // the config in place.
        if (param == null || !param.enabled) return false;
        ProjectParameters projectParam = projectConfig.projectParameters.get(key);
        if (projectParam == null) return false;

        projectParam.enabled = true;
        projectConfig.projectParameters.put(key, projectParam);
        return true;
    }

    /**
     * All-or-nothing: one unparsable entry returns null for the whole config. For example, with
     * three entries and an invalid second one, the result is null rather than a merge of two.
     */
    public ProjectConfig buildProjectConfig() {
        List<String> configEntries;
        if (isCompressed()) {
            // Decompression can yield null, and the check below treats that the same as no
            // entries.
            configEntries = DateUtils.decompress(getConfigData());
        } else {
            configEntries = getConfigData();
        }

        if (configEntries == null || configEntries.isEmpty()) {
            return null;
        }

        List<ProjectConfig> projectConfigList = new ArrayList<>();
        for (int i = 0; i < configEntries.size(); i++) {
            ProjectConfig projectConfig;
            try {
                projectConfig = ProjectConfig.fromJson(new JSONObject(configEntries.get(i)));
            } catch (JSONException e) {
                // The index in the message is the position in the decompressed list, not in the
                // stored configData.
                LeapLog.debug("Invalid Config at index " + i + " , check logs : " + e.getMessage());
                return null;
            }
            projectConfigList.add(projectConfig);
        }

        if (projectConfigList.isEmpty()) return null;

        // Runs only after every entry has parsed, so an all-or-nothing failure never touches
        // discoveryStates matching or parameter flags.
        projectConfigList = prioritizeProjects(projectConfigList);

        // The merge sees the prioritized config first.
        return ProjectConfig.merge(projectConfigList);
    }

    /**
     * Same all-or-nothing parsing as buildProjectConfig: any invalid entry yields null.
     */
    public DiscoverySounds buildSoundConfig() {
        List<String> configEntries;
        if (isCompressed()) {
            configEntries = DateUtils.decompress(getConfigData());
        } else {
            configEntries = getConfigData();
        }
        if (configEntries == null || configEntries.isEmpty()) {
            return null;
        }

        List<DiscoverySounds> soundConfigs = new ArrayList<>();
        // Unlike project configs, sound entries get no prioritizing step. They reach the merge in
        // stored order.
        for (String configEntry : configEntries) {
            DiscoverySounds sound;
            try {
                sound = DiscoverySounds.fromJson(new JSONObject(configEntry));
            } catch (JSONException ignore) {
                // The exception is dropped without logging, unlike buildProjectConfig, so a null
                // result here leaves no trace of the failing entry.
                return null;
            }
            soundConfigs.add(sound);
        }
        return DiscoverySounds.merge(soundConfigs);
    }

    public LeapParams getParams() {
        return params;
    }

    /**
     * Returns the key of the first entry the map's iterator yields, or null for a null or empty
     * map.
     */
    public String firstKey(Map<String, ProjectParameters> projectParameters) {
        if (projectParameters == null || projectParameters.isEmpty()) return null;
        for (Map.Entry<String, ProjectParameters> entry : projectParameters.entrySet()) {
            return entry.getKey();
        }
        return null;
    }
}
