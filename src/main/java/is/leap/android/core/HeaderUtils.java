/*
 * Builds and reads the custom "x-jiny" HTTP headers used for deployments. buildDeploymentHeaders
 * turns project ids, plus headers kept from an earlier response, into a request header map,
 * reading each project's stored deployment parameters from LeapSharedPref. extractCustomHeaders
 * uses getFirstHeaderValue to copy the first value of each "x-jiny"-prefixed header into a
 * JSONObject.
 */
package is.leap.android.core;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.data.model.ProjectParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeaderUtils {

    public static Map<String, String> buildDeploymentHeaders(List<String> projectList, JSONObject allPreviousHeaders) {
        JSONArray deploymentIds = new JSONArray();
        JSONObject configWithLastUpdated = new JSONObject();
        Map<String, String> headers = new HashMap<>();

        LeapSharedPref sharedPref = LeapSharedPref.getInstance();

        for (String projectId : projectList) {
            deploymentIds.put(projectId);
            JSONObject deploymentParam = sharedPref.getDeploymentProjectParam(projectId);
            // A timestamp is added only when both the stored deployment param and the previous
            // headers exist. Any JSONException, such as a missing key or bad JSON, skips this
            // project's timestamp but keeps its id.
            if (deploymentParam != null && allPreviousHeaders != null) {
                try {
                    String configId = ProjectParam.getConfigIDFromDeploymentProjectParamJSON(deploymentParam);
                    if (configId != null) {
                        // The previous last-updated header holds a JSON object string keyed by
                        // config id, so a project with config id "c1" copies only the "c1" entry.
                        JSONObject previousHeaderJson = new JSONObject(allPreviousHeaders.getString("x-jiny-last-updated-at"));
                        String previousHeader = previousHeaderJson.getString(configId);
                        configWithLastUpdated.put(configId, previousHeader);
                    }
                } catch (JSONException ignored) {
                }
            }
            // These puts run inside the loop and overwrite each other, so the map ends up with the
            // last iteration's values. An empty projectList returns an empty map.
            headers.put("x-jiny-deployment-ids", deploymentIds.toString());
            if (configWithLastUpdated.keys().hasNext()) {
                headers.put("x-jiny-last-updated-at", configWithLastUpdated.toString());
            }
        }
        return headers;
    }

    public static String getFirstHeaderValue(Map<String, List<String>> headers, String headerName) {
        List<String> vals = headers.get(headerName);
        // Gives null for an absent header or an empty value list. The headers map itself must be
        // non-null.
        return (vals != null && vals.size() >= 1)
                ? vals.get(0)
                : null;
    }

    public static JSONObject extractCustomHeaders(Map<String, List<String>> headers) {
        // Null or empty input gives null, not an empty JSONObject.
        if (headers == null || headers.isEmpty()) return null;

        JSONObject customHeaders = new JSONObject();

        for (String key : headers.keySet()) {
            // The prefix match is case-sensitive.
            if (key.startsWith("x-jiny")) {
                String headerVal = getFirstHeaderValue(headers, key);
                try {
                    customHeaders.put(key, headerVal);
                } catch (JSONException ignored) {
                }
            }
        }
        return customHeaders;
    }
}
