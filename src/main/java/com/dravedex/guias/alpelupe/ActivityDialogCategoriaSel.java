package com.dravedex.guias.alpelupe;

import app.data.Category;
import app.list.CheckedCategoryAdapter;
import app.util.FontUtil;
import app.util.ObjectUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.model.ItemActionListener;

/**
 * Dialog for selecting which categories to filter results by.
 * Displays categories with checkboxes for multi-selection and allows users
 * to toggle selections before confirming the filter.
 */
public class ActivityDialogCategoriaSel extends BaseGridActivity implements ItemActionListener, View.OnClickListener {
    private TextView okButton;
    private ArrayList<Integer> filterCategoryIds;
    private boolean allDefaultSelected = false;
    private ArrayList<Category> categories;
    private HashMap<Category, Boolean> checkedStates = new HashMap<>();
    private CheckedCategoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read the intent extras before super.onCreate, which presumably runs the setup hooks that
        // use filterCategoryIds and allDefaultSelected.
        edgeToEdge = false;
        filterCategoryIds = getIntent().getIntegerArrayListExtra("categoriasFiltro");
        allDefaultSelected = getIntent().getBooleanExtra("allDefaultSelected", false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.activity_dialog_categoria_sel);
        super.initContent();

        // Initialize UI components
        View contentView = getWindow().getDecorView();
        FontUtil.applyTypeface(contentView, R.id.tvCancel, "Anivers.otf")
                .setOnClickListener(this);
        FontUtil.applyTypeface(contentView, R.id.tvOK, "Anivers.otf")
                .setOnClickListener(this);

        this.okButton = contentView.findViewById(R.id.tvOK);

        updateOkButton();
    }

    /**
     * Loads the top-level categories and initializes checked states for each.
     * If allDefaultSelected is true, all categories start checked.
     * Otherwise, only previously selected categories start checked.
     */
    @Override
    protected void setupAdapter() {
        // The ids returned here are excluded from the query despite the method name; an empty list
        // adds no NOT IN clause, so all top-level rows are kept.
        ArrayList<Long> hiddenIds = Category.getVisibleIds();
        String condition = "padre=1";
        if (hiddenIds.size() > 0) {
            condition += " AND categoria NOT IN ("+ ObjectUtil.joinList(",", hiddenIds) +")";
        }
        // Only rows with padre=1 are listed, so the dialog offers top-level categories only.
        this.categories = Category.query(condition);

        checkedStates = new HashMap<>();
        for (Category category : this.categories) {
            // With allDefaultSelected false, filterCategoryIds must be non-null or this throws.
            // The id is narrowed to int so it matches the Integer elements of the list.
            boolean isChecked = allDefaultSelected || filterCategoryIds.contains((int) category.id);
            checkedStates.put(category, isChecked);
        }
    }

    /**
     * Attaches the adapter with the categories and their checked states.
     */
    @Override
    protected void loadData() {
        adapter = new CheckedCategoryAdapter(this, categories, checkedStates, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Handles item child clicks (checkbox toggling).
     * Updates the checked state and the visual checkbox icon.
     */
    @Override
    public void onItemClick(View childView, Object viewModel, int position) {
        if (!(viewModel instanceof Category)) {
            return;
        }
        Category category = (Category) viewModel;
        if (childView.getId() == R.id.ivCheck) {
            // Unboxing assumes every shown category was put in checkedStates by setupAdapter; a
            // missing key would throw here.
            boolean checked = checkedStates.get(category);
            checkedStates.put(category, !checked);
            ((ImageView)(childView)).setImageResource(checked ? R.drawable.cb_categoria_sel_no : R.drawable.cb_categoria_sel_si);

            updateOkButton();
        }
    }

    /**
     * Confirms the selection and returns the list of selected category IDs.
     * Sets RESULT_OK and closes the dialog.
     */
    private void confirmSelection() {
        ArrayList<Integer> selectedCategoryIds = new ArrayList<>();
        for (Map.Entry<Category,Boolean> entry : checkedStates.entrySet()) {
            if (entry.getValue()) {
                selectedCategoryIds.add((int) entry.getKey().id);
            }
        }

        Intent resultIntent = new Intent();
        resultIntent.putIntegerArrayListExtra("categoriasFiltro", selectedCategoryIds);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Cancels the selection and returns an empty list.
     * Sets RESULT_CANCELED and closes the dialog.
     */
    private void cancelSelection() {
        Intent resultIntent = new Intent();
        resultIntent.putIntegerArrayListExtra("categoriasFiltro", new ArrayList<Integer>());
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    @Override
    public  void onClick(View clickedView) {
        int viewId = clickedView.getId();
        if (viewId == R.id.tvCancel) {
            cancelSelection();
        } else if (viewId == R.id.tvOK) {
            confirmSelection();
        }
    }

    /**
     * Detaching the listener disables OK whenever nothing is checked, so confirmSelection can
     * never return an empty list. Must run after okButton is assigned in initContent.
     */
    private void updateOkButton() {
        boolean showAsActive = false;
        for (Map.Entry<Category,Boolean> entry : checkedStates.entrySet()) {
            if (entry.getValue()) {
                showAsActive = true;
            }
        }

        // Update button clickable state
        if (showAsActive) {
            this.okButton.setOnClickListener(this);
        } else {
            this.okButton.setOnClickListener(null);
        }

        // Grey text marks the disabled state, matching the zone dialog's inactive colour.
        this.okButton.setTextColor(Color.parseColor(showAsActive ? "#ffffff" : "#949ca7"));
    }

    /**
     * Creates an intent for launching the category selection dialog.
     */
    public static Intent createIntent(
            Context context,
            ArrayList<Integer> categoryIds,
            boolean allDefaultSelected
    ) {
        Intent intent = new Intent(context, ActivityDialogCategoriaSel.class);
        intent.putIntegerArrayListExtra("categoriasFiltro", categoryIds);
        intent.putExtra("allDefaultSelected", allDefaultSelected);
        return intent;
    }
}
