package app.repository;

import app.data.ImageRecord;
import app.data.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.MapItem;

/**
 * The resources (recurso rows, once each) as map items, sorted by name.
 */
public class ResourceRepository {

    /**
     * Resources whose name holds the text, ignoring case; "" gives all of them.
     */
    public List<MapItem> search(String q) {
        List<MapItem> items = new ArrayList<>();
        for (Resource r : Resource.findFiltered(null, true, null)) {
            // q must not be null; "" is contained in every name, so it keeps all resources.
            if (r.name.toUpperCase().contains(q.toUpperCase())) {
                items.add(new MapItem(r.resourceId, r.latitude, r.longitude, r.appCode, r.name, r.categoryName, r.appName, ImageRecord.categoryImageUrl(r.icon), r.resourceId));
            }
        }
        // compareTo is case-sensitive: names starting in lower case sort after all upper-case
        // ones.
        Collections.sort(items, (a, b) -> a.getTitle().compareTo(b.getTitle()));
        return items;
    }
}
