package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class to represent the sounds JSON Object: a base url and lists of sounds
 * grouped by sound type. The base url is prefixed to each sound's postfix url.
 */
@SuppressWarnings({"MapReplaceableByEnumMap", "CollectionAddAllCanBeReplacedWithConstructor"})
public class SoundConfig {

    // "jinySounds" maps each sound type to an array of sound entries.
    private static final String[] REQUIRED_KEYS = { "baseUrl", "jinySounds" };

    public String baseUrl;
    public Map<String, List<SoundInfo>> sounds;

    // <editor-fold desc="Constructors">
    private SoundConfig() {
    }

    private SoundConfig(String baseUrl, Map<String, List<SoundInfo>> sounds) {
        this.baseUrl = baseUrl;
        this.sounds = sounds;

        applyBaseUrl();
    }

    /**
     * Merge all SoundConfig object into one. The last SoundConfig object contains newest values.
     *
     * @param configs All SoundConfig Objects.
     * @return merged one SoundConfig object from others.
     */
    public static SoundConfig mergeAll(List<SoundConfig> configs) {
        // The merged config takes the baseUrl of the last config in the list. For example, merging
        // [A with base "a/", B with base "b/"] gives baseUrl "b/".
        if (configs == null || configs.isEmpty()) return null;

        SoundConfig mergedConfig = new SoundConfig();

        for (SoundConfig config : configs) {
            mergedConfig.baseUrl = config.baseUrl;
            mergeSounds(mergedConfig, config.sounds);
        }

        // Runs once after merging so every sound's url uses the final baseUrl. This overwrites the
        // urls set when each input was parsed, including the sounds that came from earlier
        // configs.
        mergedConfig.applyBaseUrl();

        return mergedConfig;
    }

    private static void mergeSounds(SoundConfig mergedConfig, Map<String, List<SoundInfo>> sounds) {
        if (sounds == null || sounds.isEmpty()) return;

        Map<String, List<SoundInfo>> mergedSounds = mergedConfig.sounds;
        if (mergedSounds == null || mergedSounds.isEmpty()) {
            // This copies the first non-empty map and its lists, so later addAll calls do not
            // change the input config's lists.
            mergedConfig.sounds = new HashMap<>();
            for (Map.Entry<String, List<SoundInfo>> entry : sounds.entrySet()) {
                List<SoundInfo> list = entry.getValue();
                mergedConfig.sounds.put(entry.getKey(), list == null ? null : new ArrayList<>(list));
            }
            return;
        }

        // Types new to the merged map are added as copies of their lists. For existing types, the incoming
        // sounds are appended, so duplicates across configs are kept.
        for (Map.Entry<String, List<SoundInfo>> entry : sounds.entrySet()) {
            String soundType = entry.getKey();
            if (!mergedSounds.containsKey(soundType)) {
                mergedSounds.put(soundType, entry.getValue() == null ? null : new ArrayList<>(entry.getValue()));
            } else {
                List<SoundInfo> existedSounds = mergedSounds.get(soundType);
                if (existedSounds == null) existedSounds = new ArrayList<>();
                existedSounds.addAll(entry.getValue());
            }
        }

        mergedConfig.sounds = mergedSounds;
    }
    // </editor-fold>

    private void applyBaseUrl() {
        if (sounds == null) return;

        for (String soundType : sounds.keySet()) {
            List<SoundInfo> soundInfos = sounds.get(soundType);
            if (soundInfos == null) return;

            // apply base url
            for (SoundInfo soundInfo : soundInfos) {
                // Sounds without a postfix keep whatever url they already had.
                if (StringUtils.isNullOrEmpty(soundInfo.postFixUrl))
                    continue;

                // Plain concatenation with no separator added. For example, "base/" + "a.mp3"
                // gives "base/a.mp3".
                soundInfo.setUrl(baseUrl + soundInfo.postFixUrl);
            }
        }
    }

    // <editor-fold desc="Parse JSON">
    public static SoundConfig fromJson(JSONObject response) {
        JsonUtils.validateRequiredKeys(response, REQUIRED_KEYS);

        String baseUrl = response.getString("baseUrl");
        JSONObject soundsJson = response.getJSONObject("jinySounds");
        Map<String, List<SoundInfo>> sounds = new HashMap<String, List<SoundInfo>>();

        Iterator<String> iterator = soundsJson.keys();
        while (iterator.hasNext()) {
            String soundType = iterator.next();
            // Each value under jinySounds must be an array of objects, or
            // getJSONArray/getJSONObject throws JSONException.
            JSONArray jsonArr = soundsJson.getJSONArray(soundType);

            List<SoundInfo> soundInfos = new ArrayList<>();
            for (int i = 0; i < jsonArr.length(); i++) {
                SoundInfo info = SoundInfo.fromJson(jsonArr.getJSONObject(i));
                soundInfos.add(info);
            }
            sounds.put(soundType, soundInfos);
        }

        // The constructor applies baseUrl to every parsed sound.
        return new SoundConfig(baseUrl, sounds);
    }
    // </editor-fold>

}
