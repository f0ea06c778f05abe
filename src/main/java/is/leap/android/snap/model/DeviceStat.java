/*
 * Carries device, OS and app details and converts them to and from org.json objects. The static
 * getJSON writes each field under its key. getObject is an instance method that ignores the
 * receiver's fields and returns a new DeviceStat parsed from the object it is given. Both use the
 * same key names, including pairing_time and app_package, so a change to a key has to be made in
 * both.
 */
package is.leap.android.snap.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStat {

    /**
     * Also serves as the JSON key for the end flag.
     */
    public static final String END = "end";
    public String osVersion;
    public String apiLevel;
    public String device;
    public String product;
    public int screenWidth;
    public int screenHeight;
    public String firstInstalled;
    public String lastUpdated;
    public String versionCode;
    public String versionName;
    public String error;
    public boolean discoveryState;
    public String model;
    public String manufacturer;
    public String pairingTime;
    public String build;
    public boolean end;
    public String appPackage;
    public String appVersionCode;
    public String appVersionName;

    public DeviceStat() {
    }

    /**
     * Parameter order differs from field order: screenWidth comes before screenHeight, apiLevel
     * follows discoveryState, and appVersionCode precedes appVersionName, so callers must pass
     * arguments in exactly this order.
     */
    public DeviceStat(String osVersion,
                      String device,
                      String product,
                      int screenWidth,
                      int screenHeight,
                      String firstInstalled,
                      String lastUpdated,
                      String versionCode,
                      String versionName,
                      String error,
                      boolean discoveryState,
                      String apiLevel,
                      String model,
                      String manufacturer,
                      String pairingTime,
                      String build,
                      boolean end, String appPackage, String appVersionCode, String appVersionName) {

        this.osVersion = osVersion;
        this.device = device;
        this.product = product;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.firstInstalled = firstInstalled;
        this.lastUpdated = lastUpdated;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.error = error;
        this.discoveryState = discoveryState;
        this.apiLevel = apiLevel;
        this.model = model;
        this.manufacturer = manufacturer;
        this.pairingTime = pairingTime;
        this.build = build;
        this.end = end;
        this.appPackage = appPackage;
        this.appVersionCode = appVersionCode;
        this.appVersionName = appVersionName;
    }

    /**
     * Generate JSONObject for Object
     */
    public static JSONObject getJSON(DeviceStat deviceStat) throws JSONException {
        // A null argument yields null rather than an empty object.
        if (deviceStat == null) return null;
        JSONObject jsonObject = new JSONObject();
        // putOpt skips null values, so a null String field leaves its key out entirely, while ints
        // and booleans are always written.
        jsonObject.putOpt("osVersion", deviceStat.osVersion);
        jsonObject.putOpt("discoveryState", deviceStat.discoveryState);
        jsonObject.putOpt("device", deviceStat.device);
        jsonObject.putOpt("product", deviceStat.product);
        jsonObject.putOpt("screenWidth", deviceStat.screenWidth);
        jsonObject.putOpt("screenHeight", deviceStat.screenHeight);
        jsonObject.putOpt("firstInstalled", deviceStat.firstInstalled);
        jsonObject.putOpt("lastUpdated", deviceStat.lastUpdated);
        jsonObject.putOpt("versionCode", deviceStat.versionCode);
        jsonObject.putOpt("versionName", deviceStat.versionName);
        jsonObject.putOpt("error", deviceStat.error);
        jsonObject.putOpt("apiLevel", deviceStat.apiLevel);
        jsonObject.putOpt("model", deviceStat.model);
        jsonObject.putOpt("manufacturer", deviceStat.manufacturer);
        jsonObject.putOpt("pairing_time", deviceStat.pairingTime);
        jsonObject.putOpt("build", deviceStat.build);
        // The end flag is written as a boolean under the END key.
        jsonObject.putOpt(END, deviceStat.end);
        jsonObject.putOpt("app_package", deviceStat.appPackage);
        jsonObject.putOpt("appVersionName", deviceStat.appVersionName);
        jsonObject.putOpt("appVersionCode", deviceStat.appVersionCode);
        return jsonObject;
    }

    /**
     * Generate Object from JSONObject
     */
    public DeviceStat getObject(JSONObject jsonObject) {

        // jsonObject must be non-null. The opt getters never throw on missing keys: absent strings
        // become "", absent ints 0 and absent booleans false, so a String that getJSON left out
        // because it was null comes back as "".
        String osVersion = jsonObject.optString("osVersion");
        String device = jsonObject.optString("device");
        String product = jsonObject.optString("product");
        int screenHeight = jsonObject.optInt("screenHeight");
        int screenWidth = jsonObject.optInt("screenWidth");
        String firstInstalled = jsonObject.optString("firstInstalled");
        String lastUpdated = jsonObject.optString("lastUpdated");
        String versionCode = jsonObject.optString("versionCode");
        String versionName = jsonObject.optString("versionName");
        String error = jsonObject.optString("error");
        boolean discoveryState = jsonObject.optBoolean("discoveryState");
        String apiLevel = jsonObject.optString("apiLevel");
        String model = jsonObject.optString("model");
        String manufacturer = jsonObject.optString("manufacturer");
        String pairingTime = jsonObject.optString("pairing_time");
        String build = jsonObject.optString("build");
        boolean end = jsonObject.optBoolean(END);
        String appPackage = jsonObject.optString("app_package");
        String appVersionName = jsonObject.optString("appVersionName");
        String appVersionCode = jsonObject.optString("appVersionCode");
        // Arguments follow the constructor's order, with screenWidth before screenHeight and
        // appVersionCode before appVersionName.
        return new DeviceStat(osVersion, device, product, screenWidth, screenHeight, firstInstalled, lastUpdated, versionCode,
                versionName, error, discoveryState, apiLevel, model, manufacturer, pairingTime, build, end,
                appPackage, appVersionCode, appVersionName);
    }
}
