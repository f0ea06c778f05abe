/*
 * Persists the custom headers of config responses and reads values out of response bodies, keeping
 * no state of its own; every stored effect goes through the LeapSharedPref singleton. The three
 * save methods extract custom headers with HeaderUtils and store them in an offline slot, a
 * per-project slot or a general slot. mergeOfflineProjectLastUpdatedAt reads the stored offline
 * headers back, merges in fresh per-key timestamps and saves them again. The remaining methods
 * read a compression flag header, store each deployment's project params, and take a profile or a
 * status out of a JSON body.
 */
package is.leap.android.core;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.networking.http.Http;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigProcessor {

    public void saveOfflineProjectConfigResponseHeaders(Map<String, List<String>> headers) {
        JSONObject headerParams = HeaderUtils.extractCustomHeaders(headers);

        // A null from extractCustomHeaders saves nothing, so whatever headers were stored earlier
        // stay in place.
        if (headerParams == null) return;

        LeapSharedPref.getInstance().saveOfflineProjectConfigResponseHeaders(headerParams);
    }

    public void saveProjectConfigResponseHeaders(String projectId, Map<String, List<String>> responseHeaders) {
        JSONObject headerParams = HeaderUtils.extractCustomHeaders(responseHeaders);

        if (headerParams == null) return;
        LeapSharedPref.getInstance().saveProjectConfigResponseHeaders(projectId, headerParams);
    }

    public void saveConfigResponseHeaders(Map<String, List<String>> headers) {

        JSONObject headerParams = HeaderUtils.extractCustomHeaders(headers);

        if (headerParams == null) return;
        LeapSharedPref.getInstance().saveConfigResponseHeaders(headerParams);
    }

    public void mergeOfflineProjectLastUpdatedAt(Map<String, List<String>> headers) {
        LeapSharedPref leapSharedPref = LeapSharedPref.getInstance();
        JSONObject headerParams = leapSharedPref.getOfflineProjectConfigResponseHeaders();

        try {
            // The header value and the stored entry are both JSON object strings; keys from the
            // new one overwrite and keys only in the stored one survive, e.g. stored
            // {"a":"1","b":"2"} merged with new {"b":"3"} gives {"a":"1","b":"3"}.
            String lastUpdatedAtHeaders = HeaderUtils.getFirstHeaderValue(headers, "x-jiny-last-updated-at");
            if (lastUpdatedAtHeaders != null) {
                // Convert the string to a JSON object
                JSONObject newLastUpdated = new JSONObject(lastUpdatedAtHeaders);
                // If the stored headers lack this key, getString throws JSONException, the catch
                // swallows it, and the headers are saved back unchanged.
                JSONObject storedLastUpdated = new JSONObject(headerParams.getString("x-jiny-last-updated-at"));

                // Update the existing JSON object with new values
                Iterator<String> keys = newLastUpdated.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    storedLastUpdated.put(key, newLastUpdated.getString(key));
                }

                // Put the updated JSON object back into the headerParams
                headerParams.put("x-jiny-last-updated-at", storedLastUpdated);
            }
        } catch (JSONException e) {
        }
        // Runs whether or not the header was present or the merge succeeded, so the stored offline
        // headers are always rewritten with the current headerParams.
        leapSharedPref.saveOfflineProjectConfigResponseHeaders(headerParams);
    }

    /**
     * True only when the exact map key "x-config-compressed" is present and its first value parses
     * as true, ignoring case; a missing, empty or other value such as "yes" gives false.
     */
    public boolean isConfigCompressed(Map<String, List<String>> headers) {

        if (headers == null || headers.isEmpty()) return false;

        if (!headers.containsKey("x-config-compressed")) return false;

        String isConfigCompressed = HeaderUtils.getFirstHeaderValue(headers, "x-config-compressed");
        if (isConfigCompressed == null || isConfigCompressed.isEmpty()) return false;

        return Boolean.parseBoolean(isConfigCompressed);
    }

    /**
     * Each param is stored under its own deploymentId, not under the map key it was found at; null
     * entries are skipped.
     */
    public void saveDeploymentProjectParams(ProjectConfig projectConfig) {
        if (projectConfig == null) return;

        for (String deploymentId : projectConfig.projectParams.keySet()) {
            ProjectParam projectParam = projectConfig.projectParams.get(deploymentId);

            if (projectParam == null) continue;

            LeapSharedPref.getInstance().saveDeploymentProjectParam(projectParam.deploymentId, projectParam.getDeploymentProjectParamJSON());
        }
    }

    /**
     * A body that is not JSON gives null. A missing "wfxProfile" passes null on to
     * WfxProfile.fromJson.
     */
    public WfxProfile getProfile(Http.Response response) {
        try {
            JSONObject jsonObject = response.asJSONObject();
            return WfxProfile.fromJson(jsonObject.optJSONObject("wfxProfile"));
        } catch (JSONException e) {
            return null;
        }
    }


    /**
     * -1 means the body was not JSON; a JSON body without a numeric "configStatus" yields optInt's
     * default of 0.
     */
    public int getConfigStatus(Http.Response response) {
        try {
            JSONObject jsonObject = response.asJSONObject();
            return jsonObject.optInt("configStatus");
        } catch (JSONException e) {
            Logger.error("ConfigProcessor: getConfigStatus() : " + e.getMessage());
            return -1;
        }
    }
}
