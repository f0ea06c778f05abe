/*
 * Typed key-value persistence with put and get methods that take defaults. DiscoveryStateStoreImpl
 * uses two of these: one for working state, and one as a profile mirror filled through
 * putAll(getAll()).
 */
package is.leap.android.core;

import java.util.Map;
import java.util.Set;

public interface PreferenceStore {
    void putInt(String key, int value);
    void putString(String key, String value);
    void putBoolean(String key, boolean value);
    void putStringSet(String key, Set<String> values);
    void putAll(Map<String, ?> props);

    Map<String, ?> getAll();
    int getInt(String key, int defaultValue);
    boolean getBoolean(String key, boolean defaultValue);
    String getString(String key, String defaultValue);
    Set<String> getStringSet(String key, Set<String> defaultValue);

    void remove(String key);
    void clear();
}
