package items;

import app.data.Article;
import app.data.Category;
import app.data.ImageRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.MapItem;

/**
 * Reads the apps map's items: the articles with a position, an app code and a province, narrowed
 * by the filter's condition. Each gets its category's map icon.
 */
public class ItemParser {
    /**
     * Raw SQL condition on the article alias a; filter conditions are appended to it with AND.
     */
    public static final String APP_ITEMS = "a.latitud<>0 AND a.longitud<>0 AND a.codigo_app is not null AND a.provincia>0";

    public List<MapItem> parse(String filterQuery) {
        HashMap<Long, String> icons = new HashMap<>();
        for (Category category : Category.query(null)) {
            icons.put(category.id, ImageRecord.categoryImageUrl(category.image3));
        }

        List<MapItem> items = new ArrayList<>();
        // A null or empty query leaves the base condition alone; a query X gives the base
        // condition followed by " AND X".
        String where = filterQuery == null || filterQuery.isEmpty() ? APP_ITEMS : APP_ITEMS + " AND " + filterQuery;
        for (Article a : Article.getArticles(where)) {
            // An article whose category is missing gets a null icon; the last 0 is the resourceId.
            items.add(new MapItem(a.id, a.latitude, a.longitude, a.appCode, a.name, a.sector, a.description, icons.get(a.categoryId), 0));
        }
        return items;
    }
}
