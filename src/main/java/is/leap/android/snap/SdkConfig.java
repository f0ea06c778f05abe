/*
 * Mutable static settings shared across the process: dialog and timeout texts, the accent color,
 * the beacon interval, reconnect values and the permission state. Readers see whatever value was
 * assigned last.
 */
package is.leap.android.snap;

public class SdkConfig {
    public static String sessionTimeoutMessage = "Session Timed Out, try to re-connect";
    //timeouts
    public static Integer beaconIntervalMillis = 3000;

    //reconnect
    public static Integer reconnectAttempts;
    /**
     * Like reconnectAttempts, this stays null until assigned, so unboxing it to int before then
     * throws NullPointerException.
     */
    public static Integer reconnectDelay;

    public static String permissionTitle = "Permission to connect";
    public static String permissionMessage = "Screenlink will be able to stream everything displayed on your screen" +
            " including notification.\n Are you sure you want to allow Screenlink to connect to this device?";
    public static String accentColor = "#581CFF";
    public static boolean permissionGranted = false;

    public static int permissionTimeoutMillis = 0;

    static {
        // Results are unused.
        Integer.valueOf(30);
        Integer.valueOf(7);
    }
}
