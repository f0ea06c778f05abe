/*
 * Holds two integers read from JSON under nSession and nDismissedByUser, and exposes the JSON key
 * names as constants.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class AssistTerminationFrequency {

    /**
     * Same key name that Assist.build reads this object from.
     */
    public static final String ASSIST_TERMINATION_FREQUENCY = "terminationFrequency";

    public final int nSession;
    public static final String N_SESSION = "nSession";

    public final int nDismissedByUser;
    public static final String N_DISMISSED_BY_USER = "nDismissedByUser";

    public AssistTerminationFrequency(int nSession, int nDismissedByUser) {
        this.nSession = nSession;
        this.nDismissedByUser = nDismissedByUser;
    }

    /**
     * Missing nSession and nDismissedByUser values default to -1.
     */
    public static AssistTerminationFrequency build(JSONObject jsonObject) {
        // A null object yields null rather than an instance with both counts at -1.
        if (jsonObject == null) {
            return null;
        }

        int nSession = jsonObject.optInt(N_SESSION, -1);
        int nDismissedByUser = jsonObject.optInt(N_DISMISSED_BY_USER, -1);

        return new AssistTerminationFrequency(nSession, nDismissedByUser);
    }
}
