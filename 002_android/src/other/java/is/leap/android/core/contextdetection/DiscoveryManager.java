/*
 * Keeps the flow discoveries that are still allowed to appear and the one that is currently
 * active, and enforces their per-app, per-session and dismiss limits through counters held in
 * LeapCoreCache. setDiscoveries filters out entries that are disabled or already over a limit. The
 * lifecycle calls (finishDiscovery, markSingleFlowShown, handleSingleFlowTrigger,
 * dismissDiscovery) update those counters and drop entries whose limits are reached. reset and
 * clear rewrite the cached state of the current discovery before nulling it, so that step must
 * happen while it is still set. A limit of -1 switches that limit off.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.LeapLog;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.FlowTerminationFrequency;
import is.leap.android.core.data.model.FlowTerminationFrequencyBase;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.ProjectParameters;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryManager {
  /**
   * Shrunk in place as limits are reached or ids are dismissed, and replaced whole by
   * setDiscoveries; it can be null after setDiscoveries(null), which the removal helpers check
   * for.
   */
  private List<LeapFlowDiscovery> discoveries = new ArrayList<>();

  private LeapFlowDiscovery currentDiscovery = null;

  /**
   * Returns true when the app-wide limit is reached, and in that case also clears the current
   * discovery and drops this one from the list; a missing frequency or an appLimit of -1 skips the
   * check.
   */
  private boolean checkTerminationFrequency(LeapFlowDiscovery discovery) {
    FlowTerminationFrequencyBase flowTerminationFrequency = discovery.flowTerminationFrequency;
    boolean shouldCheckFrequency = flowTerminationFrequency != null && flowTerminationFrequency.appLimit != -1;

    if (shouldCheckFrequency && LeapCoreCache.isPerAppFrequencyReached(discovery.id, flowTerminationFrequency.appLimit)) {
      reset();
      removeDiscovery(discovery);
      return true;
    }

    return false;
  }

  /**
   * Matches by id, not by identity, so another instance of the same discovery still matches; the
   * break right after remove stops the for-each before it can step over the changed list.
   */
  private void removeDiscovery(LeapFlowDiscovery discovery) {
    if (discoveries == null) return;
    for (LeapFlowDiscovery d : discoveries) {
      if (d.id == discovery.id) {
        discoveries.remove(d);
        break;
      }
    }
  }

  private void removeDiscoveryById(int discoveryId) {
    if (discoveries == null) return;
    for (LeapFlowDiscovery d : discoveries) {
      if (d.id == discoveryId) {
        discoveries.remove(d);
        break;
      }
    }
  }

  /**
   * Stores the given list and then filters that same object, so the caller's list loses entries
   * too.
   */
  void setDiscoveries(List<LeapFlowDiscovery> discoveries) {
    this.discoveries = discoveries;
    this.currentDiscovery = null;
    if (discoveries == null) {
      return;
    }
    // Walks from the end so each removal leaves the indices still to visit unchanged. An entry is
    // dropped when it is disabled or when any of its app, session or dismiss limits is reached; a
    // limit of -1 is ignored.
    for (int i = discoveries.size() - 1; i >= 0; i--) {
      LeapFlowDiscovery discovery = discoveries.get(i);
      if (LeapCoreCache.isDiscoveryDisabled(discovery.id)) {
        discoveries.remove(discovery);
      } else {
        FlowTerminationFrequencyBase flowTerminationFrequencyBase = discovery.flowTerminationFrequency;
        if (flowTerminationFrequencyBase != null &&
                flowTerminationFrequencyBase.appLimit != -1 && LeapCoreCache.isPerAppFrequencyReached(discovery.id, flowTerminationFrequencyBase.appLimit)) {
          discoveries.remove(discovery);
        } else {
          FlowTerminationFrequency flowTerminationFrequency = discovery.flowTerminationFrequency;
          if (flowTerminationFrequency != null &&
                  (flowTerminationFrequency.sessionLimit != -1 && LeapCoreCache.isSessionFrequencyReached(discovery.id, flowTerminationFrequency.sessionLimit) ||
                          (flowTerminationFrequency.dismissLimit != -1 && LeapCoreCache.isDismissFrequencyReached(discovery.id, flowTerminationFrequency.dismissLimit)))) {
            discoveries.remove(discovery);
          }
        }
      }
    }
  }

  public List<LeapFlowDiscovery> getDiscoveries() {
    return discoveries;
  }

  public void setCurrentDiscovery(LeapFlowDiscovery discovery) {
    this.currentDiscovery = discovery;
  }

  public int getCurrentId() {
    // -1 means no current discovery, so isCurrentId(-1) is true whenever nothing is active.
    return currentDiscovery == null ? -1 : currentDiscovery.id;
  }

  public void clear() {
    clearCachedDiscovery(false);
    this.currentDiscovery = null;
  }

  /**
   * The discovery is captured before reset nulls it. Completion is always recorded, but the app
   * counter only moves when an app limit is set. Once that counter reaches the limit, the
   * discovery leaves the list and cannot be picked again.
   */
  public void finishDiscovery() {
    LeapFlowDiscovery discovery = getCurrentDiscovery();
    if (discovery == null) return;
    reset();
    LeapCoreCache.markFlowCompleted(discovery.id);
    FlowTerminationFrequencyBase flowTerminationFrequency = discovery.flowTerminationFrequency;
    if (flowTerminationFrequency == null) return;
    if (flowTerminationFrequency.appLimit == -1) return;
    LeapCoreCache.incrementPerAppFrequency(discovery.id);

    if (LeapCoreCache.isPerAppFrequencyReached(discovery.id, flowTerminationFrequency.appLimit)) {
      removeDiscovery(discovery);
    }
  }

  /**
   * Applies only to single-flow-trigger discoveries. The isFlowSet check together with the
   * isFlowSetMap entry lets the session counter rise at most once per discovery while that entry
   * stands.
   */
  public void markSingleFlowShown() {
    LeapFlowDiscovery discovery = getCurrentDiscovery();
    if (discovery == null) return;
    if (!"SINGLE_FLOW_TRIGGER".equals(discovery.triggerMode)) return;
    if (checkTerminationFrequency(discovery)) {
      // When terminated, don't perform session/dismiss counting
      return;
    }
    FlowTerminationFrequency flowTerminationFrequency = discovery.flowTerminationFrequency;
    if (flowTerminationFrequency == null) return;
    if (flowTerminationFrequency.sessionLimit == -1) return;
    if (LeapCoreCache.isFlowSet(discovery.id)) return;

    LeapCoreCache.incrementSessionFrequency(discovery.id);
    LeapCoreCache.isFlowSetMap.put(discovery.id, true);
  }

  public void handleSingleFlowTrigger() {
    LeapFlowDiscovery discovery = getCurrentDiscovery();
    if (discovery == null) return;
    if (!"SINGLE_FLOW_TRIGGER".equals(discovery.triggerMode)) return;
    // The dismissal is recorded before the termination check, so it is stored even when the app
    // limit ends the discovery.
    LeapCoreCache.markDiscoveryDismissedByUser(discovery.id);
    if (checkTerminationFrequency(discovery)) {
      // When terminated, don't perform session/dismiss counting
      return;
    }
    FlowTerminationFrequency flowTerminationFrequency = discovery.flowTerminationFrequency;
    if (flowTerminationFrequency == null) return;
    if (flowTerminationFrequency.dismissLimit == -1) return;
    LeapCoreCache.incrementDismissFrequency(discovery.id);
  }

  public void reset() {
    LeapLog.info("DiscoveryManager reset()");
    clearCachedDiscovery(false);
    currentDiscovery = null;
  }

  public LeapFlowDiscovery getCurrentDiscovery() {
    return currentDiscovery;
  }

  public boolean isCurrentId(int id) {
    return getCurrentId() == id;
  }

  /**
   * The id does not have to be the current discovery, yet reset clears the current one either way.
   */
  public void dismissDiscovery(int id) {
    removeDiscoveryById(id);
    reset();
  }

  public ProjectParameters getProjectParameters() {
    LeapContext context = getCurrentDiscovery();
    if (context == null) return null;
    return LeapCoreCache.getDiscoveryState(context.id, false);
  }

  /**
   * Wipes every cached discovery state and then writes one for the current discovery only; it does
   * nothing when no discovery is current, which is why it must run before currentDiscovery is
   * nulled.
   */
  public void clearCachedDiscovery(boolean isAssist) {
    LeapContext context = getCurrentDiscovery();
    if (context == null) return;
    LeapCoreCache.resetDiscoveryStates();
    LeapCoreCache.setDiscoveryState(context.id, false, isAssist);
  }
}
