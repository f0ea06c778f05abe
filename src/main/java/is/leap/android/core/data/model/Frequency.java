/*
 * Holds per-app and per-flow counts read from a "frequency" JSON object; build returns null for
 * null input and uses -1 for any count that is absent.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

/*
  "frequency": {
     "perApp": 6,
     "perFlow": 5
  },
 */

public class Frequency {

    public static final String FREQUENCY = "frequency";
    public final int perApp;
    public final int perFlow;

    public Frequency(int perApp, int perFlow) {
        this.perApp = perApp;
        this.perFlow = perFlow;
    }

    public static Frequency build(JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }

        int frequencyPerApp = jsonObject.optInt("perApp", -1);
        int frequencyPerFlow = jsonObject.optInt("perFlow", -1);

        return new Frequency(frequencyPerApp, frequencyPerFlow);
    }

}
