package com.dravedex.guias.alpelupe;

import app.data.Tag;
import app.list.TagAdapter;
import app.util.FontUtil;

import android.content.Context;
import android.content.Intent;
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
 * Dialog activity that allows the user to filter content by tags.
 * Shows a grid of available tags where users can select/deselect tags.
 * Returns the selected tag IDs to the calling activity.
 */
public class ActivityDialogTags extends BaseGridActivity implements ItemActionListener, View.OnClickListener {
    private ArrayList<Integer> filterTagIds;
    private ArrayList<Tag> tags;
    private HashMap<Tag, Boolean> checkedStates = new HashMap<>();
    private TagAdapter adapter;

    /**
     * Called when the activity is starting. Initializes the filter tag IDs from the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        edgeToEdge = false;
        // Must be non-null: setupAdapter calls contains on it without a check.
        this.filterTagIds = getIntent().getIntegerArrayListExtra("tagsFiltro");

        super.onCreate(savedInstanceState);
    }

    /**
     * Initializes the UI content. Sets up the layout, applies typeface styling,
     * and configures click listeners for the OK and Cancel buttons.
     */
    @Override
    protected void initContent() {
        setContentView(R.layout.activity_dialog_tags_sel);
        super.initContent();

        // Initialize UI components
        View contentView = getWindow().getDecorView();
        FontUtil.applyTypeface(contentView, R.id.tvCancel, "Anivers.otf")
                .setOnClickListener(this);
        FontUtil.applyTypeface(contentView, R.id.tvOK, "Anivers.otf")
                .setOnClickListener(this);
        TextView title = contentView.findViewById(R.id.titleTags);
        if (title != null) title.setVisibility(ExitDialogHelper.getInstance().getBannerVisibility());
    }

    /**
     * Loads all available tags and initializes their checked states
     * based on previously selected tag IDs.
     */
    @Override
    protected void setupAdapter() {
        // Duplicates by id are removed, since checkedStates holds one entry per tag and results
        // are collected by id.
        tags = Tag.distinctById(Tag.findAll());

        checkedStates = new HashMap<>();
        for (Tag tag : tags) {
            boolean isChecked = filterTagIds.contains((int) tag.id);
            checkedStates.put(tag, isChecked);
        }
    }

    /**
     * Attaches the adapter with the tags and their checked states.
     */
    @Override
    protected void loadData() {
        adapter = new TagAdapter(this, tags, checkedStates, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Handles click events for the OK and Cancel buttons.
     * OK button applies selected tags, Cancel button closes without changes.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.tvCancel) {
            // Cancel sets no result, so the caller gets RESULT_CANCELED with no data.
            finish();
        } else if (viewId == R.id.tvOK) {
            confirmSelection();
        }
    }

    /**
     * Handles item child clicks (checkbox toggling).
     * Updates the checked state and the visual checkbox icon.
     */
    @Override
    public void onItemClick(View childView, Object viewModel, int position) {
        if (!(viewModel instanceof Tag)) {
            return;
        }
        Tag tag = (Tag) viewModel;
        if (childView.getId() == R.id.ivCheck) {
            // Unboxing assumes the tag was added to the map in setupAdapter.
            boolean checked = checkedStates.get(tag);
            checkedStates.put(tag, !checked);
            ((ImageView)(childView)).setImageResource(checked ? R.drawable.cb_categoria_sel_no : R.drawable.cb_categoria_sel_si);
        }
    }

    /**
     * Collects all selected tag IDs and returns them to the calling activity.
     * Sets RESULT_OK and closes the activity.
     */
    private void confirmSelection() {
        ArrayList<Integer> selectedTagIds = new ArrayList<>();
        for (Map.Entry<Tag,Boolean> entry : checkedStates.entrySet()) {
            if (entry.getValue()) {
                selectedTagIds.add((int) entry.getKey().id);
            }
        }

        Intent resultIntent = new Intent();
        resultIntent.putIntegerArrayListExtra("tagsFiltro", selectedTagIds);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Creates an intent for launching the tag selection dialog.
     */
    public static Intent createIntent(Context context, ArrayList<Integer> tagIds) {
        Intent intent = new Intent(context, ActivityDialogTags.class);
        intent.putIntegerArrayListExtra("tagsFiltro", tagIds);
        return intent;
    }
}
