/*
 * Gives this install a stable ID: the stored one if present, otherwise a new random UUID that is
 * saved for later runs.
 */
package is.leap.android.creator.managers;

import is.leap.android.creator.data.LeapCreatorSharedPref;

import java.util.UUID;

public class LeapUIDManager {
    private String leapUID;

    public String fetchLeapUID() {
        String prevLeapUID = LeapCreatorSharedPref.getInstance().getLeapUID();
        if (prevLeapUID != null) {
            setLeapUID(prevLeapUID);
            return prevLeapUID;
        }

        String uuid = UUID.randomUUID() + "";
        setLeapUID(uuid);
        LeapCreatorSharedPref.getInstance().setLeapUID(uuid);
        return uuid;
    }

    private void setLeapUID(String leapUID) {
        this.leapUID = leapUID;
    }

    /**
     * Null until fetchLeapUID has run.
     */
    public String getLeapUID() {
        return this.leapUID;
    }
}
