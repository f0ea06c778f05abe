/*
 * Disables an assistant experience by id: records it in shared preferences, removes that discovery
 * and resets the DiscoveryManager, then clears the flow history kept by HistoryManager.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.LeapSharedPref;

public class DetectionController {
    private final DiscoveryManager discoveryManager;
    private final HistoryManager historyManager;

    public DetectionController(DiscoveryManager discoveryManager, HistoryManager historyManager) {
        this.discoveryManager = discoveryManager;
        this.historyManager = historyManager;
    }
    void disableExperience(int id) {
        LeapSharedPref.getInstance().setDisabledAssistantExperience(id);

        discoveryManager.dismiss(id);
        historyManager.clearHistory();
    }
}
