/*
 * Writes and reads values in Android SharedPreferences through one Editor created in the
 * constructor and reused by every write. Each single-value put, remove and clear calls apply right
 * away, while putAll stages all supported values and applies once. Reads go through the get...Or
 * helpers, which return the caller's default on any exception, such as the ClassCastException
 * SharedPreferences throws when the stored value has another type.
 */
package is.leap.android.core;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implementation that persists data into a device's SharedPreferences.
 */
public class SharedPreferencesStore extends NoOpPreferences {

    public final SharedPreferences prefs;
    /**
     * Shared by all writes; apply updates the in-memory preferences at once and writes to disk in
     * the background.
     */
    public final SharedPreferences.Editor editor;

    public SharedPreferencesStore(SharedPreferences prefs) {
        this.prefs = prefs;
        this.editor = prefs.edit();
    }

    @Override
    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    @Override
    public void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    @Override
    public void putString(String key, String value) {
        editor.putString(key, value).apply();
    }

    @Override
    public void putStringSet(String key, Set<String> value) {
        editor.putStringSet(key, value).apply();
    }

    @Override
    public void putAll(final Map<String, ?> map) {
        // A null or empty map writes nothing.
        if (map == null || map.isEmpty()) return;

        final Set<String> keys = map.keySet();
        for (final String key : keys) {
            Object value = map.get(key);

            // Values of any other type, including null, are skipped without error.
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof JSONArray) { //can't store list in prefs
                try {
                    // The array is stored as a string set; if the conversion fails, that key is
                    // skipped and the rest of the map is still written.
                    Set<String> setValue = JsonUtils.toStringSet((JSONArray) value);
                    editor.putStringSet(key, setValue);
                } catch (JSONException ignore) {

                }
            }
        }
        // A single apply for the whole batch, so the staged values become visible together.
        editor.apply();
    }

    @Override
    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return getIntOr(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return getBooleanOr(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return getStringOr(key, defaultValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return getStringSetOr(key, defaultValue);
    }

    @Override
    public void remove(String key) {
        editor.remove(key).apply();
    }

    @Override
    public void clear() {
        editor.clear().apply();
    }

    /**
     * Catches any exception from the read, for example a key stored as a string being read as an
     * int, and returns the default instead.
     */
    public final int getIntOr(String key, final int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public final boolean getBooleanOr(String key, final boolean defaultValue) {
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public final String getStringOr(String key, final String defaultValue) {
        try {
            return prefs.getString(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public final Set<String> getStringSetOr(String key, final Set<String> defaultValue) {
        try {
            return prefs.getStringSet(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
