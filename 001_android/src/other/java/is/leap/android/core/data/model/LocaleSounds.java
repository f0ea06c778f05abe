/*
 * Maps locale codes to lists of SoundInfo and turns each sound's postfix URL into a full URL under
 * a base URL. build parses one JSON config and prefixes the URLs in its constructor. merge folds
 * several parsed configs into one and concatenates the sound lists of locales they share. It then
 * prefixes again using the last config's base URL. prefixBaseUrl writes into the SoundInfo objects
 * themselves, so objects shared with the source configs see the latest prefix.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JSONUtil;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocaleSounds {

    public String baseUrl;
    /**
     * Starts as an empty HashMap, which the no-argument constructor relies on so that merge can
     * putAll into it.
     */
    public Map<String, List<SoundInfo>> localeSoundInfoMap = new HashMap<>();

    private static final String[] MANDATORY_FIELDS = {"baseUrl", "sounds"};

    /**
     * Used only by merge, which fills baseUrl and the map itself.
     */
    private LocaleSounds() {
    }

    private LocaleSounds(String baseUrl, Map<String, List<SoundInfo>> localeSoundInfoMap) {
        this.baseUrl = baseUrl;
        this.localeSoundInfoMap = localeSoundInfoMap;
        prefixBaseUrl();
    }

    /**
     * Returns null for a null or empty list.
     */
    public static LocaleSounds merge(List<LocaleSounds> localeSoundsList) {
        if (localeSoundsList == null || localeSoundsList.isEmpty()) return null;

        LocaleSounds localeSounds = new LocaleSounds();
        for (LocaleSounds configItem : localeSoundsList) {
            // Each item overwrites baseUrl, so after the loop it holds the last item's value; for
            // example, configs with bases A then B leave B.
            localeSounds.baseUrl = configItem.baseUrl;
            putAll(localeSounds, configItem.localeSoundInfoMap);
        }
        // Re-prefixes every merged sound with that final baseUrl, which replaces the full URLs set
        // when each item was built.
        localeSounds.prefixBaseUrl();

        return localeSounds;
    }

    /**
     * Lists are stored by reference. For a locale already present, the incoming sounds are
     * appended to a copy of the existing list.
     */
    private static void putAll(LocaleSounds localeSounds, Map<String, List<SoundInfo>> localeSoundInfoMap) {

        if (localeSoundInfoMap == null || localeSoundInfoMap.isEmpty()) return;

        Map<String, List<SoundInfo>> localeSoundMap = localeSounds.localeSoundInfoMap;
        // Taken for the first non-empty input; its entries are copied in as they are.
        if (localeSoundMap == null || localeSoundMap.isEmpty()) {
            localeSoundMap = new HashMap<>(localeSoundInfoMap);
            localeSounds.localeSoundInfoMap.putAll(localeSoundMap);
        } else {
            for (Map.Entry<String, List<SoundInfo>> entry : localeSoundInfoMap.entrySet()) {
                String locale = entry.getKey();
                // For example, an existing "en" list [s1] plus an incoming "en" list [s2] becomes
                // a new list [s1, s2], while the original list object keeps [s1].
                if (localeSoundMap.containsKey(locale)) {
                    List<SoundInfo> localeList = localeSoundMap.get(locale);
                    if (localeList == null) {
                        localeList = new ArrayList<>();
                    } else {
                        localeList = new ArrayList<>(localeList);
                    }
                    localeList.addAll(entry.getValue());
                    localeSoundMap.put(locale, localeList);
                } else {
                    localeSoundMap.put(locale, entry.getValue());
                }
            }
            localeSounds.localeSoundInfoMap.putAll(localeSoundMap);
        }
    }

    /**
     * Every value under "sounds" must be a JSON array of objects; otherwise getJSONArray or
     * getJSONObject throws.
     */
    public static LocaleSounds build(JSONObject jsonObject) throws JSONException {

        JSONUtil.containsKeys(jsonObject, MANDATORY_FIELDS);

        String baseUrl = jsonObject.getString("baseUrl");
        JSONObject soundObj = jsonObject.getJSONObject("sounds");

        Map<String, List<SoundInfo>> soundMap = new HashMap<>();

        Iterator<String> localeKeys = soundObj.keys();
        while (localeKeys.hasNext()) {
            String localeCode = localeKeys.next();
            JSONArray soundInfoArray = soundObj.getJSONArray(localeCode);
            List<SoundInfo> soundInfoList = new ArrayList<>();
            // The array order is kept in the list.
            for (int i = 0; i < soundInfoArray.length(); i++) {
                JSONObject soundInfoObj = soundInfoArray.getJSONObject(i);
                soundInfoList.add(SoundInfo.build(soundInfoObj));
            }
            soundMap.put(localeCode, soundInfoList);
        }

        return new LocaleSounds(baseUrl, soundMap);
    }

    private void prefixBaseUrl() {

        // Set complete url for post fix audio urls
        if (localeSoundInfoMap == null) return;
        Set<String> localeList = localeSoundInfoMap.keySet();
        for (String locale : localeList) {
            List<SoundInfo> soundInfoList = localeSoundInfoMap.get(locale);

            if (soundInfoList == null) return;

            for (SoundInfo soundInfo : soundInfoList) {
                String postFixUrl = soundInfo.postFixUrl;
                // Sounds without a postfix keep whatever full URL they already had.
                if (StringUtils.isNullOrEmpty(postFixUrl)) continue;
                soundInfo.setFullUrl(baseUrl + postFixUrl);
            }
        }
    }
}
