/*
 * Keeps the list of discoveries handed to setDiscoveries, prunes it against limits and flags held
 * in LeapCoreCache, and tracks which discovery is current. setDiscoveries re-points the current
 * discovery to the entry with the same id in the new list. Outside preview mode it then drops
 * non-embedded entries that were ended, disabled, or have hit their per-app, per-session, dismiss
 * or all-flows-completed limits. The flow and dismiss callbacks read the current discovery, update
 * the counters in LeapCoreCache, and may remove the entry or report termination through the
 * ProjectParamListener. A limit of -1 means no limit, and embedded projects are never counted.
 */
package is.leap.android.core;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for maintaining and filtering Discoveries.
 * It also provides methods to associate and operate on the current discovery.
 */
public class DiscoveryManager {
    /**
     * Set by setDiscoveries to the caller's own list rather than a copy, so removals made here
     * also show in that list; it may be null.
     */
    public List<LeapFlowDiscovery> discoveries = new ArrayList<>();
    /**
     * Null when no discovery is active; most callbacks below read it and return early when it is
     * null.
     */
    public LeapFlowDiscovery currentDiscovery = null;
    public final ProjectParamListener eventLogger;
    public final DiscoveryStateStore stateStore;
    /**
     * Ids of non-embedded discoveries ended through onEndFlow; setDiscoveries keeps dropping them
     * until clearDiscoveryData or clearEndedFlows removes them.
     */
    public final Set<Integer> endedFlowIds = new HashSet();

    public DiscoveryManager(ProjectParamListener eventLogger, DiscoveryStateStore stateStore) {
        this.eventLogger = eventLogger;
        this.stateStore = stateStore;
    }

    /**
     * Finds the entry whose id equals the current discovery's id, so the current discovery then
     * refers to the object from the newest list. It requires currentDiscovery to be non-null and
     * returns null when no id matches.
     */
    public final LeapFlowDiscovery findMatchingDiscovery(List<LeapFlowDiscovery> discoveries) {
        for (LeapFlowDiscovery discovery : discoveries) {
            if (discovery.id == currentDiscovery.id) {
                return discovery;
            }
        }
        return null;
    }

    /**
     * False for null; otherwise asks the cache whether the discovery's deployment id belongs to an
     * embedded project.
     */
    public static boolean isEmbedded(LeapFlowDiscovery discovery) {
        return discovery != null && LeapCoreCache.isProjectEmbedded(discovery.projectParam.deploymentId);
    }

    public final boolean isExcludedByLocale(LeapFlowDiscovery discovery) {
        return isLocaleMismatch(discovery);
    }

    /**
     * Returns a fresh copy, or an empty list when the stored list is null or empty, so callers can
     * iterate it while methods here remove entries from the stored list.
     */
    public final List<LeapFlowDiscovery> getDiscoveries() {
        return discoveries == null || discoveries.isEmpty() ? new ArrayList<>() : new ArrayList<>(discoveries);
    }

    /**
     * Only checks the per-app counter and never increments it; -1 means no limit. When the cache
     * reports the limit reached, it clears the current discovery and drops the entry, and it
     * returns true only in that case so that callers stop processing the discovery.
     */
    public final boolean removeIfPerAppLimitReached(LeapFlowDiscovery discovery) {
        if (discovery == null) {
            return false;
        }
        SessionLimits appLimits = discovery.flowTerminationFrequency;
        if (appLimits == null) {
            return false;
        }
        int perApp = appLimits.perApp;
        if (perApp == -1) {
            return false;
        }
        if (LeapCoreCache.isPerAppFrequencyReached(discovery.id, perApp)) {
            Logger.logContextManagerDebug("FlowTerminationFrequency perApp matching. Removing discovery " + discovery);
            resetState();
            removeDiscoveryById(discovery.id);
            return true;
        }
        return false;
    }

    /**
     * Removes at most the first entry with the id. Breaking right after the removal keeps the
     * for-each loop from advancing over the modified list, which would throw
     * ConcurrentModificationException.
     */
    public final void removeDiscoveryById(int id) {
        if (discoveries == null) return;
        for (LeapFlowDiscovery discovery : discoveries) {
            if (discovery.id == id) {
                discoveries.remove(discovery);
                break;
            }
        }
        LeapFlowDiscovery.logContexts("Updated Discoveries- ", discoveries);
    }

