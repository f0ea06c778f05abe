/*
 * Singleton wrapper around a private SharedPreferences file that stores the api key and a unique
 * id as strings. init must run before getInstance, which throws otherwise, and later init calls
 * keep the first context.
 */
package is.leap.android.creator;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private static PreferenceStore instance;

    private final SharedPreferences mSharedPreferences;

    private PreferenceStore(Context mContext) {
        mSharedPreferences = mContext.getSharedPreferences("leap_creator_shared_pref", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context mContext) {
        if (instance == null) instance = new PreferenceStore(mContext);
    }

    public static synchronized PreferenceStore getInstance() {
        if (instance != null) {
            return instance;
        }

        throw new RuntimeException("Make sure to call init at-least once.");
    }

    /**
     * Any read failure, such as a non-string value stored under the key, returns the default
     * instead of propagating.
     */
    private String getString(String key, String defaultValue) {
        try {
            return mSharedPreferences.getString(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private SharedPreferences.Editor edit() {
        return mSharedPreferences.edit();
    }

    public void putString2(String key, String value) {
        // apply updates the in-memory map immediately and writes to disk asynchronously, so a
        // following get sees the new value.
        edit().putString(key, value).apply();
    }

    public void saveApiKey(String apikey) {
        putString2("leap_api_key", apikey);
    }

    public String getApiKey() {
        return getString("leap_api_key", null);
    }

    public void saveUniqueId(String uuid) {
        putString2("leap_unique_id", uuid);
    }

    public String getUniqueId() {
        return getString("leap_unique_id", null);
    }
}
