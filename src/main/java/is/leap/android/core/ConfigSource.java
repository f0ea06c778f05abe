/*
 * Marks whether a configuration is the default or a custom one.
 */
package is.leap.android.core;

public enum ConfigSource {
    DEFAULT,
    CUSTOM
}
