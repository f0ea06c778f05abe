/*
 * Indexes FilteredView records by id in a map that starts with the root entry and grows through
 * put.
 */
package is.leap.android.core.data.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilteredViewHierarchy {

    public final Map<String, FilteredView> filteredViewMap;

    /**
     * The root is stored under the caller's rootViewID, which need not equal filteredView.id.
     */
    public FilteredViewHierarchy(String rootViewID, FilteredView filteredView) {
        Map<String, FilteredView> filteredViewMap = new HashMap<>();
        filteredViewMap.put(rootViewID, filteredView);
        this.filteredViewMap = filteredViewMap;
    }


    /**
     * Ids with no entry are skipped, so the result keeps the order of ids but can be shorter. For
     * example, [root, x] with x unknown yields one view.
     */
    public List<FilteredView> getFilteredViews(List<String> ids) {
        List<FilteredView> filteredViewList = new ArrayList<>();
        FilteredView filteredView;

        for (String id : ids) {
            filteredView = filteredViewMap.get(id);

            if (filteredView == null) {
                continue;
            }

            filteredViewList.add(filteredView);
        }

        return filteredViewList;
    }

    public FilteredView getFilteredView(String id) {
        return filteredViewMap.get(id);
    }

    /**
     * Replaces any view already stored under the same id.
     */
    public void put(String id, FilteredView filteredView) {
        filteredViewMap.put(id, filteredView);
    }
}
