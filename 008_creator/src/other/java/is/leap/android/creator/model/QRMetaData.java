/*
 * Immutable holder for the values read from a scanned QR code's JSON payload. getQRMetaData is the
 * only factory: it maps JSON keys straight onto the public final fields, and QRCodeProcessor then
 * checks owner and platformType to decide whether the code is accepted.
 */
package is.leap.android.creator.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QRMetaData class.
 * <n>
 * QRMetaData class to hold the data received from QR.
 *
 */
public class QRMetaData {

    public final String platformType;
    public final String type;
    public final String id;
    public final String owner;
    public final String projectName;
    public final String apiKey;
    public final String webUrl;
    public final String roomId;
    public final String qrSecret;

    public QRMetaData(String platformType, String type,
                      String id, String owner,
                      String projectName, String apiKey,
                      String webUrl, String roomId,
                      String qrSecret) {
        this.platformType = platformType;
        this.type = type;
        this.id = id;
        this.owner = owner;
        this.projectName = projectName;
        this.apiKey = apiKey;
        this.webUrl = webUrl;
        this.roomId = roomId;
        this.qrSecret = qrSecret;
    }

    /**
     * Returns null for a null object. owner and platformType use getString, so a missing key
     * throws JSONException. Every other key uses optString and falls back to a default instead of
     * failing.
     */
    public static QRMetaData getQRMetaData(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        String id = jsonObject.optString("id");
        // A QR payload without an owner key ends here with an exception, which extractMetaData
        // turns into a null result.
        String owner = jsonObject.getString("owner");
        String type = jsonObject.optString("type");
        String platformType = jsonObject.getString("platformType");
        String projectName = jsonObject.optString("projectName");
        String apiKey = jsonObject.optString("apiKey");
        String webUrl = jsonObject.optString("webUrl");
        String roomId = jsonObject.optString("roomId");
        String qrSecret = jsonObject.optString("qrSecret");

        return new QRMetaData(platformType, type, id, owner, projectName, apiKey, webUrl, roomId, qrSecret);
    }
}
