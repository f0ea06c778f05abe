package is.leap.android.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigReference {
    public final String projectId;
    public String flowTitle;
    public String deepLinkUrl;

    public ConfigReference(String flowTitle, String projectId, String deepLinkUrl) {
        this.flowTitle = flowTitle;
        this.projectId = projectId;
        this.deepLinkUrl = deepLinkUrl;
    }

    /**
     * A null input gives null. The project id is required, and getString throws when it is absent.
     * Flow title and deep-link URL fall back to "".
     */
    public static ConfigReference fromJson(JSONObject obj) throws JSONException {
        if (obj == null) return null;
        String flowTitle = obj.optString(Constants.ProjectInfoKeys.flowTitle);
        String projectId = obj.getString(Constants.ProjectInfoKeys.projectId);
        String deepLinkUrl = obj.optString(Constants.ProjectInfoKeys.deepLinkUrl);
        return new ConfigReference(flowTitle, projectId, deepLinkUrl);
    }
}
