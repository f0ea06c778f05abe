/*
 * Parses the flow-termination frequency object shown below into a Frequency that also carries a
 * session count, a user-dismissal count and a completion flag. perApp and perFlow are held by the
 * Frequency superclass.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

/*
  "flowTerminationFrequency": {
     "nSession": 2,
     "nDismissedByUser": 1,
     "perApp": 1,
     "perFlow": 1,
     "untilAllFlowsAreCompleted": true
  },
 */

public class FlowTerminationFrequency extends Frequency {

    public static final String N_SESSION = "nSession";
    public static final String N_DISMISSED_BY_USER = "nDismissedByUser";
    public static final String FLOW_TERMINATION_FREQUENCY = "flowTerminationFrequency";
    public static final String UNTIL_ALL_FLOWS_ARE_COMPLETED = "untilAllFlowsAreCompleted";
    public final int nSession;
    public final int nDismissedByUser;
    public final boolean untilAllFlowsAreCompleted;

    public FlowTerminationFrequency(int perApp, int perFlow, int nSession, int nDismissedByUser, boolean untilAllFlowsAreCompleted) {
        super(perApp, perFlow);
        this.nSession = nSession;
        this.nDismissedByUser = nDismissedByUser;
        this.untilAllFlowsAreCompleted = untilAllFlowsAreCompleted;
    }

    /**
     * Returns null for a null object. Every missing count becomes -1 and the flag becomes false,
     * so {"nSession": 2} yields nSession 2 with perApp, perFlow and nDismissedByUser all -1.
     */
    public static FlowTerminationFrequency build(JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }

        int nSession = jsonObject.optInt(N_SESSION, -1);
        int nDismissedByUser = jsonObject.optInt(N_DISMISSED_BY_USER, -1);
        int perApp = jsonObject.optInt("perApp", -1);
        int perFlow = jsonObject.optInt("perFlow", -1);
        boolean untilAllFlowsAreCompleted = jsonObject.optBoolean(UNTIL_ALL_FLOWS_ARE_COMPLETED, false);

        return new FlowTerminationFrequency(perApp, perFlow, nSession, nDismissedByUser, untilAllFlowsAreCompleted);
    }

}
