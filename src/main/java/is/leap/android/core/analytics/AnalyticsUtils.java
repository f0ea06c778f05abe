package is.leap.android.core.analytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers that decide anchor eligibility for assists and build the map handed to client callbacks.
 */
public class AnalyticsUtils {
    /**
     * Detect if Guide steps are rooted to anchor views.
     * True: If a tooltip is displayed without highlight, or the assist is a beacon, label or finger ripple.
     * False: If guide step does not require anchor view.
     */
    public static boolean isAssistEligibleForAnchorEvent(String assistType, boolean highlightAnchor) {
        // Tooltips that highlight their anchor are never eligible here. The three-argument
        // overload also admits them when they dismiss on anchor click.
        boolean isTooltipWithoutOverlay = "TOOLTIP".equals(assistType) && !highlightAnchor;
        return isTooltipWithoutOverlay || "BEACON".equals(assistType) || "LABEL".equals(assistType) ||
                "FINGER_RIPPLE".equals(assistType);
    }


    /**
     * Detect if Guide steps are rooted to anchor views.
     * True: If a tooltip is displayed with highlight and dismisses on anchor click.
     * True: If a tooltip is displayed without highlight.
     * True: If a highlight with description dismisses on anchor click.
     * True: If the assist is a beacon, label or finger ripple.
     * False: If guide step does not require anchor view.
     */
    public static boolean isAssistEligibleForAnchorEvent(String assistType, boolean highlightAnchor, boolean dismissOnAnchorClick) {
        final boolean tooltipWithAnchor = "TOOLTIP".equals(assistType) &&
                dismissOnAnchorClick &&
                highlightAnchor;

        final boolean tooltipNoAnchor = "TOOLTIP".equals(assistType) &&
                !highlightAnchor;

        // HIGHLIGHT_WITH_DESC qualifies only when it dismisses on anchor click, whatever
        // highlightAnchor is.
        final boolean highlightAnchorIsTrue = "HIGHLIGHT_WITH_DESC".equals(assistType) && dismissOnAnchorClick;
        return tooltipWithAnchor || tooltipNoAnchor || highlightAnchorIsTrue || "BEACON".equals(assistType) ||
                "LABEL".equals(assistType) ||
                "FINGER_RIPPLE".equals(assistType);
    }

    /**
     * Get the callback map from the JSONObject containing callback key and values in it.
     * If the deployment is of type link, the deployment ID is put in the map as the project ID.
     *
     * @param jsonObject to be converted into a map.
     * @return map of key and values containing keys and values in it.
     * @throws JSONException if key and values are not present in the JSONObject.
     */
    public static Map<String, String> getClientCallbackMapFromJSON(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        Map<String, String> map = new HashMap<>();

        Iterator<String> keys = jsonObject.keys();

        String deploymentID = null;
        // getBoolean throws JSONException when "isDeploymentTypeLink" is absent or not a boolean,
        // so every input must carry it.
        if (jsonObject.getBoolean("isDeploymentTypeLink")) {
            deploymentID = jsonObject.getString("deploymentId");
        }

        while (keys.hasNext()) {
            String mapKey = keys.next();

            if (shouldIgnoreFromClientMap(mapKey)) {
                continue;
            }

            // Every remaining key is copied and read with getString. A value it cannot return as a
            // string aborts the whole map with JSONException.
            map.put(mapKey, jsonObject.getString(mapKey));
        }

        // "projectId" is stripped in the loop, so for link deployments it is replaced by the
        // deployment id. For example, deploymentId "d1" gives projectId "d1".
        if (jsonObject.getBoolean("isDeploymentTypeLink") && deploymentID != null) {
            map.put("projectId", deploymentID);
        }

        return map;
    }

    /**
     * @param mapKey to be ignored.
     * @return true if mapKey passed is to be ignore for client side callback map.
     */
    private static boolean shouldIgnoreFromClientMap(String mapKey) {
        // Session and project identifiers are never copied directly into the client map.
        return "sessionId".equals(mapKey) ||
                "deploymentId".equals(mapKey) ||
                "projectId".equals(mapKey) ||
                "isDeploymentTypeLink".equals(mapKey) ||
                "selectedProjectId".equals(mapKey) ||
                "parentProjectId".equals(mapKey);
    }
}
