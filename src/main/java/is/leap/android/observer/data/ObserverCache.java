/*
 * Keeps process-wide logger settings in static fields: setLoggerConfig stores the raw JSON, reads
 * the enabled flag and, when present, rebuilds the set of log types, which otherwise stays at the
 * INFO_LOGS default. Getters return the shared objects directly, so callers see later updates.
 */
package is.leap.android.observer.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import is.leap.android.observer.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObserverCache {
    private static boolean isEnabled = false;
    private static JSONObject loggerConfigJson;
    private static Set<Integer> logTypes = new HashSet<Integer>(Arrays.asList(Constants.INFO_LOGS));
    private static final String LOGGER_ENABLED = "logger_enabled";
    private static final String LOG_TYPES = "log_types";

    public static void setLoggerConfig(JSONObject loggerConfig) {
        try {
            loggerConfigJson = loggerConfig;
            isEnabled = loggerConfig.optBoolean(LOGGER_ENABLED, false);
            // A missing log_types array keeps the previous set; each entry is read as a string and
            // parsed, so ["1","3"] yields {1, 3}.
            JSONArray jsonArray = loggerConfig.optJSONArray(LOG_TYPES);
            if (jsonArray != null) {
                logTypes = new HashSet<Integer>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String logLevel = jsonArray.getString(i);
                    logTypes.add(Integer.valueOf(logLevel));
                }
            }
        } catch (Exception e) {

        }
    }

    public static JSONObject getLoggerConfig() {
        return loggerConfigJson;
    }

    public static Set<Integer> getLogTypes() {
        return logTypes;
    }
}
