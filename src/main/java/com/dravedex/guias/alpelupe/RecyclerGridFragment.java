/*
 * Base class for grid lists: setupViews builds the RecyclerView with a GridLayoutManager whose
 * column count is the grid_columns resource plus extraColumns, then calls the subclass's initData
 * and initListeners in that order. The column count and layout manager are made once and reused on
 * later setups, and the list is scrolled back to the top each time.
 */
package com.dravedex.guias.alpelupe;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravedex.guias.descubremurcia.R;

public abstract class RecyclerGridFragment extends BaseFragment {

    protected RecyclerView recyclerView;
    private int columns = 0;
    private int extraColumns = 0;
    private RecyclerView.LayoutManager layoutManager = null;

    private void updateColumnCount() {
        columns = getResources().getInteger(R.integer.grid_columns) + extraColumns;
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        // A count below 1 means it has not been computed yet; for example grid_columns 2 plus 0
        // extra gives 2 columns.
        if (columns < 1) updateColumnCount();
        // The layout manager is created once and reused when the views are set up again, while
        // scrollToPosition returns the list to its first item.
        if (layoutManager == null) layoutManager = new GridLayoutManager(activity, columns);
        layoutManager.scrollToPosition(0);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    protected void setupViews() {
        setupRecyclerView();
        initData();
        initListeners();
    }

    protected abstract void initData();
    protected abstract void initListeners();
}
