package com.dravedex.guias.alpelupe;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravedex.guias.descubremurcia.R;

/**
 * Base activity for activities showing a grid in a recycler view.
 * 
 */
public abstract class BaseGridActivity extends BaseActivity {
	private int columns = 0;
	private int extraColumns = 0;
	private RecyclerView.LayoutManager layoutManager = null;
	protected RecyclerView recyclerView;


	/** Calculate number of columns
	 */
	private void computeColumns() {
		// get configured value
		int columnCount = getResources().getInteger(R.integer.grid_columns);
		// Column count is the configured grid_columns resource plus extraColumns. For example, 2
		// configured plus 1 extra gives 3.
		columns = columnCount + extraColumns;
	}	


	/**
	 * Initialize main elements for recycler view 
	 */
	private void setupRecycler() {
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		// calculate columns (if not yet done)
		if (columns<1) {
			computeColumns();
		}
		if (layoutManager==null) {
			layoutManager = new GridLayoutManager(this, columns);
		}
		// scroll to top
		layoutManager.scrollToPosition(0);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
	}

	/** Override to setup grid adapter..
	 * Override para establecer el adaptador de la cuadrícula.
	 *
     */
	protected abstract void setupAdapter();

	/** Load data for the grid
	 * Carga de datos para la cuadrícula.
     */
	protected abstract void loadData();


	/** Basic setup
	 * Inicialización básica para la cuadrícula.
     */
	@Override
	protected void initContent() {
		// Order matters: the recycler and layout manager must exist before the adapter is set, and
		// the adapter before data is loaded.
		setupRecycler();
		setupAdapter();
		loadData();
	}

}
