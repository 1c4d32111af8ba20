/*
 * Provides a map filter over provinces, limited to the province codes passed to the constructor.
 * getItems builds the province query from those codes and narrows it by community only when
 * communityIds is non-null and non-empty. The item ids are province codes, so buildQuery feeds the
 * checked ids straight into a "provincia IN (...)" condition.
 */
package app.filters;

import app.data.Province;
import app.model.MapFilter;
import app.model.FilterItem;
import app.util.AppContext;
import app.util.ObjectUtil;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.List;

public class RegionFilter implements MapFilter {

    private List<Integer> provinceIds;
    private List<Integer> communityIds;

    public RegionFilter(List<Integer> provinceIds) {
        this.provinceIds = provinceIds;
    }

    @Override
    public String getTitle() {
        return AppContext.getContext().getString(R.string.region_filter);
    }

    @Override
    public List<FilterItem> getItems() {
        List<FilterItem> items = new ArrayList<>();
        // provinceIds comes from the constructor and is used as given, so it must be non-null
        // before getItems runs.
        String query = "provincia IN (" + ObjectUtil.joinList(",", provinceIds) + ")";
        if (communityIds != null && communityIds.size() > 0) {
            query += " AND id_comunidad_autonoma IN (" + ObjectUtil.joinList(",", communityIds) + ")";
        }
        for (Province province : Province.findAll(query)) {
            FilterItem item = new FilterItem();
            item.setId(province.code);
            item.setName(province.name);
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
        // Selected ids are province codes, because getItems sets each item id to province.code. No
        // selection returns "", meaning no condition.
        return ids.size() > 0 ? "provincia IN (" + ObjectUtil.joinList(",", ids) + ")" : "";
    }
}