    /**
     * Clear discovery-specific data to allow it to be shown again from scratch.
     */
    public void clearDiscoveryData(int discoveryId) {
        // Resets the session, per-app and dismiss counters so the limits checked in setDiscoveries
        // start over; the muted, completed-once and dismissed-once marks are not touched here.
        LeapCoreCache.resetNSessionFrequency(discoveryId);
        LeapCoreCache.resetPerAppFrequency(discoveryId);
        LeapCoreCache.resetNDismissFrequency(discoveryId);
        endedFlowIds.remove(discoveryId);
    }

    /**
     * Allow all ended flows to be started again by removing them from the ended set.
     */
    public void clearEndedFlows() {
        endedFlowIds.clear();

        // Also reset any current active discovery state.
        resetState();
    }

    /**
     * Collect the sound URLs and assist HTML URLs of all auto-start discoveries.
     */
    public Set<String> getAutoStartUrls() {
        // Collected in a set, so a URL shared by several sounds or discoveries appears once.
        // Discoveries that are not auto-start, or that have no instruction, add nothing.
        Set<String> urls = new HashSet();
        for (LeapFlowDiscovery discovery : getDiscoveries()) {
            if (!discovery.autoStart) continue;
            Instruction instruction = discovery.instruction;
            if (instruction == null) continue;
            for (SoundInfo soundInfo : instruction.soundInfoMap.values())
                urls.add(soundInfo.fullUrl);
            AssistInfo assistInfo = instruction.assistInfo;
            // Only an assist with a non-empty HTML URL contributes, joined with its base URL.
            if (assistInfo != null && !assistInfo.isHtmlUrlEmpty())
                urls.add(AppUtils.getHtmlUrl(assistInfo.baseUrl, assistInfo.htmlUrl));
        }
        return urls;
    }

    /**
     * Return only discoveries that are currently enabled: project enabled and in a supported
     * locale (when not in preview mode).
     */
    public List<LeapFlowDiscovery> getEnabledDiscoveries() {
        List<LeapFlowDiscovery> enabledDiscoveries = new ArrayList<>();
        for (LeapFlowDiscovery discovery : getDiscoveries()) {
            if (isExcludedByLocale(discovery)) {
                Logger.logLeapContextDebug("Client locale code: " + LeapCoreCache.clientLocale
                        + " not in discovery locale codes. Ignoring Discovery: " + discovery);
                continue;
            }
            // The enabled check uses the discovery id with the "discovery_" prefix, whereas
            // setDiscoveries checks disablement by deployment id.
            if (!LeapCoreCache.isProjectEnabled(discovery.id, "discovery_")) {
                Logger.logLeapContextDebug("Project not enabled. Ignoring discovery: " + discovery);
                continue;
            }
            enabledDiscoveries.add(discovery);
        }
        return enabledDiscoveries;
    }

    /**
     * Never a mismatch in preview mode, for a null discovery, or when the client locale is null or
     * empty. Otherwise it is a mismatch when the discovery's locale codes lack the client locale;
     * for example, client "fr" against codes ["en"] gives true.
     */
    public boolean isLocaleMismatch(LeapFlowDiscovery discovery) {
        if (LeapCoreCache.isPreviewModeON) {
            return false;
        } else if (discovery != null &&
                StringUtils.isNotNullAndNotEmpty(LeapCoreCache.clientLocale) &&
                !discovery.localeCodes.contains(LeapCoreCache.clientLocale)) {
            return true;
        }
        return false;
    }

    /**
     * Set the currently active discovery.
     *
     * @param currentDiscovery The Discovery context currently active.
     */
    public void setCurrentDiscovery(LeapFlowDiscovery currentDiscovery) {
        Logger.logContextManagerDebug("Setting current discovery: " + currentDiscovery);
        this.currentDiscovery = currentDiscovery;
    }

    public LeapFlowDiscovery getCurrentDiscovery() {
        return currentDiscovery;
    }

    /**
     * -1 stands for no current discovery, so isCurrentDiscovery(-1) is true when nothing is
     * active.
     */
    public int getCurrentDiscoveryId() {
        return currentDiscovery == null ? -1 : currentDiscovery.id;
    }

