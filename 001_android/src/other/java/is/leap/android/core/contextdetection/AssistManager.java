/*
 * Tracks which assists may still be shown and which one is current, pruning the list against
 * per-assist termination limits kept in LeapSharedPref. addToAssistList installs a new list. It
 * drops assists already visited in this instance (except in preview mode) and removes those whose
 * session or user-dismiss count has reached its limit. onAssistDetected marks an assist visited,
 * counts its session once and makes it current; onInstructionComplete, onAssistActionComplete and
 * handleNoAssistDetected later remove entries. The current assist's project activity is written to
 * LeapCoreCache under the "assist_" prefix, and terminations go to the ProjectTerminationListener.
 */
package is.leap.android.core.contextdetection;

import android.util.SparseBooleanArray;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCoreLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.ProjectParam;

import java.util.ArrayList;
import java.util.List;

public class AssistManager implements ProjectListener {

    private static final String TAG = AssistManager.class.getSimpleName();
    public static final String AT_ASSIST_DISMISS_BY_USER = "At Assist dismiss by user";
    public static final String AFTER_N_SESSIONS = "After %s sessions";

    private Assist assist;
    private final ProjectTerminationListener terminationListener;
    private List<Assist> assists;
    /**
     * Ids of assists passed to onAssistDetected in this instance. It limits the session count to
     * one increment per assist and hides visited assists from later lists until resetProject
     * deletes the entry.
     */
    private final SparseBooleanArray assistVisitedMap = new SparseBooleanArray();

    public AssistManager(ProjectTerminationListener terminationListener) {
        this.terminationListener = terminationListener;
    }

    public void addToAssistList(List<Assist> assists) {
        // In preview mode the caller's list itself is stored, so later removals change the
        // caller's list. Otherwise a filtered copy is stored, which is null when the input is null
        // or empty.
        assists = LeapCoreCache.isPreviewModeON ? assists : filterVisitedAssist(assists);
        this.assists = assists;

        // Re-points the current assist at the object with the same id in the new list, or null if
        // absent. Outside preview mode an assist already passed to onAssistDetected was filtered
        // out above, so unless resetProject cleared its flag this yields null.
        if (this.assist != null)
            assist = getCurrentAssistInNewSegment(assists);

        if (assists == null || assists.isEmpty())
            return;

        // Walks backwards so removing the entry at index leaves the indices still to visit
        // unchanged. A limit of -1, or no terminationFrequency, means that check is skipped.
        for (int index = assists.size() - 1; index >= 0; index--) {
            Assist assist = assists.get(index);
            int assistID = assist.id;
            int actualNSessionFreq = assist.terminationFrequency != null ? assist.terminationFrequency.nSession : -1;
            if (actualNSessionFreq != -1) {
                int currentNSessionFreq = LeapSharedPref.getInstance().getNSessionAssistFreq(assistID);
                // Example: nSession is 3 and the stored count is 3, so the assist is removed. The
                // session termination event is reported only while the shared-pref flag for its
                // project says it has not been sent, and then the flag is set.
                if (currentNSessionFreq >= actualNSessionFreq) {
                    LeapCoreLogger.debugCore(TAG + " : setAssistList(): nSession limit reach : removing assist(id) : " + assistID);

                    ProjectParam projectParam = getProjectParam(assist.id);
                    String projectId = projectParam != null ? projectParam.projectId : null;
                    if (projectParam != null && LeapSharedPref.getInstance().isProjectTerminationWithSessionEventNotSent(projectId)) {
                        String terminationType = String.format(AFTER_N_SESSIONS, actualNSessionFreq);
                        terminationListener.onProjectTerminated(terminationType, projectParam);
                        LeapSharedPref.getInstance().setProjectTerminationWithSessionEvent(projectId);
                    }
                    removeAssist(assist);
                    // Skips the dismiss check because the assist has already been removed.
                    continue;
                }
            }

            int actualNDismissFreq = assist.terminationFrequency != null ? assist.terminationFrequency.nDismissedByUser : -1;
            if (actualNDismissFreq == -1) continue;
            int currentNDismissFreq = LeapSharedPref.getInstance().getNDismissByUserAssistFreq(assistID);
            // Example: nDismissedByUser is 2 and the stored count is 2, so the assist is removed.
            // No termination is reported here, since checkAndIncrementNDismissFreq reports it when
            // the count is reached.
            if (currentNDismissFreq >= actualNDismissFreq) {
                LeapCoreLogger.debugCore(TAG + " : setAssistList(): nDismissedByUser limit reach : removing assist(id) : " + assistID);
                removeAssist(assist);
            }
        }
    }

