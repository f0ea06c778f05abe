package is.leap.android.core;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.data.LeapCoreCache;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation that sends the data it is set to store to the server as the user profile,
 * when the unique id was set by the client.
 */
public class UserProfileSync extends NoOpPreferences {
    public final UserProfileSender sender;

    public UserProfileSync(UserProfileSender sender) {
        this.sender = sender;
    }

    @Override
    public void putAll(final Map<String, ?> map) { //same params as a store
        // Nothing is sent unless the client itself set the unique id. The map is then dropped.
        if (!LeapSharedPref.getInstance().isUniqueIdSetByClient()) {
            return;
        }
        JSONObject payload = buildProfilePayload(new JSONObject(map));
        sender.sendUserProfile(payload);
    }

    /**
     * The keys are put in order, so if "last_updated_at" is missing, get() throws after
     * "properties" and "id" are set. The payload is then sent without "updatedAt".
     */
    public final JSONObject buildProfilePayload(JSONObject properties) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("properties", properties);
            // With org.json, putting a null id removes the key rather than storing null.
            payload.put("id", LeapCoreCache.leapUniqueId);
            payload.put("updatedAt", properties.get("last_updated_at"));
        } catch (JSONException ignore) {

        }
        return payload;
    }
}
