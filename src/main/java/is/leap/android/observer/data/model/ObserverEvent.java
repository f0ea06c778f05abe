/*
 * Holds one log record's fields, set once through the constructor, and turns them into a JSON
 * object with snake_case keys for sending; getLevel exposes the numeric level so callers can
 * filter by it.
 */
package is.leap.android.observer.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ObserverEvent {

    String user;
    String platform;
    int level;
    String module;
    String message;
    String entId;
    String orgId;
    String unqId;
    String onId;
    String messageId;
    JSONObject logData;

    public ObserverEvent(String user, String platform, int level, String module, String message, String entId, String orgId, String unqId, String onId, String messageId, JSONObject logData) {
        this.user = user;
        this.platform = platform;
        this.level = level;
        this.module = module;
        this.message = message;
        this.entId = entId;
        this.orgId = orgId;
        this.unqId = unqId;
        this.onId = onId;
        this.messageId = messageId;
        this.logData = logData;
    }

    /**
     * Key names here form the output format; with org.json, a null field is left out rather than
     * written as JSON null.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user", user);
            jsonObject.put("platform",platform);
            jsonObject.put("level",level);
            jsonObject.put("module", module);
            jsonObject.put("message", message);
            jsonObject.put("ent_id",entId);
            jsonObject.put("org_id",orgId);
            jsonObject.put("unq_id", unqId);
            jsonObject.put("on_id",onId);
            jsonObject.put("message_id", messageId);
            jsonObject.put("log_data", logData);
            return jsonObject;
        } catch (JSONException e) {
            return null;
        }
    }

    public int getLevel() {
        return this.level;
    }
}
