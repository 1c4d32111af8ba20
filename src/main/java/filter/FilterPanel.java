package filter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.Article;
import app.filters.CategoryFilter;
import app.filters.ExperienceFilter;
import app.filters.RegionFilter;
import app.filters.StateFilter;
import app.model.MapFilter;

import com.dravedex.guias.alpelupe.map.filter.view.ActivityDialogFilter;
import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import items.ItemParser;

/**
 * The apps map's filter menu: one row per filter type in the container. A row opens
 * ActivityDialogFilter for that filter (request 9000, whose result the activity forwards to the
 * map), with the ids chosen before in it checked.
 */
public class FilterPanel {
    private final Activity activity;
    private final View container;

    public FilterPanel(Activity activity, View container) {
        this.activity = activity;
        this.container = container;

        // The region filter offers the provinces that hold map items.
        List<Integer> provinces = new ArrayList<>();
        // Each province is listed once, in the order its first article comes back.
        for (Article a : Article.getArticles(ItemParser.APP_ITEMS)) {
            if (!provinces.contains(a.provinceId)) provinces.add(a.provinceId);
        }
        // The rows appear in the order of this list.
        List<MapFilter> filters = Arrays.asList(new CategoryFilter(), new ExperienceFilter(), new RegionFilter(provinces), new StateFilter());
        for (MapFilter filter : filters) {
            // Inflated with the container only for its layout params and not attached; the row is
            // added below.
            View row = activity.getLayoutInflater().inflate(R.layout.action_button, (ViewGroup) container, false);
            ((TextView) row.findViewById(R.id.tvAction)).setText(filter.getTitle());
            // The lambda captures this pass's filter, so each row opens its own filter.
            row.setOnClickListener(view -> openFilter(filter));
            ((ViewGroup) container).addView(row);
        }
    }

    /**
     * Shows or hides the filter rows.
     */
    public void open() {
        // Toggles, so a second call hides the rows again.
        container.setVisibility(container.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void reset() {
        // Clears the filter shared by the whole process, not only this panel's.
        FilterManager.reset();
    }

    private void openFilter(MapFilter filter) {
        FilterManager manager = FilterManager.getInstance();
        Intent intent = ActivityDialogFilter.createIntent(activity);
        intent.putExtra("filter", filter);
        // Earlier choices are pre-checked only when the opened filter is of the same class as the
        // stored one; ids of another filter type are not passed.
        if (manager.getFilter() != null && manager.getFilter().getClass() == filter.getClass()) {
            intent.putIntegerArrayListExtra("filterDefault", manager.getIds());
        }
        // The activity recognises the result by this request code before forwarding it to the map.
        activity.startActivityForResult(intent, 9000);
    }
}
