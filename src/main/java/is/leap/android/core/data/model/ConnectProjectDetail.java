/*
 * Turns one connected project's JSON into a flow title, a required project ID and a deep link URL,
 * and returns null for a null object.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectProjectDetail {

    /**
     * The title and deep link can be reassigned after construction, but projectId is fixed once
     * built.
     */
    public String flowTitle;
    public final String projectId;
    public String deepLinkURL;

    public ConnectProjectDetail(String flowTitle, String projectId, String deepLinkURL) {
        this.flowTitle = flowTitle;
        this.projectId = projectId;
        this.deepLinkURL = deepLinkURL;
    }

    public static ConnectProjectDetail build(JSONObject jsonObject) throws JSONException {
        // A missing object gives null rather than an exception, so callers must check the result
        // before use.
        if (jsonObject == null) {
            return null;
        }

        String flowTitle = jsonObject.optString(Constants.ProjectInfoKeys.flowTitle);
        // Only projectId is required; getString throws when it is absent. The other two become
        // empty strings.
        String projectId = jsonObject.getString(Constants.ProjectInfoKeys.projectId);
        String deepLinkURL = jsonObject.optString(Constants.ProjectInfoKeys.deepLinkUrl);

        return new ConnectProjectDetail(flowTitle, projectId, deepLinkURL);
    }
}
