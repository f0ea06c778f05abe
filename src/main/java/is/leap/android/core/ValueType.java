/*
 * Lists four value kinds: integer, time, string and app version code.
 */
package is.leap.android.core;

public enum ValueType {
    INTEGER,
    TIME,
    STRING,
    APP_VERSION_CODE;
}