    /**
     * Handle no discovery being detected by resetting the currently active discovery.
     */
    public void onNoDiscoveryDetected() {
        Logger.logContextManagerDebug("DiscoveryManager " + "handleNoDiscoveryDetected" + "()");

        // setDiscoveryFlag reads the current discovery, so the flag has to be cleared before the
        // reference is dropped; in the other order the flag would stay set.
        setDiscoveryFlag(false);
        currentDiscovery = null;
    }

    /**
     * Set the list of Discoveries and filter out those that may no longer be shown.
     *
     * @param discoveries List of discoveries to be checked.
     */
    public void setDiscoveries(List<LeapFlowDiscovery> discoveries) {
        // The list is kept as given and filtered in place below, so the caller's list loses the
        // same entries.
        this.discoveries = discoveries;
        LeapFlowDiscovery.logContexts("Discoveries to be checked- ", discoveries);

        // This runs before filtering, so the current discovery can still point at an entry that
        // the loop below removes; it becomes null when the new list is null or lacks the id.
        if (currentDiscovery != null) {
            currentDiscovery = discoveries == null ? null : findMatchingDiscovery(discoveries);
            if (currentDiscovery != null) {
                Logger.logContextManagerDebug("Discovery found in new segment: " + currentDiscovery);
            }
        }
        if (discoveries == null || discoveries.isEmpty()) {
            Logger.logContextManagerDebug("Discoveries to be checked after filtering - " + "[]");
            return;
        }
        // In preview mode every discovery stays, and no filter is applied.
        if (LeapCoreCache.isPreviewModeON) {
            LeapFlowDiscovery.logContexts("Discoveries to be checked- ", discoveries);
            return;
        }

        try {
            // Walks backward so that removing the entry at index i leaves the indices still to
            // visit unchanged; with three entries, dropping index 2 still leaves indices 1 and 0
            // valid.
            for (int i = discoveries.size() - 1; i >= 0; i--) {
                LeapFlowDiscovery discovery = discoveries.get(i);
                boolean isEmbedded = isEmbedded(discovery);

                // Embedded projects are kept whatever the checks below would say.
                if (!isEmbedded) {
                    if(endedFlowIds.contains(discovery.id)) {
                        Logger.logContextManagerDebug("Project end via End Flow Option. Removing project " + discovery);
                        discoveries.remove(discovery);
                        continue;
                    }

                    if (LeapCoreCache.isProjectDisabled(discovery.projectParam.deploymentId)) {
                        Logger.logContextManagerDebug("Project disabled. Removing project " + discovery);
                        discoveries.remove(discovery);
                        continue;
                    }

                    SessionLimits appLimits = discovery.flowTerminationFrequency;
                    // For each limit below, -1 turns that check off.
                    if (appLimits != null && appLimits.perApp != -1
                            && LeapCoreCache.isPerAppFrequencyReached(discovery.id, appLimits.perApp)) {
                        Logger.logContextManagerDebug("FlowTerminationFrequency perApp matching. Removing discovery " + discovery);
                        discoveries.remove(discovery);
                        continue;
                    }

                    SessionLimits sessionLimits = discovery.flowTerminationFrequency;
                    if (sessionLimits != null) {
                        if (sessionLimits.sessionCount != -1
                                && LeapCoreCache.isNSessionFrequencyReached(discovery.id, sessionLimits.sessionCount)) {
                            Logger.logContextManagerDebug("FlowTerminationFrequency nSession matching. Removing discovery " + discovery);
                            discoveries.remove(discovery);
                            ProjectParam projectParam = discovery.projectParam;
                            if (!LeapCoreCache.isProjectEmbedded(projectParam.deploymentId)) {
                                // The session-limit termination event is sent only while the store
                                // reports it pending, and it is marked right after, so repeated
                                // filtering does not resend it while the mark holds.
                                if (stateStore.isProjectTerminationEventPending(projectParam.deploymentId)) {
                                    eventLogger.onProjectTerminated(String.format("After %s sessions", sessionLimits.sessionCount), projectParam);
                                    stateStore.markProjectTerminationEvent(projectParam.deploymentId);
                                }
                            }
                            continue;
                        }
                        if (sessionLimits.dismissedByUserCount != -1
                                && LeapCoreCache.isNDismissFrequencyReached(discovery.id, sessionLimits.dismissedByUserCount)) {
                            Logger.logContextManagerDebug("FlowTerminationFrequency nDismissedByUser matching. Removing discovery " + discovery);
                            discoveries.remove(discovery);
                            continue;
                        }
                        // This applies only when the discovery asks to end after all flows, and
                        // the cache reports its flowProjectIds as completed.
                        if (sessionLimits.untilAllFlowsAreCompleted && LeapCoreCache.isFlowMenuCompleted(discovery.flowProjectIds)) {
                            Logger.logContextManagerDebug("FlowTerminationFrequency AllFlowsAreCompleted. Removing discovery " + discovery);
                            discoveries.remove(discovery);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the loop and is reported, leaving the list partly filtered.
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in DiscoveryManager:setDiscoverList");
        }
        LeapFlowDiscovery.logContexts("Discoveries to be checked after filtering- ", discoveries);
    }

    public void onFlowCompleted() {
        // The discovery is captured first because resetState below sets currentDiscovery to null,
        // and onEndFlow must run before it since it works on currentDiscovery.
        LeapFlowDiscovery discovery = getActiveDiscovery();
        if (discovery == null) return;

        onEndFlow();
        resetState();
        Logger.logContextManagerDebug("Setting flow completed for: " + discovery);
        LeapCoreCache.markFlowCompletedOnce(discovery.id);

        SessionLimits appLimits = discovery.flowTerminationFrequency;
        if (appLimits == null) return;

        int perApp = appLimits.perApp;
        // Only non-embedded discoveries with a per-app limit are counted; once the cache reports
        // the limit reached, termination is reported with the limit in the reason and the entry is
        // removed.
        if (perApp != -1) {
            if (isEmbedded(discovery)) return;

            LeapCoreCache.incrementPerAppFrequency(discovery.id);
            if (LeapCoreCache.isPerAppFrequencyReached(discovery.id, perApp)) {
                Logger.logContextManagerDebug("FlowTerminationFrequency perApp matching. Removing discovery " + discovery);
                eventLogger.onProjectTerminated(String.format("After %s flow completion", perApp), discovery.projectParam);
                removeDiscoveryById(discovery.id);
            }
        }
    }

    public void onFlowShown() {
        markFlowShown();
    }

    /**
     * Counts a showing toward the session limit at most once while the id is muted: the first
     * showing increments the counter and mutes the id, and later showings return early while it
     * stays muted.
     */
    public void markFlowShown() {
        LeapFlowDiscovery discovery = getActiveDiscovery();
        if (discovery == null) {
            return;
        }
        // A per-app limit already reached removes the discovery before any session counting.
        if (removeIfPerAppLimitReached(discovery)) {
            return;
        }
        if (discovery.flowTerminationFrequency == null || discovery.flowTerminationFrequency.sessionCount == -1) {
            return;
        }
        int id = discovery.id;
        if (LeapCoreCache.isDiscoveryMuted(id)) {
            return;
        }
        if (!isEmbedded(discovery)) {
            LeapCoreCache.incrementNSessionFrequency(id);
            LeapCoreCache.mutedDiscoveries.put(id, true);
        }
    }

    public void onDiscoveryDismissed() {
        LeapFlowDiscovery discovery = getActiveDiscovery();
        if (discovery == null) return;

        // onEndFlow runs before the embedded check, so an embedded project is still disabled by it
        // on dismissal.
        onEndFlow();
        if (isEmbedded(discovery)) return;

        // Marked for every non-embedded dismissal, whether or not any limit is configured.
        LeapCoreCache.markDiscoveryDismissedOnce(discovery.id);

        if (removeIfPerAppLimitReached(discovery)) {
            return;
        }

        if (discovery.flowTerminationFrequency == null
                || discovery.flowTerminationFrequency.dismissedByUserCount == -1) {
            return;
        }

        // Once a dismiss limit is configured, every dismiss counts and removes the discovery from
        // the current list; termination is reported when the count reaches the limit.
        LeapCoreCache.incrementNDismissFrequency(discovery.id);
        removeDiscoveryById(discovery.id);
        if (!LeapCoreCache.isNDismissFrequencyReached(discovery.id, discovery.flowTerminationFrequency.dismissedByUserCount)) return;
        eventLogger.onProjectTerminated("At discovery dismiss by user", discovery.projectParam);
    }

    /**
     * Reset all active state.
     */
    public void resetState() {
        reset(false);
    }

    /**
     * Clear the discovery's active flag and, unless {@code isEmbedded}, the current discovery.
     */
    public void reset(boolean isEmbedded) {
        Logger.logCoreDebug("DiscoveryManager " + "reset" + "()");

        // setDiscoveryFlag needs the current discovery, so it runs before the reference is
        // cleared.
        setDiscoveryFlag(false);

        if (isEmbedded) {
            return;
        }

        currentDiscovery = null;
    }

    public LeapFlowDiscovery getActiveDiscovery() {
        return currentDiscovery;
    }

    /**
     * Whether the given id is the id of the current discovery.
     */
    public boolean isCurrentDiscovery(int id) {
        return getCurrentDiscoveryId() == id;
    }

    /**
     * Permanently disable the discovery with the specified ID.
     *
     * @param discoveryId ID of the context to be disabled.
     */
    public void disablePermanently(int discoveryId) {
        Logger.logContextManagerDebug("Discovery permanently disabled: " + discoveryId);
        removeDiscoveryById(discoveryId);
        resetState();
    }

    /**
     * @return ProjectParam of the current discovery, or null if there is none.
     */
    public ProjectParam getCurrentProjectParam() {
        // Read through its ProjectLeapContext supertype, since only projectParam is needed.
        ProjectLeapContext leapContext = getActiveDiscovery();
        if (leapContext == null) {
            return null;
        }

        return leapContext.projectParam;
    }

    /**
     * Does nothing without a current discovery. Otherwise it first resets the project active flags
     * in the cache, then sets the flag for this discovery's id under the "discovery_" prefix.
     */
    public void setDiscoveryFlag(boolean isOn) {
        LeapContext context = getActiveDiscovery();
        if (context == null) {
            return;
        }
        LeapCoreCache.resetProjectActiveFlags();
        LeapCoreCache.setProjectActive(context.id, "discovery_", isOn);
    }

    public boolean isCurrentFlowMenu() {
        LeapFlowDiscovery discovery = getActiveDiscovery();
        return discovery != null && discovery.isFlowMenu();
    }

    public boolean hasWebIdentifiers() {
        // Only enabled discoveries count, so one excluded by locale or by a disabled project is
        // ignored.
        List<LeapFlowDiscovery> discoveries = getEnabledDiscoveries();
        if (discoveries != null && !discoveries.isEmpty()) {
            for (LeapFlowDiscovery discovery : discoveries) {
                if (discovery.hasWebIdentifiers) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isCurrentSubFlowWithoutDiscovery() {
        return currentDiscovery != null && currentDiscovery.isStartSubFlowWithoutDiscovery();
    }

    /**
     * Embedded projects are disabled in the cache rather than removed. Other discoveries are
     * removed and remembered in endedFlowIds only when they show neither an icon nor a flow menu.
     * The current discovery is left set in every case.
     */
    public void onEndFlow() {
        if (currentDiscovery == null) return;

        if (isEmbedded(currentDiscovery)) {
            LeapCoreCache.disableProject(currentDiscovery.projectParam);
            Logger.logContextManagerDebug("onEndFlow() for embedProject: "
                    + "Discovery ended via End Flow Option. Disabling project: "
                    + currentDiscovery.projectParam.deploymentId);
            return;
        }
        boolean isNonIconOrFlowMenuDiscovery = !(currentDiscovery.enableIcon || currentDiscovery.isFlowMenu());
        if (isNonIconOrFlowMenuDiscovery) {
            int id = currentDiscovery.id;
            endedFlowIds.add(id);
            removeDiscoveryById(id);
            Logger.logContextManagerDebug("onEndFlow(): Discovery ended via End Flow Option. Removing from current list: " + currentDiscovery);
        }
    }

    /**
     * Empties the stored list in place, which also empties the list passed to setDiscoveries;
     * endedFlowIds and the current discovery are kept.
     */
    public void clearDiscoveries() {
        if (discoveries == null) return;
        discoveries.clear();
    }
}
