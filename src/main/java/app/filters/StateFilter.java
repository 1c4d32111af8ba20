/*
 * Builds a two-level filter: autonomous communities as groups, each holding its provinces as
 * children. It lists only provinces that have an article with non-zero coordinates, an app code
 * and a positive province. These are collected into a set and grouped by community id, and the
 * communities are then queried from that map's keys. buildQuery filters only on province codes.
 */
package app.filters;

import app.data.Article;
import app.data.Community;
import app.data.Province;
import app.model.MapFilter;
import app.model.FilterItem;
import app.util.AppContext;
import app.util.ObjectUtil;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StateFilter implements MapFilter {

    @Override
    public String getTitle() {
        return AppContext.getContext().getString(R.string.state_filter);
    }

    private FilterItem toItem(Province province) {
        FilterItem item = new FilterItem();
        item.setId(province.code);
        item.setName(province.name);
        item.setChecked(false);
        return item;
    }

    @Override
    public List<FilterItem> getItems() {
        // The set keeps each province once, however many articles it has.
        Set<Integer> prov = new HashSet<>();
        List<Article> articles = Article.getArticles("a.latitud<>0 AND a.longitud<>0 AND a.codigo_app is not null AND a.provincia>0");
        for (Article a : articles) {
            prov.add(a.provinceId);
        }

        Map<Integer, List<Province>> map = new HashMap<>();
        List<Province> provinces = Province.findAll("provincia IN (" + ObjectUtil.joinList(",", new ArrayList<>(prov)) + ")");
        for (Province p : provinces) {
            // Provinces are bucketed by community, keeping the order in which the province query
            // returned them.
            if (!map.containsKey(p.autonomousCommunityId)) {
                map.put(p.autonomousCommunityId, new ArrayList<Province>());
            }
            map.get(p.autonomousCommunityId).add(p);
        }

        List<FilterItem> result = new ArrayList<>();
        List<Community> communities = Community.query("comunidad_autonoma IN (" + ObjectUtil.joinList(",", new ArrayList<>(map.keySet())) + ")");
        for (Community c : communities) {
            FilterItem item = new FilterItem();
            // Group items use the community id offset by 100
            item.setId(c.id + 100);
            item.setName(c.name);
            item.setChecked(false);
            List<FilterItem> children = new ArrayList<>();
            // c.id is looked up among the keys that built the community query, so a community with
            // no bucket would make this get return null.
            for (Province p : map.get(c.id)) {
                children.add(toItem(p));
            }
            item.setChildren(children);
            result.add(item);
        }

        return result;
    }

    @Override
    public boolean isGrouped() {
        return true;
    }

    @Override
    public String buildQuery(List<Integer> levelZeroIds) {
        // The ids are used as province codes, the ids of the child items. A group id (community
        // plus 100) would be matched against provincia as it is.
        return levelZeroIds.size() > 0 ? "provincia IN (" + ObjectUtil.joinList(",", levelZeroIds) + ")" : "";
    }
}
