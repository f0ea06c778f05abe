/*
 * Keeps the current native and web page contexts and, for each, the stages still eligible to show
 * after per-stage shown limits. Shown counts live in an in-memory map keyed by side, host id,
 * context id and stage id, so a stage counts separately per host and per context. As
 * StageManager's listener it answers limit checks, removes stages from the lists, bumps counts and
 * forwards refresh to the PageHost. Setting a context rebuilds that side's list. reset clears
 * contexts and lists but keeps counts, which only clearCounts or removeShown drop.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.CoreLogger;
import is.leap.android.core.data.model.Page;
import is.leap.android.core.data.model.Stage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageManager implements StageManager.StageListener {
    private PageHost host;
    private List<Stage> nativePages;
    /**
     * Stays null until a web context is set or clearPages runs, so getPages(true) can return null
     * before then.
     */
    private List<Stage> webPages;
    private Page webContext;
    private Page nativeContext;
    /**
     * Latest context that changed on either side, including null.
     */
    private Page lastContext;
    private Map<String, Integer> shownCounts = new HashMap<>();

    public PageManager(PageHost host) {
        this.host = host;
        nativePages = new ArrayList<>();
    }

    private boolean sameContext(Page newContext, Page oldContext) {
        // Compares by id, so a new Page object with the same id counts as unchanged; null on
        // either side never matches.
        return oldContext != null && newContext != null && oldContext.id == newContext.id;
    }

    private int getShownCount(int hostId, int contextId, Integer stageId, String prefix) {
        Integer count = shownCounts.get(buildCountKey(hostId, contextId, stageId, prefix));
        // An absent key gives -1. Because shownLimit -1 is excluded before comparing, a
        // never-shown stage with a limit of 0 or more is not at its limit.
        if (count == null) return -1;
        return count;
    }

    private String buildCountKey(int hostId, int contextId, Integer stageId, String prefix) {
        // Prefix "native", host 3, context 7 and stage 12 give "native_3_7_12"; a null stageId
        // puts "null" in the key.
        return prefix + "_" + hostId + "_" + contextId + "_" + stageId;
    }

    private int getNativeId() {
        if (nativeContext == null) return -1;
        return nativeContext.id;
    }

    private int getWebId() {
        if (webContext == null) return -1;
        return webContext.id;
    }

    private void incrementCount(String key) {
        Integer count = shownCounts.get(key);

        if (count == null) count = 0;
        shownCounts.put(key, count + 1);
    }

    private int currentHostId() {
        return host.getHostId();
    }

    //region Set & clear context
    public void setContext(Page page, boolean isWeb) {
        if (!isWeb) {
            // An unchanged id returns early, keeping the already filtered stage list and
            // lastContext as they are.
            if (sameContext(page, nativeContext)) return;
            nativeContext = page;
        } else {
            if (sameContext(page, webContext)) return;
            webContext = page;
        }

        lastContext = page;

        // A null page clears this side's context and lastContext but leaves the previous stage
        // list untouched.
        if (page == null) return;

        List<Stage> result = new ArrayList<>();
        // The limit checks key counts by nativeContext or webContext, which is why the context is
        // assigned before this filtering.
        List<Stage> stages = page.isWeb ? page.webStages : page.nativeStages;
        if (stages != null && !stages.isEmpty()) {
            // Filter the pages
            for (Stage stage : stages) {
                // Stages at or over their shown limit are left out; a stage with no frequency or
                // with shownLimit -1 is kept.
                if (!page.isWeb && !isNativeLimitReached(stage)) result.add(stage);
                if (page.isWeb && !isWebLimitReached(stage)) result.add(stage);
            }
        }

        // Set filtered pages
        if (!isWeb) nativePages = result;
        else webPages = result;
    }

    public Page getContext(boolean isWeb) {
        if (isWeb) return webContext;
        else return nativeContext;
    }

    public Page getLastContext() {
        return lastContext;
    }

    public void reset() {
        CoreLogger.logCore("PageManager reset()");

        clearPages();
    }

    public void clearPages() {
        // Clear all pages
        nativePages = new ArrayList<>();
        webPages = new ArrayList<>();

        // Clear context
        nativeContext = null;
        webContext = null;
        lastContext = null;
    }

    public void clearCounts() {
        shownCounts.clear();
    }

    public List<Stage> getPages(boolean isWeb) {
        return isWeb ? webPages : nativePages;
    }

    public int getContextId(boolean isWeb) {
        return isWeb ? getWebId() : getNativeId();
    }

    @Override
    public boolean isNativeLimitReached(Stage stage) {
        // Without a native context no count key can be built, so nothing counts as limited. With
        // shownLimit 2 and two earlier incrementPageCount calls for this host, context and stage,
        // 2 >= 2 means the limit is reached.
        if (nativeContext == null) return false;

        if (stage.frequency != null
                && stage.frequency.shownLimit != -1) {
            return getShownCount(currentHostId(), nativeContext.id, stage.id, "native")
                    >= stage.frequency.shownLimit;
        }

        return false;
    }

    @Override
    public boolean isWebLimitReached(Stage stage) {
        // Web counterpart of the native check, using the "web" prefix and the web context id.
        if (webContext == null) return false;

        if (stage.frequency != null
                && stage.frequency.shownLimit != -1) {
            return getShownCount(currentHostId(), webContext.id, stage.id, "web")
                    >= stage.frequency.shownLimit;
        }

        return false;
    }

    @Override
    public void removePage(Stage stage) {
        if (stage == null) return;

        // A web stage is searched in webPages first; if no id matches there, the search continues
        // in nativePages.
        if (stage.isWeb) {
            // Remove a page from the web pages list
            if (webPages == null || webPages.isEmpty()) return;
            for (Stage p : webPages) {
                if (stage.id == p.id) {
                    webPages.remove(stage);
                    return;
                }
            }
        }

        // Remove a page from the native pages list
        if (nativePages == null || nativePages.isEmpty()) return;
        for (Stage s : nativePages) {
            if (stage.id == s.id) {
                nativePages.remove(stage);
                return;
            }
        }
    }

    @Override
    public void refresh() {
        host.onPagesChanged();
    }

    @Override
    public void incrementPageCount(Stage stage) {
        // Counts only while that side's context is set, using the same key layout the limit checks
        // read, so counts under one context id never affect another.
        if (stage == null) return;
        if (!stage.isWeb) {
            // Native stage
            if (nativeContext == null) return;
            // Increment stage count for the context
            String key = buildCountKey(currentHostId(), nativeContext.id, stage.id, "native");
            incrementCount(key);
        } else {
            // Web stage
            if (webContext == null) return;
            // Increment stage count for the context
            String key = buildCountKey(currentHostId(), webContext.id, stage.id, "web");
            incrementCount(key);
        }
    }
    //endregion

    public boolean isContextChanged(boolean web, Page page) {
        Page oldContext = getContext(web);

        // No held context counts as a change; otherwise ids are compared, so page must be non-null
        // here.
        if (oldContext == null) return true;

        return oldContext.id != page.id;
    }

    /**
     * Drops one stage's shown count so its limit starts over. The native context takes precedence,
     * and the web key is used only when no native context is set.
     */
    public void removeShown(int id) {
        String prefix = null;
        Page actualContext = null;

        if (nativeContext != null) {
            actualContext = nativeContext;
            prefix = "native";
        }
        else if (webContext != null) {
            actualContext = webContext;
            prefix = "web";
        }

        if (actualContext == null) return;



        String key = buildCountKey(currentHostId(), actualContext.id, id, prefix);
        shownCounts.remove(key);
    }
}