    private List<Assist> filterVisitedAssist(List<Assist> assists) {
        if (assists == null || assists.isEmpty()) return null;

        List<Assist> filteredAssistList = new ArrayList<>();
        for (Assist assist : assists) {
            if (assistVisitedMap.get(assist.id)) continue;
            filteredAssistList.add(assist);
        }
        return filteredAssistList;
    }

    private Assist getCurrentAssistInNewSegment(List<Assist> assists) {
        if (assists == null) return null;
        for (Assist assist : assists) {
            // Caller must ensure this.assist is non-null. Matching is by id, so the returned
            // object may differ from the current one.
            if (this.assist.id != assist.id) continue;
            return assist;
        }
        return null;
    }

    public Assist getCurrentAssist() {
        return assist;
    }

    public String getCurrentAssistName() {
        if (assist == null) return null;

        return assist.name;
    }

    public void onAssistDetected(Assist assist) {
        if (assist == null) return;
        // Counting happens before the assist becomes current. Detecting the same assist again does
        // not count again, because it is already marked visited.
        checkFrequency(assist);
        this.assist = assist;
    }

    private void checkFrequency(Assist assist) {
        int actualNSessionFreq = assist.terminationFrequency != null ? assist.terminationFrequency.nSession : -1;
        // The count rises only on the first visit in this instance; addToAssistList later compares
        // the stored value with nSession.
        if (actualNSessionFreq != -1 && !assistVisitedMap.get(assist.id)) {
            int currentNSessionFreq = LeapSharedPref.getInstance().getNSessionAssistFreq(assist.id);
            LeapSharedPref.getInstance().setNSessionAssistFreq(assist.id, currentNSessionFreq + 1);
        }
        assistVisitedMap.put(assist.id, true);
    }

    private void removeAssist(Assist assist) {
        if (assist == null) return;
        if (assists == null || assists.isEmpty()) return;

        // Stops at the first id match, then asks the list to remove the given assist object.
        // Breaking right after the removal keeps the for-each from continuing over a changed list.
        for (Assist listedAssist : assists) {
            if (assist.id != listedAssist.id) continue;
            assists.remove(assist);
            break;
        }
    }

    public void reset() {
        LeapCoreLogger.debugCore(TAG + " reset()");
        // Must run before assist is cleared, since setActiveProject reads the current assist and
        // returns early when it is null.
        setActiveProject(false);
        assist = null;
    }

    public List<Assist> getAssists() {
        // Always returns a new, non-null list holding only assists whose project param exists and
        // is enabled; removals on it do not touch the stored list.
        List<Assist> newAssistList = new ArrayList<>();

        if (assists == null)
            return newAssistList;

        for (Assist assist : assists) {
            ProjectParam projectParam = getProjectParam(assist.id);
            if (projectParam == null || !projectParam.isEnabled()) continue;
            newAssistList.add(assist);
        }

        return newAssistList;
    }

    public void onInstructionComplete() {
        Assist currentAssist = assist;
        // Only auto-sequence or auto-dismissible assists are dropped, and the current assist field
        // keeps its value.
        if (shouldRemoveAssist(currentAssist)) {
            LeapCoreLogger.debugCore(TAG + " onAssistComplete() : removeAssist() : " + currentAssist.id);
            removeAssist(currentAssist);
        }
    }

    private boolean shouldRemoveAssist(Assist assist) {
        return assist != null && (assist.isAutoSequence() || assist.isAutoDismissible());
    }

