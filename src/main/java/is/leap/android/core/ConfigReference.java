package is.leap.android.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigReference {
    public final String value;
    public String name;
    public String type;

    public ConfigReference(String name, String id, String deepLinkUrl) {
        this.name = name;
        this.value = id;
        this.type = deepLinkUrl;
    }

    /**
     * A null input gives null. The project id is required, and getString throws when it is absent.
     * Name and type fall back to "". Type is read from the deepLinkUrl key.
     */
    public static ConfigReference fromJson(JSONObject obj) throws JSONException {
        if (obj == null) return null;
        String name = obj.optString(Constants.ProjectInfoKeys.flowTitle);
        String id = obj.getString(Constants.ProjectInfoKeys.projectId);
        String deepLinkUrl = obj.optString(Constants.ProjectInfoKeys.deepLinkUrl);
        return new ConfigReference(name, id, deepLinkUrl);
    }
}
