/*
 * Supplies a stable device id: getOrCreateLeapUID returns the id saved in shared preferences, or
 * generates a random UUID and saves it, and caches the result for getLeapUID.
 */
package is.leap.android.creator.managers;

import java.util.UUID;

import is.leap.android.creator.data.LeapCreatorSharedPref;

public class LeapIdProvider {

    private String leapUID;

    private void setLeapUID(String id) {
        this.leapUID = id;
    }

    public String getOrCreateLeapUID() {

        String persistedLeapUid = LeapCreatorSharedPref.getInstance().getLeapUID();

        if (persistedLeapUid != null) {
            setLeapUID(persistedLeapUid);
            return persistedLeapUid;
        } else {
            String generatedLeapUid = UUID.randomUUID() + "";
            setLeapUID(generatedLeapUid);
            LeapCreatorSharedPref.getInstance().setLeapUID(generatedLeapUid);
            return generatedLeapUid;
        }
    }

    /**
     * Returns null until getOrCreateLeapUID has run at least once on this instance.
     */
    public String getLeapUID() {
        return leapUID;
    }
}
