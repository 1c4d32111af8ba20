/*
 * Lets the user tick entries of a map filter and returns the ticked ids to the caller. The filter
 * and an optional list of preselected ids arrive in the intent. onCreate chooses between a flat
 * recycler list and an expandable grouped list, marks the defaults in selectedItems and builds the
 * matching adapter. Taps toggle entries in selectedItems. OK turns every entry still set to true
 * into the "filterResults" id list and returns it with the filter under RESULT_OK.
 */
package com.dravedex.guias.alpelupe.map.filter.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.filter.CategoryFilterAdapter;
import app.filter.GroupedFilterAdapter;

import app.util.FontUtil;
import app.util.ObjectUtil;

import com.dravedex.guias.alpelupe.BaseGridActivity;
import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.model.MapFilter;
import app.model.FilterItem;
import app.model.ItemActionListener;

import filter.FilterManager;

public class ActivityDialogFilter extends BaseGridActivity implements ItemActionListener, View.OnClickListener {

    private MapFilter filter;
    /**
     * Holds every entry that has been touched, with its current state. Deselected entries stay in
     * the map as false instead of being removed.
     */
    private HashMap<FilterItem, Boolean> selectedItems;
    private RecyclerView.Adapter recyclerAdapter;
    private ExpandableListView expandableList;
    private GroupedFilterAdapter expandableAdapter;

    public static Intent createIntent(Context ctx) {
        return new Intent(ctx, ActivityDialogFilter.class);
    }

    private void sendResult() {
        ArrayList<Integer> selection = new ArrayList<>();
        for (Map.Entry<FilterItem, Boolean> entry : selectedItems.entrySet()) {
            if (entry.getValue()) {
                // Example: {id 5 = true, id 7 = false} gives [5]. The id is narrowed to int, and
                // HashMap iteration leaves the order of the list undefined.
                selection.add((int) entry.getKey().getId());
            }
        }
        Intent data = new Intent();
        data.putExtra("filter", filter);
        data.putIntegerArrayListExtra("filterResults", selection);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void loadDefaultSelection() {
        // Replaces the map that setupAdapter created, so loadData has to run after this to build
        // the adapters with the defaults.
        selectedItems = new HashMap<>();
        ArrayList<Integer> ids = getIntent().getIntegerArrayListExtra("filterDefault");
        if (ids != null) {
            for (FilterItem filterItem : filter.getItems()) {
                for (Integer id : ids) {
                    if ((int) filterItem.getId() == id) {
                        selectedItems.put(filterItem, true);
                    }
                    // Each default id is checked against top-level items and their direct
                    // children. For example, ids [3] marks a child with id 3 even when its parent
                    // is not selected. A null child list counts as empty.
                    for (FilterItem child : ObjectUtil.firstNonNull(filterItem.getChildren(), new ArrayList<FilterItem>())) {
                        if ((int) child.getId() == id) {
                            selectedItems.put(child, true);
                        }
                    }
                }
            }
        }
    }

    private void loadFilter() {
        filter = (MapFilter) getIntent().getSerializableExtra("filter");
        // A missing filter falls back to showing the flat list view.
        if (filter == null || !filter.isGrouped()) { // Filtro normal
            expandableList.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            expandableList.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initContent() {
        // The layout goes in first, because findViewById finds nothing until content is set. The
        // header lookups go through the window's decor view.
        setContentView(R.layout.activity_dialog_filter);
        super.initContent();
        expandableList = findViewById(R.id.expandableView);
        View header = getWindow().getDecorView();
        FontUtil.applyTypeface(header, R.id.tvCancel, "Anivers.otf").setOnClickListener(this);
        FontUtil.applyTypeface(header, R.id.tvOK, "Anivers.otf").setOnClickListener(this);
    }

    @Override
    protected void setupAdapter() {
        selectedItems = new HashMap<>();
    }

    @Override
    protected void loadData() {
        if (filter == null) {
            return;
        }
        if (!filter.isGrouped()) { // Filtro normal
            recyclerAdapter = new CategoryFilterAdapter(this, filter, selectedItems, this);
            recyclerView.setAdapter(recyclerAdapter);
        } else {
            expandableAdapter = new GroupedFilterAdapter(this, filter, selectedItems, this);
            expandableList.setAdapter(expandableAdapter);
            // Divider height is given in pixels.
            expandableList.setDividerHeight(8);
            expandableAdapter.expandSelectedGroups(expandableList);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCancel:
                // Finishing without setResult leaves the caller with RESULT_CANCELED.
                finish();
                break;
            case R.id.tvOK:
                sendResult();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        edgeToEdge = false;
        super.onCreate(savedInstanceState);
        // Order matters: loadFilter supplies the filter that loadDefaultSelection walks, and
        // loadData builds the adapter from the finished selection.
        loadFilter();
        loadDefaultSelection();
        FilterManager.reset();
        loadData();
    }

    @Override
    public void onItemClick(View view, Object item, int position) {
        // A tap on the row or on its check toggles the item; findViewById gives the check itself
        // when it was the check that was tapped.
        if (item instanceof FilterItem) {
            // An item with no entry counts as unselected. The check image then shows the new
            // state, so current false switches to the selected drawable.
            boolean current = ObjectUtil.firstNonNull(selectedItems.get(item), false);
            selectedItems.put((FilterItem) item, !current);
            ((ImageView) view.findViewById(R.id.ivCheck)).setImageResource(current ? R.drawable.cb_categoria_sel_no : R.drawable.cb_categoria_sel_si);
        }
    }
}
