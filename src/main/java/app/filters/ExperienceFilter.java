/*
 * Provides a map filter over experience tags, parallel to the category filter. Items carry the
 * tag's description and icon as well as its name. buildQuery turns checked tag ids into an
 * "a.articulo IN (...)" condition over the articles tagged with them. An empty selection returns
 * an empty string.
 */
package app.filters;

import app.data.Tag;
import app.model.MapFilter;
import app.model.FilterItem;
import app.util.AppContext;
import app.util.ObjectUtil;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExperienceFilter implements MapFilter {

    @Override
    public String getTitle() {
        return AppContext.getContext().getString(R.string.experience_filter);
    }

    @Override
    public List<FilterItem> getItems() {
        List<FilterItem> items = new ArrayList<>();
        // distinctById collapses the tag rows, one per linked article, into one item per tag.
        for (Tag tag : Tag.distinctById(Tag.find("id_articulo > 0"))) {
            FilterItem item = new FilterItem();
            item.setId(tag.id);
            item.setName(tag.name);
            item.setDescription(tag.description);
            item.setIcon(tag.icon);
            item.setChecked(false);
            items.add(item);
        }
        return items;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public String buildQuery(List<Integer> ids) {
        // With a selection, 0 keeps the article list non-empty even if no tag matches
        List<Integer> val = ids.size() > 0 ? new ArrayList<Integer>(Arrays.asList(0)) : new ArrayList<Integer>();
        // A tag id may appear in several rows, one per article, and each row with a positive
        // article id adds that article. A selection that matches no rows still yields "a.articulo
        // IN (0)".
        for (Tag t: Tag.find("tag_id IN (" + ObjectUtil.joinList(",", ids) + ")")) {
            if (t.articleId > 0) {
                val.add((int) t.articleId);
            }
        }
        return val.size() > 0 ? "a.articulo IN (" + ObjectUtil.joinList(",", val) + ")" : "";
    }
}
