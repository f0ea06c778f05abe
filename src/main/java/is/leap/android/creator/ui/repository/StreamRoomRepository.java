/*
 * Holds a room id and name, validates the id and can be reset; listeners hear when validation
 * starts and how it ends.
 */
package is.leap.android.creator.ui.repository;

public interface StreamRoomRepository {

    interface RoomValidationListener {

        void onValidationStart();

        void onRoomValid(String roomID, String roomName);

        void onRoomInvalid();
    }

    void setRoomInfo(String roomID, String roomName);

    void validateRoomID();

    void reset();
}
