/*
 * Tracks which assists can still be shown, keeping native-screen and web assists in separate
 * lists. For each kind it remembers the last assist selected, plus the single most recent one as
 * current. setCurrent counts an assist against its per-session limit in shared preferences.
 * setAssistList drops assists whose stored count has reached that limit. Completion calls remove
 * the finished assist from its list, and reset clears the cached context state before forgetting
 * the selection.
 */
package is.leap.android.core.contextdetection;

import android.util.SparseBooleanArray;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.CoreLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.DeploymentInfo;
import is.leap.android.core.data.model.FrequencyLimit;
import is.leap.android.core.data.model.LeapContext;

import java.util.Iterator;
import java.util.List;

public class AssistContextTracker {
    private static final String TAG = "b";
    
    private Assist assist;
    private Assist webAssist;
    /**
     * Most recently selected assist of either kind; clearCache and getCurrentSnapshot depend on it
     * being non-null.
     */
    private Assist current;
    
    private List<Assist> assistList;
    private List<Assist> webAssistList;
    
    /**
     * Keyed by assist id, so each id is counted once for the life of this tracker; reset does not
     * clear it.
     */
    private final SparseBooleanArray sessionCounted = new SparseBooleanArray();

    /**
     * Needs current to be non-null, since it reads current.id; returns the first entry with the
     * same id, or null.
     */
    private Assist findMatching(List<Assist> list) {
        for (Assist item : list) {
            if (current.id != item.id) continue;
            return item;
        }
        return null;
    }

    // Counts an assist at most once per session when it has a session limit
    private void recordSessionUse(Assist assist) {
        // A sessionLimit of -1 means the assist has no session limit, so nothing is counted.
        int sessionLimit = -1;
        FrequencyLimit freqLimit = assist.frequency;
        if (freqLimit != null) {
            sessionLimit = freqLimit.sessionLimit;
        }
        
        // Example: the first setCurrent for id 7 with limit 2 and a stored count of 0 writes 1;
        // later calls skip the write because the flag below is set.
        if (sessionLimit != -1 && !sessionCounted.get(assist.id)) {
            int currentCount = LeapSharedPref.getInstance().getNSessionAssistFreq(assist.id);
            LeapSharedPref.getInstance().setNSessionAssistFreq(assist.id, currentCount + 1);
        }
        sessionCounted.put(assist.id, true);
    }

    private void removeAssist(Assist assist) {
        if (assist == null) {
            return;
        }
        
        // Web assists are removed only from the web list and others only from the native list; the
        // loop just confirms a matching id, while remove(Object) matches by equals, and the break
        // stops use of the iterator after the list changes.
        if (assist.isWeb && webAssistList != null && !webAssistList.isEmpty()) {
            Iterator<Assist> iter = webAssistList.iterator();
            while (iter.hasNext()) {
                if (assist.id == iter.next().id) {
                    webAssistList.remove(assist);
                    break;
                }
            }
        } else {
            if (assistList != null && !assistList.isEmpty()) {
                Iterator<Assist> iter = assistList.iterator();
                while (iter.hasNext()) {
                    if (assist.id == iter.next().id) {
                        assistList.remove(assist);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Counts as active only when set to show until completed or to show once.
     */
    private boolean isActive(Assist assist) {
        return assist != null && (assist.isUntilCompleted() || assist.isShowOnce());
    }

    public void setAssistList(List<Assist> assists, boolean isWeb) {
        if (isWeb) {
            this.webAssistList = assists;
        } else {
            this.assistList = assists;
        }
        
        // If an assist is current, it is looked up by id in the new list so the tracker keeps that
        // list's instance, or null if it is gone; the result goes into the web or native slot
        // chosen by isWeb.
        if (current != null) {
            current = assists != null ? findMatching(assists) : null;
            if (isWeb) {
                webAssist = current;
            } else {
                assist = current;
            }
        }
        
        // Drop assists whose session limit has been reached
        if (assists != null && !assists.isEmpty()) {
            // Walking from the end means that removing an entry from this same list does not shift
            // any entry not yet visited.
            for (int i = assists.size() - 1; i >= 0; --i) {
                Assist currentAssist = assists.get(i);
                int assistId = currentAssist.id;
                FrequencyLimit freqLimit = currentAssist.frequency;
                int sessionLimit = freqLimit != null ? freqLimit.sessionLimit : -1;
                
                if (sessionLimit != -1) {
                    int nSessionAssistFreq = LeapSharedPref.getInstance().getNSessionAssistFreq(assistId);
                    // Removal needs the stored count to reach the limit: sessionLimit 3 with a
                    // stored count of 3 or more removes the assist, while a count of 2 keeps it. A stored
                    // -1 means no count yet, so it is initialised to 0.
                    if (nSessionAssistFreq >= sessionLimit) {
                        CoreLogger.logCore(TAG + " : setAssistList(): nSession limit reach : removing assist(id) : " + assistId);
                        removeAssist(currentAssist);
                    } else if (nSessionAssistFreq == -1) {
                        LeapSharedPref.getInstance().setNSessionAssistFreq(assistId, 0);
                    }
                }
            }
        }
    }

    public Assist getAssist(boolean isWebView) {
        return isWebView ? webAssist : assist;
    }

    public Assist getCurrent() {
        return current;
    }

    public void setCurrent(Assist assist) {
        // A null argument is ignored, leaving the previous selection and session counts unchanged.
        if (assist == null) {
            return;
        }
        
        recordSessionUse(assist);
        current = assist;
        
        if (assist.isWeb) {
            webAssist = assist;
        } else {
            this.assist = assist;
        }
    }

    public void reset() {
        CoreLogger.logCore(TAG + " reset()");
        // Must run before current is nulled, because clearCache returns early when there is no
        // current.
        clearCache(false);
        assist = null;
        webAssist = null;
        current = null;
    }

    public List<Assist> getAssistList(boolean isWebView) {
        return isWebView ? webAssistList : assistList;
    }

    public void onAssistComplete() {
        // The web assist is checked first, so at most one assist is removed per call.
        if (isActive(webAssist)) {
            CoreLogger.logCore(TAG + " onAssistComplete() : removeAssist() : " + webAssist.id);
            removeAssist(webAssist);
        } else if (isActive(assist)) {
            CoreLogger.logCore(TAG + " onAssistComplete() : removeAssist() : " + assist.id);
            removeAssist(assist);
        }
    }

    public void removeCompleted() {
        // Same web-first order as onAssistComplete, but it applies to assists set to show until an
        // action is taken.
        if (webAssist != null && webAssist.isUntilActionTaken()) {
            removeAssist(webAssist);
        } else if (assist != null && assist.isUntilActionTaken()) {
            removeAssist(assist);
        }
    }

    public boolean isCurrent(int id, boolean isWebView) {
        // Compares against the last assist selected for that kind, not against current.
        LeapContext context = getAssist(isWebView);
        return context != null && context.id == id;
    }

    public DeploymentInfo getCurrentSnapshot() {
        LeapContext currentContext = getCurrent();
        if (currentContext == null) {
            return null;
        }
        // Looks up the cached deployment info by the current assist's id; returns null when
        // nothing is current.
        return LeapCoreCache.getDeploymentInfo(currentContext.id, true);
    }

    public void clearCache(boolean isWebView) {
        LeapContext currentContext = getCurrent();
        if (currentContext == null) {
            return;
        }
        
        // Clears the cached current context, then resets the stored state for the current assist's
        // id.
        LeapCoreCache.clearCurrentContext();
        LeapCoreCache.resetContextState(currentContext.id, true, isWebView);
    }
}