    /**
     * The limit is compared with the count after the increment. With a limit of 2,
     * termination is reported when the stored count becomes 2.
     */
    private void checkAndIncrementNDismissFreq(Assist assist) {
        if (assist.terminationFrequency == null) return;

        int nDismissedByUser = assist.terminationFrequency.nDismissedByUser;
        if (nDismissedByUser == -1) return;

        int assistID = assist.id;
        int currentNDismissByUserFreq = LeapSharedPref.getInstance().getNDismissByUserAssistFreq(assistID);
        LeapSharedPref.getInstance().setNDismissByUserAssistFreq(assistID, currentNDismissByUserFreq + 1);
        // No stored flag limits this to one report, so any later dismissal with the count still at
        // or above the limit reports again. The project param passed may be null.
        if (currentNDismissByUserFreq + 1 >= nDismissedByUser) {
            terminationListener.onProjectTerminated(AT_ASSIST_DISMISS_BY_USER, getProjectParam(assistID));

        }
        LeapCoreLogger.debugCore(TAG + " incrementNDismissByUserFreq() : for assist(id) : " + assistID);
    }

    public void onAssistActionComplete() {
        Assist assist = this.assist;
        if (assist == null) return;

        // Counts the dismissal before removing the assist; the current assist field is left set.
        checkAndIncrementNDismissFreq(assist);
        removeAssist(assist);
    }

    public boolean isNotNewAssist(int assistID) {
        Assist prevAssist = getCurrentAssist();
        // False when there is no current assist.
        return prevAssist != null && prevAssist.id == assistID;
    }

    private ProjectParam getProjectParam(int assistID) {
        // Assist ids share LeapCoreCache lookups with other contexts and are told apart by the
        // "assist_" prefix.
        return LeapCoreCache.getProjectParamFromContextId(assistID, "assist_");
    }

    public String getProjectDeploymentId(int assistID) {
        ProjectParam projectParam = getProjectParam(assistID);
        if (projectParam == null) return null;
        return projectParam.deploymentId;
    }

    @Override
    public ProjectParam getProjectParam() {
        Assist currentAssist = getCurrentAssist();
        if (currentAssist == null)
            return null;

        return getProjectParam(currentAssist.id);
    }

    @Override
    public void setActiveProject(boolean isProjectActive) {
        Assist assist = getCurrentAssist();
        if (assist == null)
            return;

        // resetProjects is called before this assist's project is updated.
        LeapCoreCache.resetProjects();

        LeapCoreCache.updateProjectParamFromContextId(assist.id, "assist_", isProjectActive);
    }

    public void handleNoAssistDetected() {
        int assistVisitedCount = assistVisitedMap.size();
        // The visited count bounds how many entries can be removed, so the loop returns as soon as
        // that many normal visited assists are gone. Example: with two visited ids and a list of
        // five, it returns after the second removal without checking the rest.
        if (assistVisitedCount == 0) return;
        if (assists == null) return;

        for (int i = assists.size() - 1; i >= 0; i--) {
            Assist assist = assists.get(i);
            if (assist.isNormal() && assistVisitedMap.get(assist.id)) {
                assists.remove(assist);
                assistVisitedCount--;
            }

            if (assistVisitedCount == 0) {
                return;
            }
        }
    }

    public void resetProject(int assistID) {
        // Clears the stored termination frequencies and the visited state of this assist.
        LeapSharedPref.getInstance().setNDismissByUserAssistFreq(assistID, -1);
        LeapSharedPref.getInstance().setNSessionAssistFreq(assistID, -1);
        // Deleting the flag lets checkFrequency count the assist again and lets
        // filterVisitedAssist keep it in later lists.
        assistVisitedMap.delete(assistID);

    }

    public boolean hasWebAssist() {
        // Only enabled assists returned by getAssists are checked.
        List<Assist> assists = getAssists();

        if (assists == null || assists.isEmpty())
            return false;

        for (Assist assist : assists) {
            if (assist.hasWebIdentifiers)
                return true;
        }

        return false;
    }
}
