/*
 * Checks a room ID against the server with a blocking GET on the calling thread and reports the
 * result through an optional listener. setRoomInfo must run before validateRoomID, whose URL is
 * built from the stored roomID. The stored name is only passed back when the room is valid. reset
 * clears the ID but keeps the name.
 */
package is.leap.android.creator.ui.repository;

import is.leap.android.creator.LeapCreatorLogger;
import is.leap.android.creator.LeapCreatorRouterCache;
import is.leap.android.creator.utils.AppUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The listener may be null, so every callback is guarded.
 */
public class StreamRoomRepositoryImpl implements StreamRoomRepository {

    private static final String ROOM_VALIDATOR_API = "alfred/api/v1/apps/device-rooms/";
    private RoomValidationListener roomValidationListener;
    private String roomID;
    private String projectName;

    public StreamRoomRepositoryImpl(RoomValidationListener roomValidationListener) {
        this.roomValidationListener = roomValidationListener;
    }

    /**
     * The name is kept as projectName and returned with the ID by onRoomValid.
     */
    @Override
    public void setRoomInfo(String roomID, String roomName) {
        this.roomID = roomID;
        this.projectName = roomName;
    }

    @Override
    public void validateRoomID() {
        if (roomValidationListener != null) {
            roomValidationListener.onValidationStart();
        }

        // The base URL must end in a slash because the API path is appended directly. OkHttp
        // rejects a null header value, so getAPIKey must return one.
        Request configurationRequest = new Request.Builder()
                .url(getUrl() + ROOM_VALIDATOR_API + roomID)
                .addHeader("x-auth-id", AppUtils.getAPIKey())
                .build();

        final OkHttpClient okHttpClient = new OkHttpClient();

        try {
            Response configurationResponse = okHttpClient.newCall(configurationRequest).execute();
            LeapCreatorLogger.d("Jiny RoomID : Response : " + configurationResponse.toString());
            // Closing releases the body, and the status code can still be read afterwards.
            configurationResponse.close();

            // Only status 200 means valid. Any other status, or an IOException, reports the room
            // as invalid.
            if (200 == configurationResponse.code()) {
                LeapCreatorLogger.d("Jiny RoomID Validation : Valid Room");
                if (roomValidationListener != null) {
                    roomValidationListener.onRoomValid(roomID, projectName);
                }
            } else {
                LeapCreatorLogger.d("Jiny RoomID Validation : Invalid Room");
                if (roomValidationListener != null) {
                    roomValidationListener.onRoomInvalid();
                }
            }

        } catch (IOException e) {
            if (roomValidationListener != null) {
                roomValidationListener.onRoomInvalid();
            }
        }
    }

    @Override
    public void reset() {
        // Until setRoomInfo runs again, validateRoomID would append the text "null" to the URL.
        roomID = null;
    }

    /**
     * The router's base URL replaces the default only when both router flags are enabled.
     */
    private static String getUrl() {
        // Both flags must be true. For example, with isEnabled true and isAlfredBaseURLEnabled
        // false, the default host is used.
        if (LeapCreatorRouterCache.isEnabled && LeapCreatorRouterCache.isAlfredBaseURLEnabled) {
            String baseUrl = LeapCreatorRouterCache.alfredBaseUrl;
            LeapCreatorLogger.d("Leap - Creator Config : Router Active : BaseUrl: " + baseUrl);
            return baseUrl;
        } else {
            return "https://api.example/";
        }
    }
}
