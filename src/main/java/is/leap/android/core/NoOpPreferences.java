/*
 * Every method here has an empty body or a fixed return, so a value written by a put call never
 * comes back from a get call.
 */
package is.leap.android.core;

import java.util.Map;
import java.util.Set;

/**
 * Discards all writes. Reads ignore the default and return null, false or -1, so callers must
 * handle those values.
 */
public abstract class NoOpPreferences implements PreferenceStore {
    @Override public void putString(String key, String value) {}
    @Override public void putStringSet(String key, Set<String> values) {}
    @Override public void putInt(String key, int value) {}
    @Override public void putBoolean(String key, boolean value) {}
    /**
     * Callers must null-check before iterating, since no empty map is returned.
     */
    @Override public Map<String, ?> getAll() { return null; }
    /**
     * For example, getInt("k", 0) gives -1, not 0.
     */
    @Override public int getInt(String key, int defValue) { return -1; }
    @Override public boolean getBoolean(String key, boolean defValue) { return false; }
    @Override public String getString(String key, String defValue) { return null; }
    /**
     * Even a call passing an empty set gets null back.
     */
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return null; }
    @Override public void remove(String key) {}
    @Override public void clear() {}
}
