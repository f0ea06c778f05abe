/*
 * Contract for persisting discovery state: per-flow and per-assist counters, flags for completed,
 * discovered, dismissed and muted items, the chosen language, termination events, disabled
 * projects and the user profile. Flow ids are ints, and their flag sets come back as
 * SparseBooleanArray; projects are keyed by String ids, except setProjectMuted, which takes an
 * Integer base flow id. In the implementation shown, setters that find the value unchanged write
 * nothing, and real changes are passed on through dumpUserProfile.
 */
package is.leap.android.core;

import android.util.SparseBooleanArray;

import java.util.Map;
import java.util.Set;

public interface DiscoveryStateStore {

    void setSessionAssistFrequency(int assistId, int count);
    int getSessionAssistFrequency(int assistId);

    void setDismissByUserAssistFrequency(int assistId, int count);
    int getDismissByUserAssistFrequency(int assistId);

    void markProjectCompleted(String projectId);
    void markFlowCompleted(int flowId);

    SparseBooleanArray getDismissedByUserDiscoveries();
    void addDismissedByUserDiscovery(int flowId);

    SparseBooleanArray getDiscoveredFlows();
    void addDiscoveredFlow(int flowId);

    SparseBooleanArray getCompletedFlows();
    Map<String, Boolean> getCompletedProjects();

    /**
     * In the shown implementation, -1 means the count was never set, which is distinct from 0.
     */
    int getPerAppFrequency(int flowId);
    void setPerAppFrequency(int flowId, int count);

    void setSessionFrequency(int flowId, int count);

    void setDismissedByUser(int flowId, int count);

    int getSessionFrequency(int flowId);

    int getDismissedByUser(int flowId);

    SparseBooleanArray getMutedProjects();
    void setProjectMuted(Integer baseFlowId, boolean muted);

    void markLanguageSelected();
    boolean isLanguageSelectionNeeded();

    void clearCompletedProjects();

    void setLanguage(String language);
    String getLanguage();

    void markProjectTerminationEvent(String projectId);
    boolean isProjectTerminationEventPending(String projectId);

    void setLastUpdatedAt(String timestamp);
    String getLastUpdatedAt();

    void setUserProfile(Map<String, Object> effectiveProperties);
    void dumpUserProfile();

    void addDisabledProject(String projectId);
    Set<String> getDisabledProjects();
    void removeDisabledProject(String enabledProjectId);

    void reset();
}
