/*
 * Holds the discoveries that may still be shown and the one last detected, and prunes them against
 * termination limits counted in LeapCoreCache. setDiscoverList installs a list and removes entries
 * whose experience is disabled or whose per-app, session, dismiss or all-flows-completed limit is
 * met. handleOnDiscoveryVisible, handleOnDiscoveryOptOut and handleOnFlowCompleted update those
 * counters for the current discovery. They remove it when a limit is reached and report
 * terminations to the ProjectTerminationListener. The current discovery's project activity is
 * written to LeapCoreCache under the "discovery_" prefix.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCoreLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.FlowTerminationFrequency;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.SoundInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiscoveryManager implements ProjectListener {

    /**
     * May be null after setDiscoverList(null); every reader checks for that.
     */
    private List<LeapFlowDiscovery> discoverList = new ArrayList<>();
    private LeapFlowDiscovery currentDiscovery = null;
    public static final String AFTER_NTH_FLOW_COMPLETION = "After %s flow completion";
    public static final String AFTER_N_SESSIONS = "After %s sessions";
    public static final String AT_DISCOVERY_DISMISS_BY_USER = "At discovery dismiss by user";
    private final ProjectTerminationListener terminationListener;

    public DiscoveryManager(ProjectTerminationListener terminationListener) {
        this.terminationListener = terminationListener;
    }

    void setDiscoverList(List<LeapFlowDiscovery> discoverList) {
        // The caller's list is stored as is, so the removals below change the caller's list too.
        this.discoverList = discoverList;

        // Re-points the current discovery at the entry with the same id in the new list, or sets
        // it to null when that entry is absent or the list is null. This happens before pruning,
        // so the entry may then be removed below while still current.
        if (this.currentDiscovery != null)
            currentDiscovery = getCurrentDiscoveryInNewSegment(discoverList);

        if (discoverList == null) return;

        // Walks backwards so removals do not shift entries not yet checked. Each discovery is
        // removed by the first rule that matches: disabled experience, per-app limit, session
        // limit, dismiss limit, then all flows completed; -1 means a limit is unset.
        for (int index = discoverList.size() - 1; index >= 0; index--) {
            LeapFlowDiscovery leapFlowDiscovery = discoverList.get(index);
            ProjectParam discoveryProjectParam = getProjectParam(leapFlowDiscovery.id);
            if (discoveryProjectParam != null && LeapCoreCache.isExpDisabledForProject(discoveryProjectParam.deploymentId)) {
                discoverList.remove(leapFlowDiscovery);
                continue;
            }

            FlowTerminationFrequency discoveryTerminationFrequency = leapFlowDiscovery.flowTerminationFrequency;
            if (discoveryTerminationFrequency != null &&
                    discoveryTerminationFrequency.perApp != -1 &&
                    LeapCoreCache.isDiscoveryFrequencyMatching(leapFlowDiscovery.id, discoveryTerminationFrequency.perApp)) {
                discoverList.remove(leapFlowDiscovery);
            } else {
                if (discoveryTerminationFrequency != null) {
                    if (discoveryTerminationFrequency.nSession != -1 &&
                            LeapCoreCache.isNSessionFrequencyMatching(leapFlowDiscovery.id, discoveryTerminationFrequency.nSession)) {
                        // Session-limit removals also report termination, once per project as
                        // tracked by a shared-pref flag. Example: nSession 3 gives the type "After
                        // 3 sessions".
                        discoverList.remove(leapFlowDiscovery);

                        ProjectParam projectParam = getProjectParam(leapFlowDiscovery.id);
                        String projectId = projectParam != null ? projectParam.projectId : null;
                        if (projectParam != null && LeapSharedPref.getInstance().isProjectTerminationWithSessionEventNotSent(projectId)) {
                            String terminationType = String.format(AFTER_N_SESSIONS, discoveryTerminationFrequency.nSession);
                            terminationListener.onProjectTerminated(terminationType, projectParam);
                            LeapSharedPref.getInstance().setProjectTerminationWithSessionEvent(projectId);
                        }

                    } else if (discoveryTerminationFrequency.nDismissedByUser != -1 &&
                            LeapCoreCache.isNDismissByUserFrequencyMatching(leapFlowDiscovery.id, discoveryTerminationFrequency.nDismissedByUser)) {
                        discoverList.remove(leapFlowDiscovery);
                    } else if (discoveryTerminationFrequency.untilAllFlowsAreCompleted &&
                            LeapCoreCache.isFlowMenuCompleted(leapFlowDiscovery.flowProjectIds)) {
                        discoverList.remove(leapFlowDiscovery);
                    }
                }
            }
        }

    }

    public Set<String> getAutoDiscoveryContentUrls() {
        // Returns null only when the list is null; otherwise it returns a set, so a URL shared by
        // several discoveries appears once.
        if (discoverList == null) return null;
        Set<String> contentUrls = new HashSet<>();

        for (LeapFlowDiscovery discovery : discoverList) {
            // Only auto-start discoveries are gathered. All sound URLs are added before the HTML
            // check, so a discovery whose assist info skips the download still contributes its
            // sound URLs.
            if (!discovery.autoStart) continue;

            Instruction instruction = discovery.instruction;
            if (instruction == null) continue;

            Collection<SoundInfo> soundInfoList = instruction.soundInfoMap.values();
            for (SoundInfo soundInfo : soundInfoList) {
                contentUrls.add(soundInfo.fullUrl);
            }

            AssistInfo assistInfo = instruction.assistInfo;
            if (assistInfo == null || assistInfo.shouldNotDownloadContent()) continue;

            contentUrls.add(AssistInfo.getHtmlUrl(assistInfo.htmlUrl));
        }

        return contentUrls;
    }

    private LeapFlowDiscovery getCurrentDiscoveryInNewSegment(List<LeapFlowDiscovery> discoverList) {
        if (discoverList == null) return null;
        for (LeapFlowDiscovery discovery : discoverList) {
            // Caller must ensure currentDiscovery is non-null.
            if (discovery.id != this.currentDiscovery.id) continue;
            return discovery;
        }
        return null;
    }

    public List<LeapFlowDiscovery> getDiscoverList() {
        // Always a new, non-null list of the discoveries whose project param exists and is
        // enabled.
        List<LeapFlowDiscovery> newDiscoverList = new ArrayList<>();

        if (discoverList == null)
            return newDiscoverList;

        for (LeapFlowDiscovery discovery : discoverList) {
            ProjectParam projectParam = getProjectParam(discovery.id);
            if (projectParam == null || !projectParam.isEnabled()) continue;
            newDiscoverList.add(discovery);
        }

        return newDiscoverList;
    }

    public void setCurrentDiscovery(LeapFlowDiscovery jinyFlowDiscovery) {
        LeapCoreLogger.debugCore("DiscoveryManager setCurrentDiscovery()");
        this.currentDiscovery = jinyFlowDiscovery;
    }

    public int getCurrentDiscoveryID() {
        return currentDiscovery == null ? -1 : currentDiscovery.id;
    }

    public void handleNoDiscoveryDetected() {
        LeapCoreLogger.debugCore("DiscoveryManager handleNoDiscoveryDetected()");
        // Must run before currentDiscovery is cleared, since setActiveProject reads it.
        setActiveProject(false);
        currentDiscovery = null;
    }

    public void handleOnFlowCompleted() {
        LeapFlowDiscovery discovery = getLastDetectedDiscovery();
        if (discovery == null) return;

        // reset clears currentDiscovery, but the local copy keeps the discovery for the steps
        // below.
        reset();

        LeapCoreCache.setFlowCompletion(discovery.id);
        int discoveryFreqPerApp;
        if (discovery.flowTerminationFrequency == null ||
                ((discoveryFreqPerApp = discovery.flowTerminationFrequency.perApp) == -1)) {
            return;
        }

        // Counts the completion first, then checks. Example: with perApp 2, once the cache reports
        // the count matching 2, "After 2 flow completion" is reported and the discovery is
        // removed.
        LeapCoreCache.incrementPerAppFrequencyForDiscovery(discovery.id);
        if (LeapCoreCache.isDiscoveryFrequencyMatching(discovery.id, discoveryFreqPerApp)) {
            terminationListener.onProjectTerminated(String.format(AFTER_NTH_FLOW_COMPLETION, discoveryFreqPerApp), getProjectParam(discovery.id));
            removeDiscovery(discovery.id);
        }
    }

    public void handleOnAutoStarted() {
        // Auto-start is handled the same way as the discovery becoming visible.
        handleOnDiscoveryVisible();
    }

    public void handleOnDiscoveryVisible() {
        LeapFlowDiscovery discovery = getLastDetectedDiscovery();
        if (discovery == null) return;
        // A discovery whose per-app limit is already met is reset and removed by
        // checkForFreqPerApp, and nothing more is counted.
        if (checkForFreqPerApp(discovery)) return;

        int nSessionFreq;
        FlowTerminationFrequency flowTerminationFrequency = discovery.flowTerminationFrequency;
        if (flowTerminationFrequency == null ||
                ((nSessionFreq = flowTerminationFrequency.nSession) == -1))
            return;

        int discoveryID = discovery.id;
        // The session count goes up at most once per discovery while its discoveryNSessionVisited
        // flag is set, however many times it becomes visible.
        if (LeapCoreCache.isNSessionVisitedForDiscovery(discoveryID)) {
            return;
        }

        LeapCoreCache.incrementNSessionFrequency(discoveryID);
        LeapCoreCache.discoveryNSessionVisited.put(discoveryID, true);
    }

    /**
     * The dismissal is recorded even without a limit. When nDismissedByUser is set, every
     * dismissal increments the counter, and once the limit is reached the discovery is removed
     * and termination is reported.
     */
    public void handleOnDiscoveryOptOut() {
        LeapFlowDiscovery discovery = getLastDetectedDiscovery();
        if (discovery == null) return;

        // Recorded before the per-app check, so the dismissal is stored even when the discovery is
        // removed there.
        LeapCoreCache.setDiscoveryDismissByUser(discovery.id);

        if (checkForFreqPerApp(discovery)) return;

        int nDismissedByUser;
        FlowTerminationFrequency flowTerminationFrequency = discovery.flowTerminationFrequency;
        if (flowTerminationFrequency == null ||
                (nDismissedByUser = flowTerminationFrequency.nDismissedByUser) == -1) {
            return;
        }

        LeapCoreCache.incrementNDismissByUserFrequency(discovery.id);
        if (!LeapCoreCache.isNDismissByUserFrequencyMatching(discovery.id, nDismissedByUser)) return;
        // Removal runs before the report; getProjectParam does not read discoverList, so the
        // removed discovery's project is still found.
        removeDiscovery(discovery.id);
        terminationListener.onProjectTerminated(AT_DISCOVERY_DISMISS_BY_USER, getProjectParam(discovery.id));
    }

    private boolean checkForFreqPerApp(LeapFlowDiscovery discovery) {
        if (discovery == null) return false;

        int discoveryFreqPerApp;
        FlowTerminationFrequency flowTerminationFrequency = discovery.flowTerminationFrequency;
        if (flowTerminationFrequency == null ||
                (discoveryFreqPerApp = flowTerminationFrequency.perApp) == -1) {
            return false;
        }

        // A true result tells callers to stop. reset here clears the current discovery before the
        // removal.
        if (LeapCoreCache.isDiscoveryFrequencyMatching(discovery.id, discoveryFreqPerApp)) {
            reset();
            removeDiscovery(discovery.id);
            return true;
        }

        return false;
    }

    private void removeDiscovery(int discoveryID) {
        if (discoverList == null) return;

        // Breaking straight after remove keeps the for-each from advancing over the changed list,
        // which standard lists can reject with ConcurrentModificationException.
        for (LeapFlowDiscovery discovery : discoverList) {
            if (discovery.id != discoveryID) continue;

            discoverList.remove(discovery);
            break;
        }
    }

    public void reset() {
        reset(false);
    }

    public void reset(boolean isInEndExperience) {
        LeapCoreLogger.debugCore("DiscoveryManager reset()");

        // Always clears the project's active state, even when the current discovery is kept below.
        setActiveProject(false);

        // Example: reset(true) while an auto-start discovery is current keeps it as current;
        // reset(), or a current discovery that is not auto-start, clears it.
        if (isInEndExperience &&
                currentDiscovery != null &&
                currentDiscovery.autoStart) return;

        currentDiscovery = null;
    }

    public LeapFlowDiscovery getLastDetectedDiscovery() {
        return currentDiscovery;
    }

    public boolean isNotNewDiscovery(int discoveryID) {
        int prevDiscoveryID = getCurrentDiscoveryID();
        // With no current discovery the id is -1, so passing -1 returns true.
        return prevDiscoveryID == discoveryID;
    }

    public void disable(int discoveryID) {
        // Removes the discovery with this id from the list, then clears the current discovery
        // whatever its id.
        removeDiscovery(discoveryID);
        reset();
    }

    private ProjectParam getProjectParam(int discoveryID) {
        return LeapCoreCache.getProjectParamFromContextId(discoveryID, "discovery_");
    }

    public String getProjectDeploymentId(int discoveryID) {
        ProjectParam projectParam = getProjectParam(discoveryID);
        if (projectParam == null) return null;
        return projectParam.deploymentId;
    }

    @Override
    public ProjectParam getProjectParam() {
        LeapFlowDiscovery discovery = getLastDetectedDiscovery();
        if (discovery == null)
            return null;

        return getProjectParam(discovery.id);
    }

    @Override
    public void setActiveProject(boolean isProjectActive) {
        LeapFlowDiscovery discovery = getLastDetectedDiscovery();
        if (discovery == null)
            return;

        // resetProjects is called before this discovery's project is updated.
        LeapCoreCache.resetProjects();

        LeapCoreCache.updateProjectParamFromContextId(discovery.id, "discovery_", isProjectActive);
    }

    public void resetProject(int discoveryID) {
        // Clears only the stored session, per-app and dismiss counters. The list and the current
        // discovery are untouched, so a discovery already removed comes back only with the next
        // setDiscoverList.
        LeapCoreCache.resetNSessionFrequency(discoveryID);
        LeapCoreCache.resetCurrentPerAppFrequency(discoveryID);
        LeapCoreCache.resetNDismissByUserFrequency(discoveryID);
    }

    public boolean isCurrentDiscoveryFlowMenu() {
        LeapFlowDiscovery discovery = getLastDetectedDiscovery();
        return discovery != null && discovery.isFlowMenu();
    }

    public boolean hasWebDiscovery() {
        // Only enabled discoveries returned by getDiscoverList are checked.
        List<LeapFlowDiscovery> discoverList = getDiscoverList();

        if (discoverList == null || discoverList.isEmpty())
            return false;

        for (LeapFlowDiscovery leapDiscovery : discoverList) {
            if (leapDiscovery.hasWebIdentifiers)
                return true;
        }

        return false;
    }

    public boolean isCurrentDiscoveryFlowMenuWithAutoSubFlowStart() {
        // False when no discovery is current.
        return currentDiscovery != null && currentDiscovery.isStartSubFlowWithoutDiscovery();
    }

}
