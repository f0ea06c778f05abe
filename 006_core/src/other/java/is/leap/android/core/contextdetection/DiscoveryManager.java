/*
 * Holds the flow discoveries that may still be offered, plus the one currently active, and prunes
 * discoveries whose limits in LeapCoreCache are reached. setDiscoveries filters a new list by
 * disabled state and by completion, open and dismiss limits. setCurrent marks the active
 * discovery, and the shown, dismiss and completion callbacks update the cached counters for it.
 * They remove it once its completion limit is hit. A limit of -1 means unlimited throughout.
 * reset, clear and dismiss drop the current discovery after clearing its cached context state.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.CoreLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.DeploymentInfo;
import is.leap.android.core.data.model.FlowTerminationFrequency;
import is.leap.android.core.data.model.Frequency;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryManager {
    /**
     * setDiscoveries adopts the caller's list itself and removes filtered entries from it in
     * place, so the caller's list shrinks too.
     */
    private List<LeapFlowDiscovery> discoveries = new ArrayList<>();
    private LeapFlowDiscovery currentDiscovery = null;

    //region Set & clear context
    private LeapFlowDiscovery findMatching(List<LeapFlowDiscovery> discoveries) {
        // Re-resolves the active discovery by id in a new list, so currentDiscovery points at that
        // list's object. It returns null if the id is gone, which ends the active discovery. It is
        // only called while currentDiscovery is non-null, since it reads its id.
        if (discoveries == null) return null;
        for (LeapFlowDiscovery d : discoveries) {
            if (d.id == currentDiscovery.id) return d;
        }
        return null;
    }

    /**
     * Returns true only when a completion limit other than -1 is set and the cache reports it
     * reached. In that case it first resets and removes the discovery. A missing termination
     * frequency never terminates.
     */
    private boolean tryTerminate(LeapFlowDiscovery discovery) {
        if (discovery.flowTerminationFrequency == null) {
            return false;
        }

        int completionLimit = discovery.flowTerminationFrequency.completionLimit;

        if (completionLimit == -1) {
            return false;
        }

        if (LeapCoreCache.isCompletionLimitReached(discovery.id, completionLimit)) {
            // reset runs before removal so the cached context state is cleared while
            // currentDiscovery still refers to the discovery.
            reset();
            removeDiscovery(discovery);
            return true;
        }

        return false;
    }

    private void removeDiscovery(LeapFlowDiscovery discovery) {
        if (discoveries == null) return;
        // Matches by id rather than by object. The break ends the for-each right after removal,
        // avoiding a ConcurrentModificationException from continuing the iteration.
        for (LeapFlowDiscovery d : discoveries) {
            if (d.id == discovery.id) {
                discoveries.remove(d);
                break;
            }
        }
    }

    private void removeDiscoveryById(int id) {
        if (discoveries == null) return;
        for (LeapFlowDiscovery d : discoveries) {
            if (d.id == id) {
                discoveries.remove(d);
                break;
            }
        }
    }

    void setDiscoveries(List<LeapFlowDiscovery> discoveries) {
        this.discoveries = discoveries;

        // The current discovery is re-pointed before filtering, so it may still refer to an entry
        // the loop below removes.
        if (currentDiscovery != null) {
            currentDiscovery = findMatching(discoveries);
        }

        if (discoveries == null) return;

        // Walks backwards so removing index i does not shift entries not yet visited; with 3
        // entries, removing index 2 leaves indices 0 and 1 where they were.
        for (int i = discoveries.size() - 1; i >= 0; i--) {
            LeapFlowDiscovery discovery = discoveries.get(i);
            // Disabled discoveries are dropped before any limit is looked at.
            if (LeapCoreCache.isDiscoveryDisabled(discovery.id)) {
                discoveries.remove(discovery);
                continue;
            }

            FlowTerminationFrequency frequency = discovery.flowTerminationFrequency;

            if (frequency != null) {
                int completionLimit = frequency.completionLimit;

                if (completionLimit != -1 && LeapCoreCache.isCompletionLimitReached(discovery.id, completionLimit)) {
                    discoveries.remove(discovery);
                    continue;
                }

                int openLimit = frequency.openLimit;
                int dismissLimit = frequency.dismissLimit;

                // && binds tighter than ||, so reaching either the open limit (openLimit) or the
                // dismiss limit (dismissLimit) removes the discovery.
                if (openLimit != -1 && LeapCoreCache.isOpenLimitReached(discovery.id, openLimit) || dismissLimit != -1 && LeapCoreCache.isDismissLimitReached(discovery.id, dismissLimit)){
                    discoveries.remove(discovery);
                    continue;
                }
            }
        }
    }

    public List<LeapFlowDiscovery> getDiscoveries() {
        return discoveries;
    }

    public void setCurrent(LeapFlowDiscovery discovery) {
        this.currentDiscovery = discovery;
    }

    public int getCurrentId() {
        if (currentDiscovery == null) return -1;
        return currentDiscovery.id;
    }

    /**
     * Same steps as reset, minus the log line.
     */
    public void clear() {
        clearCachedState(false);
        currentDiscovery = null;
    }

    public void onFlowCompleted() {
        // Kept in a local because reset below nulls currentDiscovery.
        LeapFlowDiscovery current = getCurrent();

        if (current == null) return;

        reset();

        // Completion is marked for every finished flow, but the completion counter only advances
        // when a limit other than -1 exists.
        LeapCoreCache.markContextCompleted(current.id);

        Frequency frequency = current.flowTerminationFrequency;

        if (frequency == null) return;

        int completionLimit = frequency.completionLimit;

        if (completionLimit == -1) return;

        LeapCoreCache.incrementCompletionCount(current.id);

        // Checked right after the increment, so the completion that reaches the limit is the one
        // that removes the discovery.
        if (LeapCoreCache.isCompletionLimitReached(current.id, completionLimit)) {
            removeDiscovery(current);
        }
    }

    /**
     * Only single-flow discoveries are counted, and at most one open per discovery id: the
     * recordedOpens flag set after incrementing stops repeated shows from counting while it stays
     * set. tryTerminate runs first, so a discovery already at its completion limit is removed
     * instead of counted.
     */
    public void handleSingleFlowShown() {
        LeapFlowDiscovery current = getCurrent();
        if (current == null) return;

        // Only for SINGLE_FLOW discoveries
        if (!"SINGLE_FLOW_TRIGGER".equals(current.triggerMode)) {
            return;
        }

        // Completion limit reached: the discovery is terminated
        if (tryTerminate(current)) {
            return;
        }

        FlowTerminationFrequency termination = current.flowTerminationFrequency;
        if (termination == null) {
            return;
        }

        // No open limit
        if (termination.openLimit == -1) {
            return;
        }

        int discoveryId = current.id;

        // Open already recorded
        if (LeapCoreCache.isOpenRecorded(discoveryId)) {
            return;
        }

        LeapCoreCache.incrementOpenCount(discoveryId);
        LeapCoreCache.recordedOpens.put(discoveryId, true);
    }

    /**
     * Every single-flow dismiss is recorded through recordDismiss, even without a dismiss limit.
     * The dismiss count is incremented only when dismissLimit is not -1, and unlike opens,
     * repeated dismisses are not deduplicated.
     */
    public void handleSingleFlowDismiss(){
        LeapFlowDiscovery current = getCurrent();
        if (current == null) return;

        if (!"SINGLE_FLOW_TRIGGER".equals(current.triggerMode)) {
            return;
        }

        LeapCoreCache.recordDismiss(current.id);

        if (tryTerminate(current)) return;

        FlowTerminationFrequency termination = current.flowTerminationFrequency;
        if (termination == null) {
            return;
        }

        if (termination.dismissLimit == -1) {
            return;
        }

        LeapCoreCache.incrementDismissCount(current.id);
    }
    //endregion

    //region Monitoring
    public void reset() {
        CoreLogger.logCore("DiscoveryManager reset()");

        // clearCachedState reads getCurrent, so it must run before the reference is nulled.
        clearCachedState(false);

        currentDiscovery = null;
    }

    public LeapFlowDiscovery getCurrent() {
        return currentDiscovery;
    }

    public boolean isCurrent(int id) {
        return getCurrentId() == id;
    }

    /**
     * Removes the id from the list even when it is not the active discovery, while reset always
     * drops whatever discovery is current.
     */
    public void dismiss(int id) {
        removeDiscoveryById(id);

        reset();
    }
    //endregion

    public DeploymentInfo getCachedState() {
        // LeapFlowDiscovery is used through its LeapContext supertype here; only its id is read.
        LeapContext current = getCurrent();

        if (current == null) return null;

        return LeapCoreCache.getDeploymentInfo(current.id, false);
    }

    /**
     * No-op without a current discovery. Otherwise it clears the cache's current-context marker,
     * then that id's context state, passing force through. Both callers in this class pass false.
     */
    public void clearCachedState(boolean force) {
        LeapContext current = getCurrent();
        if (current == null) return;

        LeapCoreCache.clearCurrentContext();

        LeapCoreCache.clearContextState(current.id, false, force);
    }
}
