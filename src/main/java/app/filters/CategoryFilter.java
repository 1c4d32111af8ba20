/*
 * Provides a map filter over accommodation types. getItems lists one unchecked item per distinct
 * type row that has an article (id_articulo > 0). buildQuery maps the checked type ids to the
 * articles those types point to and returns an "a.articulo IN (...)" condition. An empty selection
 * returns an empty string, meaning no condition.
 */
package app.filters;

import app.data.AccommodationType;
import app.model.MapFilter;
import app.model.FilterItem;
import app.util.AppContext;
import app.util.ObjectUtil;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CategoryFilter implements MapFilter {

    @Override
    public String getTitle() {
        return AppContext.getContext().getString(R.string.category_filter);
    }

    @Override
    public List<FilterItem> getItems() {
        List<FilterItem> items = new ArrayList<>();
        List<AccommodationType> types = AccommodationType.distinctById(AccommodationType.find("id_articulo > 0"));
        for (AccommodationType t: types) {
            FilterItem i = new FilterItem();
            i.setId(t.id);
            i.setName(t.name);
            i.setChecked(false);
            items.add(i);
        }
        return items;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public String buildQuery(List<Integer> ids) {
        // With a selection, 0 keeps the article list non-empty even if no type matches
        List<Integer> val = ids.size() > 0 ? new ArrayList<Integer>(Arrays.asList(0)) : new ArrayList<Integer>();
        List<AccommodationType> types = AccommodationType.find("tipo_alojamiento_id IN (" + ObjectUtil.joinList(",", ids) + ")");
        for (AccommodationType t: types) {
            // Type rows without a linked article are skipped, so only positive article ids reach
            // the clause.
            if (t.articleId > 0) {
                val.add((int) t.articleId);
            }
        }
        // For example, ids [3], whose rows point to articles 12 and 15, give "a.articulo IN
        // (0,12,15)", while no ids gives "".
        return val.size() > 0 ? "a.articulo IN (" + ObjectUtil.joinList(",", val) + ")" : "";
    }
}
