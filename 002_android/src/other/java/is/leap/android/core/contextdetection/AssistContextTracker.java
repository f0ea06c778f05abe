/*
 * Tracks which assists in the native and web lists may still be shown, and which assist is active
 * on each side. setAssistList stores a list, clears the tracked assists and drops entries whose
 * stored count in LeapSharedPref has reached their nSessionLimit. setCurrentAssist raises that
 * count once per assist id and records the assist as current and as the web or native one. The
 * completion and action callbacks then remove the web assist, or failing that the native one, from
 * its list when its flags allow. Project parameters and cache clearing both depend on the current
 * assist.
 */
package is.leap.android.core.contextdetection;

import android.util.SparseBooleanArray;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapLog;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ProjectParameters;

import java.util.List;

public class AssistContextTracker {

    private static final String TAG = "b";

    private Assist nativeAssist;
    private Assist webAssist;
    private Assist currentAssist;

    private List<Assist> nativeAssistList;
    private List<Assist> webAssistList;

    /**
     * Holds the ids already counted by recordSession. Nothing in this class clears it, so neither
     * reset() nor a new list makes an id count again.
     */
    private final SparseBooleanArray countedSessionIds = new SparseBooleanArray();

    /**
     * Adds one to the stored count only when the assist has a limit other than -1, and only the
     * first time its id is seen. For example, with a limit of 3 and a stored count of 2, the count
     * becomes 3 here, and the next setAssistList call removes the assist because 3 >= 3.
     */
    private void recordSession(final Assist assist) {
        int limit = assist.frequency != null ? assist.frequency.nSessionLimit : -1;
        if (limit != -1 && !countedSessionIds.get(assist.id)) {
            int freq = LeapSharedPref.getInstance().getNSessionAssistFreq(assist.id);
            LeapSharedPref.getInstance().setNSessionAssistFreq(assist.id, ++freq);
        }
        countedSessionIds.put(assist.id, true);
    }

    /**
     * Chooses the list by the assist's own isWeb flag. It returns after the first id match, so the
     * list is not changed again while it is being iterated.
     */
    private void removeFromList(final Assist assist) {
        if (assist == null) return;
        if (assist.isWeb && webAssistList != null && !webAssistList.isEmpty()) {
            for (LeapContext context : webAssistList) {
                if (assist.id == context.id) {
                    webAssistList.remove(assist);
                    return;
                }
            }
        } else {
            if (nativeAssistList != null && !nativeAssistList.isEmpty()) {
                for (LeapContext context : nativeAssistList) {
                    if (assist.id == context.id) {
                        nativeAssistList.remove(assist);
                        return;
                    }
                }
            }
        }
    }

    private boolean isRemovable(Assist assist) {
        return assist != null && (assist.isRemovedOnComplete() || assist.isOneShot());
    }

    /**
     * Every call nulls all three tracked assists, even when only one side's list is replaced.
     */
    public void setAssistList(final List<Assist> assistList, boolean isWeb) {
        if (isWeb) webAssistList = assistList;
        else nativeAssistList = assistList;
        nativeAssist = webAssist = currentAssist = null;
        if (assistList == null || assistList.isEmpty()) return;
        // Walking backwards means a removal only shifts entries that have already been visited.
        for (int i = assistList.size() - 1; i >= 0; i--) {
            Assist assist = assistList.get(i);
            int assistId = assist.id;
            int limit = assist.frequency != null ? assist.frequency.nSessionLimit : -1;
            if (limit != -1) {
                int freq = LeapSharedPref.getInstance().getNSessionAssistFreq(assistId);
                // Removal happens when the stored count has reached or passed the limit.
                if (freq >= limit) {
                    LeapLog.debug(TAG + " : setAssistList(): nSession limit reach : removing assist(id) : " + assistId);
                    removeFromList(assist);
                } else if (freq == -1) {
                    // A stored count of -1 is replaced with 0, so recordSession has a number to
                    // increment.
                    LeapSharedPref.getInstance().setNSessionAssistFreq(assistId, 0);
                }
            }
        }
    }

    public Assist getAssist(final boolean isWeb) {
        return isWeb ? this.webAssist : this.nativeAssist;
    }

    public Assist getCurrentAssist() {
        return currentAssist;
    }

    public void setCurrentAssist(Assist assist) {
        if (assist == null) return;
        recordSession(assist);
        currentAssist = assist;
        if (assist.isWeb) {
            webAssist = assist;
        } else {
            nativeAssist = assist;
        }
    }

    /** Clears the current assist's cached data and forgets the tracked assists. */
    public void reset() {
        LeapLog.debug(TAG + " reset()");
        clearAssistCache(false);
        nativeAssist = webAssist = currentAssist = null;
    }

    public List<Assist> getAssistList(boolean isWeb) {
        return isWeb ? webAssistList : nativeAssistList;
    }

    /**
     * The web assist is checked first, and at most one assist is removed per call.
     */
    public void onAssistComplete() {
        if (isRemovable(webAssist)) {
            LeapLog.debug(TAG + " onAssistComplete() : removeAssist() : " +webAssist.id);
            removeFromList(webAssist);
        } else if (isRemovable(nativeAssist)) {
            LeapLog.debug(TAG + " onAssistComplete() : removeAssist() : "+nativeAssist.id);
            removeFromList(nativeAssist);
        }
    }

    /**
     * Uses the removed-on-action flag instead of the completion flags, with the same rule: web
     * first, and one removal at most.
     */
    public void removeCompletedAssist() {
        if (this.webAssist != null && this.webAssist.isRemovedOnAction()) {
            removeFromList(this.webAssist);
        } else if (this.nativeAssist != null && this.nativeAssist.isRemovedOnAction()) {
            removeFromList(this.nativeAssist);
        }
    }

    public boolean isAssistActive(final int assistId, boolean isWeb) {
        Assist assist = getAssist(isWeb);
        return assist != null && assist.id == assistId;
    }

    public ProjectParameters getProjectParameters() {
        Assist assist = getCurrentAssist();
        if (assist == null) return null;
        return LeapCoreCache.getProjectParameters(assist.id, true);
    }

    /**
     * Does nothing without a current assist. Otherwise it resets the cache's current context and
     * clears the data for that assist id, passing onFlowComplete through.
     */
    public void clearAssistCache(boolean onFlowComplete) {
        Assist assist = getCurrentAssist();
        if (assist == null) return;
        LeapCoreCache.resetCurrentContext();
        LeapCoreCache.clearContextData(assist.id, true, onFlowComplete);
    }
}
