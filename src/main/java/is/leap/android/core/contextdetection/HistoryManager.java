/*
 * Keeps an ordered list of flow entries and the most recently added one; each stored entry is a
 * new Flow built from the one passed in.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.Flow;

import java.util.ArrayList;

public class HistoryManager {
    private ArrayList<Flow> history = new ArrayList<>();
    private Flow current;

    private void pushEntry(Flow entry) {
        if (entry == null) return;

        Flow copy = new Flow(entry);

        history.add(copy);
        current = copy;
    }

    void resetTo(Flow entry) {
        // A null entry leaves the history empty with current unchanged.
        history.clear();

        pushEntry(entry);
    }

    void addEntry(Flow entry) {
        pushEntry(entry);
    }

    public ArrayList<Flow> getEntries() {
        return history;
    }

    public void resetHistory() {
        clear();
    }

    public int getCurrentId() {
        if (current != null) return current.flowId;
        else return -1;
    }

    public void clear() {
        history.clear();

        current = null;
    }

    public void truncateAfter(int index) {
        // Keeps entries 0 to index, so size 5 with index 1 leaves 2 entries; current is not
        // updated.
        if (history.size() > index + 1) {
            history.subList(index + 1, history.size()).clear();
        }
    }

    public void clearHistory() {
        clear();
    }
}
