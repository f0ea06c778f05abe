/*
 * Keeps the list of assists to check, tracks the one currently detected, and enforces each
 * assist's termination limits on session count and user dismissals. setAssists filters an incoming
 * list and re-points currentAssist to the entry with the same id. onAssistDetected counts at most
 * one session per assist id until sessionCountedIds is cleared. onInstructionComplete and
 * onAssistActionComplete record the id in completedIds and drop the assist from the list. Embedded
 * projects are disabled in LeapCoreCache instead of being removed, and their stored counters are
 * not changed. onLogout clears both in-memory id sets and the current assist.
 */
package is.leap.android.core;

import android.util.SparseBooleanArray;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AssistManager {

    /**
     * Set by onAssistDetected and cleared by reset; setAssists replaces it with the entry of the
     * same id in the new list, or null if that id is gone.
     */
    public ContextTracker currentAssist;
    public final ProjectParamListener assistListener;
    public List<ContextTracker> assists;
    /**
     * Ids whose session was already counted; countSession returns early for them, so repeated
     * detections of one assist add a single session.
     */
    public final SparseBooleanArray sessionCountedIds = new SparseBooleanArray();
    /**
     * Ids whose instruction or action finished; filterDismissed drops them from new lists, and
     * removeCompletedAssists removes the normal ones.
     */
    public final SparseBooleanArray completedIds = new SparseBooleanArray();
    public final DiscoveryStateStore frequencyStore;

    public AssistManager(ProjectParamListener assistListener, DiscoveryStateStore frequencyStore){
        this.assistListener = assistListener;
        this.frequencyStore = frequencyStore;
    }

    public void setAssists(List<ContextTracker> newAssists) {

        if(!LeapCoreCache.isPreviewModeON) {
            // filterDismissed returns null for a null or empty list, so assists can be null from
            // here on; the checks below allow for that.
            newAssists = filterDismissed(newAssists);
        }
        assists = newAssists;
        ContextTracker.logList("Assists to be checked- ", assists);
        // Update reference
        if(currentAssist != null){
            // Matching is by id, so a fresh object for the same assist replaces the old reference.
            currentAssist = findMatchingAssist(assists);
            if(currentAssist != null){
                Logger.logContextManagerDebug("Assist found in new segment: " + currentAssist);
            }
        }

        //  if Assist path have session restTFrequency left
        if(assists!= null && !assists.isEmpty()) {
            Iterator<ContextTracker> iterator = assists.iterator();
            while (iterator.hasNext()) {
                ContextTracker assist = iterator.next();
                // Embedded assists skip both limit checks, so this loop never removes them.
                if(isEmbedded(assist)){
                    // Don't reduced maxSessionFrequency/nDismissalLimit frequency for embed project
                    continue;
                }

                int assistId = assist.id;
                // -1 means no session limit, and a missing terminationFrequency is treated the
                // same way.
                int nSessionLimit = assist.terminationFrequency == null ? -1 : assist.terminationFrequency.sessionCount;
                // Completed assists are exempt from this check. Example: sessionCount 3 with a
                // stored count of 3 removes the assist, while a stored count of 2 keeps it.
                if(!completedIds.get(assistId) && nSessionLimit != -1 && frequencyStore.getSessionAssistFrequency(assistId) >= nSessionLimit){
                    Logger.logContextManagerDebug("AssistTerminationFrequency: nSession limit reach : removing: " + assist);
                    ProjectParam projectParam = assist.projectParam;
                    String projectId = projectParam.projectId;
                    // The listener hears of the termination only while the store reports it
                    // pending, and marking it afterwards keeps later calls from reporting it
                    // again.
                    boolean isPending = frequencyStore.isProjectTerminationEventPending(projectId);
                    if(isPending){
                        assistListener.onProjectTerminated(String.format("After %s sessions", nSessionLimit), projectParam);
                        frequencyStore.markProjectTerminationEvent(projectId);
                    }

                    if(disableIfEmbedded(assist)){
                        continue;
                    }
                    // Removing through the iterator keeps the ongoing iteration valid.
                    iterator.remove();
                    continue;
                }

                int nDismissByUserLimit = assist.terminationFrequency == null ? -1 : assist.terminationFrequency.dismissedByUserCount;
                // Unlike the session check, this one also applies to completed assists. Example:
                // dismissedByUserCount 2 with a stored count of 2 removes the assist.
                if(nDismissByUserLimit != -1 && frequencyStore.getDismissByUserAssistFrequency(assistId) >= nDismissByUserLimit){
                    Logger.logContextManagerDebug("AssistTerminationFrequency: nDismissedByUser limit reach : removing: " + assist);
                    if(disableIfEmbedded(assist)){
                        continue;
                    }
                    iterator.remove();
                }
            }
            ContextTracker.logList("Assists to be checked after filtering- ", assists);
        }else{
            Logger.logContextManagerDebug("Assists to be checked after filtering - []");
        }
    }

    public ContextTracker getCurrentAssist() {
        return currentAssist;
    }

    public String getCurrentAssistName() {
        LeapContext assist = currentAssist;
        return assist == null ? null : assist.name;
    }

    public void onAssistDetected(ContextTracker assist) {
        if(assist == null){
            return;
        }
        Logger.logContextManagerDebug("Assist detected: " + assist);
        // The session is counted before currentAssist is replaced.
        countSession(assist);
        currentAssist = assist;
    }

    /**
     * Assists without a session limit store nothing but are still marked as counted. Example: a
     * stored count of 1 becomes 2, and a second call for the same id returns early at the
     * sessionCountedIds check.
     */
    public void countSession(ContextTracker assist) {
        boolean isPresent = false;
        int sessionVal = -1;
        int defaultVal = -1;
        int nSessionLimit = assist.terminationFrequency == null ? defaultVal : assist.terminationFrequency.sessionCount;
        if(nSessionLimit == defaultVal) {
            isPresent = false;
        }else{
            isPresent = true;
            if(sessionCountedIds.get(assist.id)){
                return;
            }
            sessionVal = frequencyStore.getSessionAssistFrequency(assist.id);
        }

        if(isPresent) {
            boolean isEmbeded = isEmbedded(assist);
            if(!isEmbeded) {
                int newVal = sessionVal + 1;
                frequencyStore.setSessionAssistFrequency(assist.id, newVal);
                Logger.logContextManagerDebug("Updating nSession frequency for: " + assist + " to " + newVal);
            }
        }

        sessionCountedIds.put(assist.id, true);
    }

    /**
     * The project flag is cleared before the reference is dropped, because setCurrentAssistEnabled
     * reads currentAssist.
     */
    public void reset(){
        Logger.logCoreDebug("AssistManager: reset()");
        setCurrentAssistEnabled(false);
        currentAssist = null;
    }

    /**
     * Returns a new list, empty when assists is null, keeping assists whose locale matches and
     * whose project is enabled under the "assist_" prefix.
     */
    public List<ContextTracker> getAssistsToShow() {
        List<ContextTracker> assistsToShow = new ArrayList<>();
        if(assists == null){
            return assistsToShow;
        }

        for (ContextTracker assist: assists) {
            if (isLocaleMismatch(assist)) {
                Logger.logLeapContextDebug("Client locale code: " + LeapCoreCache.clientLocale + " and assist locale code not matching. Ignoring assist: " + assist);
                continue;
            }

            boolean isEnabled = LeapCoreCache.isProjectEnabled(assist.id, "assist_");
            if(isEnabled) {
                assistsToShow.add(assist);
            } else{
                Logger.logLeapContextDebug("Project not enabled. Ignoring assist: " + assist);
            }
        }
        return assistsToShow;
    }

    public void onInstructionComplete() {
        // Only sequences or runnable instructions are marked complete here; any other current
        // assist is left as is.
        if (isActionable(currentAssist)) {
            completedIds.put(currentAssist.id, true);
            Logger.logContextManagerDebug("onInstructionComplete() : removeAssist() : " + currentAssist);
            if(!disableIfEmbedded(currentAssist)){
                removeAssist(currentAssist);
            }
            ContextTracker.logList("Updated Assists- ", assists);
        }
    }

    /**
     * Unlike onInstructionComplete, this applies to any current assist and also counts a user
     * dismissal, which may report termination. currentAssist stays set.
     */
    public void onAssistActionComplete() {
        if(currentAssist == null) return;
        completedIds.put(currentAssist.id, true);
        incrementDismissCount(currentAssist);

        if(!disableIfEmbedded(currentAssist)){
            removeAssist(currentAssist);
        }

        Logger.logContextManagerDebug("onAssistActionComplete() Removing assist: " + currentAssist);
        ContextTracker.logList("Updated Assists- ", assists);
    }

    public boolean isCurrentAssist(int assistId) {
        LeapContext assist = getCurrentAssist();
        return assist != null && assist.id == assistId;
    }

    public ProjectParam getCurrentProjectParam() {
        ProjectLeapContext assist = getCurrentAssist();
        return assist == null ? null : assist.projectParam;
    }

    public void setCurrentAssistEnabled(boolean enableState){
        LeapContext assist = getCurrentAssist();
        if(assist == null) return;
        LeapCoreCache.resetProjectActiveFlags();
        LeapCoreCache.setProjectActive(assist.id, "assist_", enableState);
    }

    /**
     * Walks backward so index-based access stays valid after removals, and stops once as many
     * assists as completedIds entries are removed. Example: completedIds {4, 7} and ids [4, 5, 7]
     * remove 7, then 4, then return.
     */
    public void removeCompletedAssists() {
        int size = completedIds.size();
        int removedCount=  0;
        if(size != removedCount && assists != null){
            for(int i = assists.size() - 1; i>=0; i--){
                ContextTracker assist = assists.get(i);
                if (assist.isNormal() && completedIds.get(assist.id)) {
                    assists.remove(assist);
                    removedCount++;
                }
                if(removedCount == size) return;
            }
        }
    }

    public void onLogout() {
        Logger.logContextManagerDebug("AssistManager: onLogout()");
        sessionCountedIds.clear();
        completedIds.clear();
        reset();
    }

    /**
     * Writes -1 to both stored counters and forgets the id in both sets, so the next detection
     * counts a session again.
     */
    public void clearAssistState(int id) {
        frequencyStore.setDismissByUserAssistFrequency(id, -1);
        frequencyStore.setSessionAssistFrequency(id, -1);
        sessionCountedIds.delete(id);
        completedIds.delete(id);
    }

    public boolean hasWebIdentifiers() {
        List<ContextTracker> assistsToShow = getAssistsToShow();
        if(assistsToShow == null || assistsToShow.isEmpty()){
            return false;
        }
        for(ContextTracker assist: assistsToShow){
            if(assist.hasWebIdentifiers) {
                return true;
            }
        }
        return false;
    }

    public void clearAssists() {
        if(assists == null) return;
        assists.clear();
    }

    /**
     * Returns a new list without completed ids, or null when the input is null or empty.
     */
    public final List<ContextTracker> filterDismissed(List<ContextTracker> assists) {
        if(assists != null && !assists.isEmpty()){
            List<ContextTracker> dismissedRemoved = new ArrayList<>();
            for(ContextTracker assist: assists){
                if(completedIds.get(assist.id)){
                    Logger.logContextManagerDebug(assist + " Already dismissed. Filtered");
                    continue;
                }
                dismissedRemoved.add(assist);
            }
            return dismissedRemoved;
        }
        return null;
    }

    /**
     * currentAssist must be non-null because the loop dereferences it; setAssists checks this
     * before calling. The first candidate with the same id wins.
     */
    public final ContextTracker findMatchingAssist(List<ContextTracker> candidates) {
        if(candidates == null){
            return null;
        }
        for(ContextTracker assist: candidates){
            if(currentAssist.id != assist.id){
                continue;
            }
            return assist;
        }
        return null;
    }

    /**
     * For embedded assists this disables the project and returns true, and callers then keep the
     * assist in the list instead of removing it.
     */
    public static boolean disableIfEmbedded(ContextTracker assist) {
        if(!isEmbedded(assist)){
            return false;
        }
        LeapCoreCache.disableProject(assist.projectParam);
        Logger.logContextManagerDebug("checkAndDisableEmbedProject(): Disabling embed project: " + assist.projectParam);
        return true;
    }

    public static boolean isEmbedded(ContextTracker assist){
        // A non-null assist must carry a non-null projectParam.
        return assist == null ? false : LeapCoreCache.isProjectEmbedded(assist.projectParam.deploymentId);
    }

    /**
     * Removes only the first entry with the given id.
     */
    public final void removeAssist(ContextTracker assist) {
        if(assist == null) return;

        if(assists != null && !assists.isEmpty()){
            Iterator<ContextTracker> iterator = assists.iterator();
            while (iterator.hasNext()) {
                ContextTracker dAssist = iterator.next();
                if (assist.id == dAssist.id) {
                    iterator.remove();
                    return;
                }
            }

        }
    }

    public final boolean isLocaleMismatch(ContextTracker assist) {
        // Preview mode never mismatches, and a null or empty client locale matches every assist;
        // otherwise assist.localeCode must be non-null.
        return LeapCoreCache.isPreviewModeON ? false : (StringUtils.isNotNullAndNotEmpty(LeapCoreCache.clientLocale) && !assist.localeCode.equals(LeapCoreCache.clientLocale));
    }

    public final boolean isActionable(ContextTracker currentAssist) {
        return currentAssist != null && (currentAssist.isSequence() || currentAssist.isInstructionRunnable());
    }

    /**
     * Example: a limit of 3 with a stored count of 2 writes 3 and notifies the listener. With no
     * terminationFrequency or a limit of -1, nothing is stored.
     */
    public final void incrementDismissCount(ContextTracker assist){
        boolean isEmbeded = LeapCoreCache.isProjectEmbedded(assist.projectParam.deploymentId);
        if(isEmbeded){
            return;
        }

        if(assist.terminationFrequency == null) return;
        int nDismissByUserLimit = assist.terminationFrequency.dismissedByUserCount;
        if(nDismissByUserLimit == -1){
            return;
        }

        int currDismissCount = frequencyStore.getDismissByUserAssistFrequency(assist.id);
        int newDismissCount = ++currDismissCount;
        frequencyStore.setDismissByUserAssistFrequency(assist.id, newDismissCount);
        if(newDismissCount >= nDismissByUserLimit){
            assistListener.onProjectTerminated("At Assist dismiss by user", assist.projectParam);
        }
        Logger.logCoreDebug("Incrementing nDismissByUserFreq for : " + assist + " to: " + newDismissCount);
    }
}
