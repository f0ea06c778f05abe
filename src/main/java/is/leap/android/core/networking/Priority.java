package is.leap.android.core.networking;

/**
 * Priority of a download or request task. A higher ordinal runs first.
 */
public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
