/*
 * Holds the metadata read from a scanned code's JSON payload as five immutable strings;
 * getQRMetaData is the only parser and builds the object straight from a JSONObject.
 */
package is.leap.android.creator.model;

import org.json.JSONException;
import org.json.JSONObject;

public class QRMetaData {

    private static final String ID = "id";
    private static final String OWNER = "owner";
    public static final String TYPE = "type";
    public static final String PLATFORM_TYPE = "platformType";
    public static final String PROJECT_NAME = "projectName";

    public final String platformType;
    public final String type;
    public final String id;
    public final String owner;
    public final String projectName;

    /**
     * Arguments are positional strings with platformType first, so callers must keep this order,
     * which differs from the field order in the JSON.
     */
    public QRMetaData(String platformType, String type, String id, String owner,String projectName) {

        this.platformType = platformType;
        this.type = type;
      this.id = id;
      this.owner = owner;
      this.projectName = projectName;

    }

    public static QRMetaData getQRMetaData(JSONObject object) throws JSONException {

        if (object == null) {

            return null;
        }

        // id and owner are required, since getString throws JSONException when either key is
        // missing; the three other keys fall back to an empty string.
        String id = object.getString(ID);
        String owner = object.getString(OWNER);
        String type = object.optString(TYPE);
        String platformType = object.optString(PLATFORM_TYPE);
        String projectName = object.optString(PROJECT_NAME);

        return new QRMetaData(platformType,type,id,owner,projectName);

    }
}
