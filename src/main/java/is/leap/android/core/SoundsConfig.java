/*
 * Parses a JSON sounds config into a base URL and lists of SoundInfo grouped by key, and merges
 * several such grouped maps into one.
 */
package is.leap.android.core;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.SoundInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundsConfig {
    public static final String[] REQUIRED_KEYS = new String[] {"sounds"};
    public final Map<String, List<SoundInfo>> soundsByLocale;
    public final String baseUrl;

    public SoundsConfig(String baseUrl, Map<String, List<SoundInfo>> soundsByLocale) {
        this.baseUrl = baseUrl;
        this.soundsByLocale = soundsByLocale;
    }

    /**
     * Concatenates the lists per key in input order; for example, [{a:[s1]}, {a:[s2], b:[s3]}]
     * gives {a:[s1, s2], b:[s3]}. A null or empty input list returns null, but a list of empty
     * maps returns an empty map. Null lists are skipped, and each map in the list must be
     * non-null.
     */
    public static Map<String, List<SoundInfo>> mergeSoundMaps(List<Map<String, List<SoundInfo>>> soundsInfo) {
        if (soundsInfo == null || soundsInfo.isEmpty()) return null;

        Map<String, List<SoundInfo>> soundsMap = new HashMap<>();
        for (Map<String, List<SoundInfo>> soundMap : soundsInfo) {
            for (Map.Entry<String, List<SoundInfo>> e : soundMap.entrySet()) {
                String type = e.getKey();
                List<SoundInfo> sounds = e.getValue();
                if (sounds == null) {
                    continue;
                }
                List<SoundInfo> soundsList = soundsMap.get(type);
                if (soundsList == null) {
                    // A key seen for the first time gets a new list, so the input lists themselves
                    // are never changed.
                    soundsList = new ArrayList();
                }
                soundsList.addAll(sounds);
                soundsMap.put(type, soundsList);
            }
        }
        return soundsMap;
    }

    public static SoundsConfig fromJson(JSONObject json, final String projectDirectory) throws JSONException {
        JsonUtils.checkMandatoryKeys(json, REQUIRED_KEYS);

        // In self-hosted mode the cached self-hosting URL replaces the JSON value; otherwise a
        // missing baseUrl becomes an empty string.
        String baseUrl = LeapCoreCache.isSelfHosted ? LeapCoreCache.selfHostingBaseUrl : json.optString("baseUrl");
        JSONObject soundsJson = json.getJSONObject("sounds");
        Map<String, List<SoundInfo>> soundInfoMap = new HashMap<>();

        Iterator<String> keys = soundsJson.keys();
        String key;
        while (keys.hasNext()) {
            key = keys.next();
            // Every value under "sounds" must be an array of objects, otherwise a JSONException
            // propagates to the caller.
            JSONArray soundListJSON = soundsJson.getJSONArray(key);
            List<SoundInfo> soundInfoList = new ArrayList<>();
            for (int i = 0; i < soundListJSON.length(); i++) {
                // Each SoundInfo is built with its key, the chosen base URL and the project
                // directory.
                soundInfoList.add(SoundInfo.fromJSON(key, soundListJSON.getJSONObject(i), baseUrl, projectDirectory));
            }
            soundInfoMap.put(key, soundInfoList);
        }

        return new SoundsConfig(baseUrl, soundInfoMap);
    }
}
