/*
 * Builds a two-level expandable list for a MapFilter. The constructor copies each top-level item's
 * children into childrenByGroup under its title and keeps the titles in order in groupTitles; the
 * list view then reads groups by index through groupTitles and rows through that map. Only a
 * child's check image forwards taps, passing the child and its index inside its group to the
 * ItemActionListener. Selections are only read here, both to draw check images and in
 * expandSelectedGroups, which opens each group holding a selected item.
 */
package app.filter;

import app.util.FontUtil;
import app.util.ObjectUtil;
import app.data.ImageRecord;
import app.model.MapFilter;
import app.model.FilterItem;
import app.model.ItemActionListener;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two-level adapter: each top-level item of the MapFilter becomes a group keyed by its title, and
 * its children become the rows. Groups are looked up by title, so two top-level items with the
 * same title share one map entry, and getGroupCount follows the map size rather than the title
 * list.
 */
public class GroupedFilterAdapter extends BaseExpandableListAdapter {
    private Context context;
    private ItemActionListener listener;

    private MapFilter categories;
    private final HashMap<FilterItem, Boolean> selections;

    /**
     * A repeated title overwrites the earlier entry while groupTitles keeps both. Example: titles
     * A, B, A give a map of size 2 and a title list of size 3, so getGroupCount is 2 and group 0
     * shows the children of the second A.
     */
    private HashMap<String, ArrayList<FilterItem>> childrenByGroup;
    private List<String> groupTitles;

    public
    GroupedFilterAdapter(final Context context, final MapFilter categories, final HashMap<FilterItem, Boolean> selections, final ItemActionListener listener) {
        super();

        this.context = context;
        this.categories = categories;
        this.selections = ObjectUtil.firstNonNull(selections, new HashMap<>());
        this.listener = listener;

        this.childrenByGroup = new HashMap<>();
        this.groupTitles = new ArrayList<>();

        // Unlike the flat adapter, a null MapFilter, item list or child list fails here; the
        // children are copied into new lists.
        for (FilterItem item: categories.getItems()) {

            ArrayList<FilterItem> children = new ArrayList<>();

            for (FilterItem child: item.getChildren()) {
                children.add(child);
            }

            this.groupTitles.add(item.getTitle());
            this.childrenByGroup.put(item.getTitle(), children);
        }
    }

    /**
     * The position passed on is the child's index within its group, not a position in the whole
     * list.
     */
    private void onChildClick(FilterItem item, int position, View view) {
        this.listener.onItemClick(view, item, position);
    }

    public void expandSelectedGroups(ExpandableListView categoriesExpandableListView) {

        // Expand every group that contains a selected item
        for (Map.Entry<FilterItem, Boolean> entry: this.selections.entrySet()) {
            // Entries set to false are skipped; each true entry is checked against every child of
            // every group.
            if (entry.getValue()) {
                for (String groupTitle: this.groupTitles) {
                    boolean found = false;
                    for (FilterItem child: this.childrenByGroup.get(groupTitle)) {
                        // Matches by getId, not by the map's key lookup, so any child with the
                        // selected item's id counts.
                        if (entry.getKey().getId() == child.getId()) {
                            found = true;
                        }
                    }
                    if (found) {
                        // indexOf returns the first index with this title, so with duplicate
                        // titles only the first such group is expanded.
                        categoriesExpandableListView.expandGroup(this.groupTitles.indexOf(groupTitle));
                    }
                }
            }
        }
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {
        return childrenByGroup.get(groupTitles.get(listPosition)).get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // The index within the group serves as the id; hasStableIds returns false, so these ids
        // are not kept stable across data changes.
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, int expandedListPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        FilterItem item = (FilterItem) getChild(listPosition, expandedListPosition);

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the layout_ attributes on the layout's root are
            // not applied.
            convertView = layoutInflater.inflate(R.layout.item_filter, null);
        }

        // No holder is kept: the views are looked up and the typeface applied on every call.
        ImageView checkImage = convertView.findViewById(R.id.ivCheck);
        ImageView iconImage = convertView.findViewById(R.id.iv);
        TextView titleText = FontUtil.applyTypeface(convertView, R.id.tvTitle, "Anivers.otf");
        TextView subtitleText = FontUtil.applyTypeface(convertView, R.id.tvSubtitle, "Anivers.otf");

        // The click listener is replaced on each call so a reused view reports the item and
        // position it now shows.
        checkImage.setOnClickListener(view -> onChildClick(item, expandedListPosition, view));

        // A missing or null selection entry shows unchecked, as in the flat adapter.
        Boolean checked = ObjectUtil.firstNonNull(this.selections.get(item), false);
        checkImage.setImageResource(checked ? R.drawable.cb_categoria_sel_si : R.drawable.cb_categoria_sel_no);

        ImageRecord.showTag(iconImage, item);

        if (item.getTitleImage() != null) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(Html.fromHtml(item.getTitle()));
        }

        // A null subtitle becomes "", so null and empty both hide the subtitle view.
        final String subtitle = ObjectUtil.firstNonNull(item.getSubtitle(), "");

        if (!subtitle.isEmpty()) {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(Html.fromHtml(item.getSubtitle()));
        } else {
            subtitleText.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        // Looks up by title, so two groups with the same title report the size of the same list.
        return this.childrenByGroup.get(this.groupTitles.get(listPosition)).size();
    }

    @Override
    public Object getGroup(int listPosition) {
        return this.groupTitles.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        // Uses the map size, which equals the title count only when all titles differ.
        return this.childrenByGroup.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String listTitle = (String) getGroup(listPosition);

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.item_group, null);
        }

        // setPadding is in pixels: a collapsed group gets 20 below it to space the groups, and an
        // expanded one none so its children follow directly.
        if (isExpanded) {
            convertView.setPadding(0, 0, 0, 0);
        } else {
            convertView.setPadding(0, 0, 0, 20);
        }

        TextView listTitleTextView = FontUtil.applyTypeface(convertView, R.id.listTitle, "Anivers.otf");
        listTitleTextView.setText(listTitle);

        ImageView imageView = convertView.findViewById(R.id.arrow);
        imageView.setImageResource(isExpanded ? R.drawable.white_chevron_down : R.drawable.white_chevron_right);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        // Every child row counts as selectable by the list view, while taps reach the listener
        // only through the check image.
        return true;
    }
}
