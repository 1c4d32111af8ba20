package filter;

import app.model.MapFilter;

import java.util.ArrayList;

/**
 * Holds the apps map's filter for the whole process: the filter type and the ids chosen in it.
 */
public class FilterManager {
    private static FilterManager instance;

    private MapFilter filter;
    private ArrayList<Integer> ids;

    /**
     * Created on first use; the same instance then serves the whole process.
     */
    public static FilterManager getInstance() {
        if (instance == null) {
            instance = new FilterManager();
        }
        return instance;
    }

    public static void reset() {
        getInstance().setFilter(null, null);
    }

    /**
     * The list is kept as given, so later changes by the caller show in getIds and getFilterQuery.
     */
    public void setFilter(MapFilter filter, ArrayList<Integer> ids) {
        this.filter = filter;
        this.ids = ids;
    }

    public MapFilter getFilter() {
        return filter;
    }

    public ArrayList<Integer> getIds() {
        return ids;
    }

    /**
     * The condition the filter builds from the chosen ids, "" with no filter.
     */
    public String getFilterQuery() {
        // With no filter the condition is empty, which ItemParser reads as no extra condition.
        return filter == null ? "" : filter.buildQuery(ids);
    }
}
