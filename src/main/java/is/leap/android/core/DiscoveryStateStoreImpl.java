/*
 * Persists discovery state in a PreferenceStore as ints, booleans, a string set, and JSON objects
 * stored as strings whose keys are ids mapped to true. Most setters first read the current value
 * and return early when it is unchanged; otherwise they write it and call dumpUserProfile. That
 * method saves LeapCoreCache user state and, unless the app is self-hosted, stamps last_updated_at
 * and copies every preference into userProfileStore. clearCompletedProjects, setLastUpdatedAt,
 * setUserProfile and reset write without dumping, while markProjectTerminationEvent dumps on every
 * call.
 */
package is.leap.android.core;

import android.util.SparseBooleanArray;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.AppUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryStateStoreImpl implements DiscoveryStateStore {
    /**
     * Mirror of preferences that receives a full copy on each dump, except when self-hosted.
     */
    public final PreferenceStore userProfileStore;
    public final PreferenceStore preferences;

    public DiscoveryStateStoreImpl(PreferenceStore userProfileStore, PreferenceStore preferences) {
        this.userProfileStore = userProfileStore;
        this.preferences = preferences;
    }

    /**
     * For example, baseFlowId 42 gives "discovery_per_app_frequency_42".
     */
    public final String getPerAppFrequencyKey(int baseFlowId) {
        return "discovery_per_app_frequency_" + baseFlowId;
    }

    /**
     * A JSONException during conversion yields an empty array instead of failing.
     */
    public final SparseBooleanArray getSparseArray(String key) {
        JSONObject json = getJsonObject(key);
        try {
            return JsonUtils.toSparseBooleanArray(json);
        }
        catch (JSONException e) {
            return new SparseBooleanArray();
        }
    }

    /**
     * Sets field to true inside the JSON object stored under key. If the stored value is missing
     * or cannot be parsed, a fresh object is started, which drops whatever was stored before. Does
     * not dump by itself.
     */
    public final void putJsonFlag(String key, String field) {
        JSONObject data = getJsonObject(key);
        if(data == null) {
            data = new JSONObject();
        }

        // A missing field reads as false, so only a field that is already true skips the write.
        if(data.optBoolean(field)) {
            return;
        }

        try {
            data.put(field, true);
        }
        catch (JSONException e) { /* impossible */ }

        // The whole object is serialised again and overwrites the stored string.
        preferences.putString(key, data.toString());
    }

    public final JSONObject getJsonObject(String key) {
        final String json = preferences.getString(key, null);
        return parseJson(json);
    }

    /**
     * Returns null for null input and for malformed JSON, so callers treat bad stored data the
     * same as missing data.
     */
    public final JSONObject parseJson(String json) {
        if(json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        }
        catch (JSONException e) {
            // do nothing
        }
        return null;
    }

    @Override
    public void setSessionAssistFrequency(int assistId, int count) {
        // Skips the write and the dump when the count is unchanged; because an unset id reads as
        // 0, setting 0 on a new id stores nothing.
        if(getSessionAssistFrequency(assistId) == count) {
            // no-op
            return;
        }
        final String key = "n_session_assist_frequency_" + assistId;
        preferences.putInt(key, count);
        dumpUserProfile();
    }

    @Override
    public int getSessionAssistFrequency(int assistId) {
        final String key = "n_session_assist_frequency_" + assistId;
        // Defaults to 0 here, while the flow-level counters below default to -1.
        return preferences.getInt(key, 0);
    }

    @Override
    public void setDismissByUserAssistFrequency(int assistId, int count) {
        if(getDismissByUserAssistFrequency(assistId) == count) {
            // no-op
            return;
        }
        final String key = "n_dismiss_by_user_assist_frequency_" + assistId;
        preferences.putInt(key, count);
        dumpUserProfile();
    }

    @Override
    public int getDismissByUserAssistFrequency(int assistId) {
        final String key = "n_dismiss_by_user_assist_frequency_"+ assistId;
        return preferences.getInt(key, 0);
    }

    @Override
    public void markProjectCompleted(String projectId) {
        final Map<String, Boolean> completedProjectMap = getCompletedProjects();
        // Only a stored true counts as completed; a missing or false entry falls through and
        // writes the flag.
        if(completedProjectMap.containsKey(projectId) && completedProjectMap.get(projectId) != null && completedProjectMap.get(projectId)){
            // no-op;
            return;
        }

        putJsonFlag("project_completed", projectId);
        dumpUserProfile();
    }

    @Override
    public void markFlowCompleted(int flowId) {
        String sFlowId = String.valueOf(flowId);
        SparseBooleanArray flows = getCompletedFlows();
        // For example, flowId 7 is stored as key "7" in the "flow_completed" JSON object.
        if(flows.indexOfKey(flowId) != -1 && flows.get(flowId)) {
            // no-op
            return;
        }
        putJsonFlag("flow_completed", sFlowId);
        dumpUserProfile();
    }

    @Override
    public SparseBooleanArray getDismissedByUserDiscoveries() {
        return getSparseArray("discovery_dismiss_by_user");
    }

    public void addDismissedByUserDiscovery(int flowId) {
        SparseBooleanArray flowIds = getDismissedByUserDiscoveries();
        if(flowIds.indexOfKey(flowId) != -1 && flowIds.get(flowId)) {
            // no-op
            return;
        }
        final String sFlowId = String.valueOf(flowId);
        putJsonFlag("discovery_dismiss_by_user", sFlowId);
        dumpUserProfile();
    }

    public SparseBooleanArray getDiscoveredFlows() {
        return getSparseArray("flow_discovered");
    }

    public void addDiscoveredFlow(int flowId) {
        SparseBooleanArray flowIds = getDiscoveredFlows();
        if(flowIds.indexOfKey(flowId) != -1 && flowIds.get(flowId)) {
            // no-op
            return;
        }
        final String sFlowId = String.valueOf(flowId);
        putJsonFlag("flow_discovered", sFlowId);
        dumpUserProfile();
    }

    @Override
    public SparseBooleanArray getCompletedFlows() {
        return getSparseArray("flow_completed");
    }

    @Override
    public Map<String, Boolean> getCompletedProjects() {
        final JSONObject json = getJsonObject("project_completed");
        try {
            return JsonUtils.toBooleanMap(json);
        }
        catch (JSONException e) {
            return new HashMap<>();
        }
    }

    @Override
    public int getPerAppFrequency(int flowId) {
        final String perAppKey = getPerAppFrequencyKey(flowId);
        // -1 means never set, so callers can tell it apart from a stored 0.
        return preferences.getInt(perAppKey, -1);
    }

    @Override
    public void setPerAppFrequency(int flowId, int count) {
        // Because an unset flow reads as -1, setting -1 on it is a no-op.
        if(getPerAppFrequency(flowId) == count) {
            // no-op
            return;
        }
        final String key = getPerAppFrequencyKey(flowId);
        preferences.putInt(key, count);
        dumpUserProfile();
    }

    @Override
    public void setSessionFrequency(int flowId, int count) {
        if(getSessionFrequency(flowId) == count) {
            // no-op
            return;
        }
        final String key = "n_session_frequency_" + flowId;
        preferences.putInt(key, count);
        dumpUserProfile();
    }

    @Override
    public void setDismissedByUser(int flowId, int count) {
        if(getDismissedByUser(flowId) == count) {
            // no-op
            return;
        }
        final String key = "n_dismissed_by_user_" + flowId;
        preferences.putInt(key, count);
        dumpUserProfile();
    }

    @Override
    public int getSessionFrequency(int flowId) {
        final String key = "n_session_frequency_" + flowId;
        // Session frequency and dismissed-by-user counts also default to -1.
        return preferences.getInt(key, -1);
    }

    @Override
    public int getDismissedByUser(int flowId) {
        final String key = "n_dismissed_by_user_" + flowId;
        return preferences.getInt(key, -1);
    }

    @Override
    public SparseBooleanArray getMutedProjects() {
        return getSparseArray("project_muted");
    }

    @Override
    public void setProjectMuted(Integer baseFlowId, boolean muted) {
        // Unlike putJsonFlag, this stores both true and false, so an explicit unmute is kept. A
        // missing key always writes, even for false; unparseable stored JSON is replaced by an
        // object that holds only this flag.
        JSONObject data = getJsonObject("project_muted");
        if(data == null) {
            data = new JSONObject();
        }

        try {
            final String key = String.valueOf(baseFlowId);
            if(data.has(key)) {
                boolean flag = data.optBoolean(key);
                if(flag == muted) {
                    // no-op
                    return;
                }
            }
            data.put(key, muted);
        }
        catch (JSONException e) {
            // do nothing
        }
        preferences.putString("project_muted", data.toString());
        dumpUserProfile();
    }

    @Override
    public void markLanguageSelected() {
        if(!isLanguageSelectionNeeded()){
            // no-op
            return;
        }
        preferences.putBoolean("is_language_selected", true);
        dumpUserProfile();
    }

    @Override
    public boolean isLanguageSelectionNeeded() {
        // Stays true until markLanguageSelected has run once.
        return !preferences.getBoolean("is_language_selected", false);
    }

    @Override
    public void clearCompletedProjects() {
        // No dump follows, so neither the cached user state nor userProfileStore is refreshed by
        // this call.
        preferences.remove("project_completed");
    }

    @Override
    public void setLanguage(String language) {
        String storedLang = getLanguage();
        // A null stored language always leads to a write.
        if(storedLang != null && storedLang.equals(language)) {
            // no-op
            return;
        }

        preferences.putString("language_selected", language);
        dumpUserProfile();
    }

    @Override
    public String getLanguage() {
        return preferences.getString("language_selected", null);
    }

    @Override
    public void markProjectTerminationEvent(String projectId) {
        // Writes and dumps on every call, with no unchanged check.
        final String key = "project_termination_event_" + projectId;
        preferences.putBoolean(key, true);
        dumpUserProfile();
    }

    @Override
    public boolean isProjectTerminationEventPending(String projectId) {
        final String key = "project_termination_event_" + projectId;
        // Pending means no termination event has been marked for this project id yet.
        final boolean isTerminationEventSent = preferences.getBoolean(key, false);
        return !isTerminationEventSent;
    }

    /**
     * Stamps the current UTC time; dumpUserProfile calls this on every dump that is not
     * self-hosted.
     */
    public void updateLastUpdatedAt() {
        String updatedAt = AppUtils.getCurrentUtcTimestamp();
        setLastUpdatedAt(updatedAt);
    }

    @Override
    public void setLastUpdatedAt(String timestamp) {
        preferences.putString("last_updated_at", timestamp);
    }

    @Override
    public String getLastUpdatedAt() {
        return preferences.getString("last_updated_at", null);
    }

    @Override
    public void setUserProfile(Map<String, Object> userProperties) {
        // Copies the properties into preferences without a dump.
        preferences.putAll(userProperties);
    }

    @Override
    public void dumpUserProfile() {
        // Keeps the per-project state the creator shows in step with every stored change.
        LeapCoreCache.saveUserState();

        if(LeapCoreCache.isSelfHosted) {
            return;
        }

        // The timestamp is written before getAll, so the copy includes the new last_updated_at.
        updateLastUpdatedAt();
        Map<String, ?> userProps = preferences.getAll();
        Logger.logCoreDebug("dumpUserProfileData: " + userProps);
        userProfileStore.putAll(userProps);
    }

    @Override
    public void addDisabledProject(String clientProjectId) {
        Set<String> disabledProjects = getDisabledProjects();
        // Null means no list has been stored yet, so a new set is started.
        if(disabledProjects == null) {
            disabledProjects = new HashSet<>();
        }
        disabledProjects.add(clientProjectId);
        preferences.putStringSet("perm_disabled_project_list", disabledProjects);
        Logger.logCoreDebug("setDisabledAssistantExperience : " + disabledProjects);
        dumpUserProfile();
    }

    @Override
    public Set<String> getDisabledProjects() {
        return preferences.getStringSet("perm_disabled_project_list", null);
    }

    @Override
    public void removeDisabledProject(String clientProjectId) {
        Set<String> disabledProjects = getDisabledProjects();
        // With no stored list there is nothing to remove, so nothing is written and nothing is
        // dumped. An id that is not in the list still causes a write and a dump.
        if(disabledProjects == null) {
            // no-op
            return;
        }

        disabledProjects.remove(clientProjectId);

        preferences.putStringSet("perm_disabled_project_list", disabledProjects);
        Logger.logCoreDebug("clearDisabledExpProject : " + clientProjectId);
        dumpUserProfile();
    }

    public void reset() {
        // Clears only preferences; userProfileStore is left as it is and no dump follows.
        preferences.clear();
    }
}
