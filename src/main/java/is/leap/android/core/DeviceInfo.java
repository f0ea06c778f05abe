/*
 * Holds build and device details and flattens them into a map whose keys carry a type prefix
 * ("string." or "int.") before each field name.
 */
package is.leap.android.core;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {
    public String osVersion;
    public String device;
    public String manufacturer;
    public String product;
    public String versionCode;
    public String versionName;
    public String model;

    public Map<String, Object> toMap() {
        Map<String, Object> dataMap = new HashMap<>();

        dataMap.put("string.os_version", this.osVersion);
        dataMap.put("string.device", this.device);
        dataMap.put("string.manufacturer", this.manufacturer);
        dataMap.put("string.product", this.product);
        // versionCode must hold a decimal integer string: Integer.valueOf throws
        // NumberFormatException on null or non-numeric text, so the whole toMap call fails rather
        // than skipping this entry.
        dataMap.put("int.version_code", Integer.valueOf(this.versionCode));
        dataMap.put("string.version_name", this.versionName);
        dataMap.put("string.model", this.model);
        return dataMap;
    }
}
