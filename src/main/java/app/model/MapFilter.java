package app.model;

import java.io.Serializable;
import java.util.List;

/**
 * One filter type of the apps map: it lists its items (grouped with children or flat) and turns
 * the selected ids into a SQL condition on the map items, "" when nothing is selected.
 */
public interface MapFilter extends Serializable {
    String getTitle();

    List<FilterItem> getItems();

    boolean isGrouped();

    /**
     * ids are the selected item ids; an empty list gives "".
     */
    String buildQuery(List<Integer> ids);
}
