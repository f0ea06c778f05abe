/*
 * Carries device, install and app details as public mutable fields and converts them to and from
 * JSON. getJSON writes each field under a fixed key, and getObject reads those same keys back into
 * a new instance, so both must change together when a key is renamed. The fields of the instance
 * that getObject is called on are not used.
 */
package is.leap.android.creator.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStat {

    /**
     * Key for the end flag: getObject reads it through this constant, while getJSON writes the
     * same literal string.
     */
    public static final String END = "end";
    public String osVersion;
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
    public String apiLevel;
    public String model;
    public String manufacturer;
    public String pairingTime;
    public String build;
    public boolean end;
    public String appPackage;
    public String appVersionCode;
    public String appVersionName;

    /**
     * Arguments are positional and many are adjacent Strings, such as versionCode then versionName
     * and appVersionCode then appVersionName, so a swapped call still compiles but stores values
     * in the wrong fields.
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
                      String build, boolean end,
                      String appPackage,
                      String appVersionCode,
                      String appVersionName) {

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
     * Leaves every String null, every int zero and every boolean false, for callers that fill the
     * public fields one by one.
     */
    public DeviceStat() {

        
    }

    public static JSONObject getJSON(DeviceStat deviceStat) throws JSONException {

        // Returns null for a null input. putOpt skips null values, so a String field left null
        // produces no key at all rather than a JSON null. Ints and booleans are always written, so
        // an unset screenWidth appears as 0.
        if (deviceStat == null) {

            return null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.putOpt("osVersion", deviceStat.osVersion);
        jsonObject.putOpt("discoveryState",deviceStat.discoveryState);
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

        // Pairing time and app package use snake_case keys, unlike the camelCase keys around them,
        // and getObject reads the same spellings.
        jsonObject.putOpt("pairing_time", deviceStat.pairingTime);

        jsonObject.putOpt("build", deviceStat.build);

        jsonObject.putOpt("end", deviceStat.end);

        jsonObject.putOpt("app_package", deviceStat.appPackage);

        jsonObject.putOpt("appVersionName", deviceStat.appVersionName);

        jsonObject.putOpt("appVersionCode", deviceStat.appVersionCode);


        return jsonObject;
    }

    /**
     * Missing keys never throw: optString yields an empty string, optInt zero and optBoolean
     * false. A round trip therefore turns a null String into an empty one: an error of null is
     * omitted by getJSON and comes back as "".
     */
    public  DeviceStat getObject(JSONObject json) {

        String osVersion  = json.optString("osVersion");
        String device  = json.optString("device");
        String product = json.optString("product");

        int screenHeight = json.optInt("screenHeight");
        int screenWidth = json.optInt("screenWidth");

        String firstInstalled = json.optString("firstInstalled");
        String lastUpdated = json.optString("lastUpdated");

        String versionCode = json.optString("versionCode");
        String versionName = json.optString("versionName");
        String error = json.optString("error");

        boolean discoveryState = json.optBoolean("discoveryState");

        String apiLevel = json.optString("apiLevel");
        String model  = json.optString("model");
        String manufacturer = json.optString("manufacturer");

        String pairingTime = json.optString("pairing_time");

        String build = json.optString("build");

        boolean end = json.optBoolean(END);

        String appPackage = json.optString("app_package");

        String appVersionName = json.optString("appVersionName");
        String appVersionCode = json.optString("appVersionCode");

        // screenWidth is passed before screenHeight and versionCode before versionName, matching
        // the constructor's parameter order rather than the order the values were read.
        return  new DeviceStat(osVersion,device,product,screenWidth,screenHeight,firstInstalled,lastUpdated,versionCode,versionName,error,discoveryState,
                apiLevel,model,manufacturer,pairingTime,build,end,appPackage,appVersionCode,appVersionName);


    }
}
