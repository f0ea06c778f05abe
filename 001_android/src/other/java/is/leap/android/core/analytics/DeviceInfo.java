/*
 * Plain mutable holder of device and app version strings, with no behavior.
 */
package is.leap.android.core.analytics;

public class DeviceInfo {
    public String osVersion;
    public String device;
    public String manufacturer;
    public String product;
    public String versionCode;
    public String versionName;
}
