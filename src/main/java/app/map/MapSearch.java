/*
 * Drives a search panel: a TextWatcher on the search field refilters the list on every keystroke,
 * and setItems replaces the source list and refilters at once. showMatches uppercases the query
 * and each title and keeps the items whose title contains the query, so an empty query keeps every
 * item. Rows show their title as HTML. A row tap hands the adapter's item at that position to the
 * listener, so the item comes from the filtered list. show and hide only toggle the panel's
 * visibility.
 */
package app.map;

import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.List;

import model.MapItem;

/**
 * Search panel over a list of map items (map_search views inside root): the text typed narrows the
 * list by title, ignoring case, and a tapped row is reported to the listener.
 */
public class MapSearch {

    public interface OnItemFoundListener {
        void onItemFound(MapItem item);
    }

    private final View panel;
    private final EditText searchText;
    private final ArrayAdapter<MapItem> adapter;
    /**
     * Starts empty, so a keystroke before setItems shows nothing; setItems then holds the caller's
     * list itself.
     */
    private List<MapItem> items = new ArrayList<>();

    public MapSearch(View root, OnItemFoundListener listener) {
        this(root, listener, true);
    }

    /**
     * @param closable whether a tap outside the list hides the panel
     */
    public MapSearch(View root, OnItemFoundListener listener, boolean closable) {
        panel = root.findViewById(R.id.rlMapSearch);
        searchText = root.findViewById(R.id.etMapSearch);
        ((TextView) root.findViewById(R.id.titleSearchList)).setText(R.string.what_looking_for);
        adapter = new ArrayAdapter<MapItem>(root.getContext(), R.layout.item_map_search, R.id.Articulo) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // getItem gives the filtered item at this position; an empty or null title shows
                // blank text instead of going through Html.fromHtml.
                String title = getItem(position).getTitle();
                ((TextView) view).setText(TextUtils.isEmpty(title) ? "" : Html.fromHtml(title));
                return view;
            }
        };
        ListView results = root.findViewById(R.id.lvMapResults);
        results.setAdapter(adapter);
        // The position indexes the adapter, which holds only the current matches, not the full
        // items list.
        results.setOnItemClickListener((parent, view, position, id) -> listener.onItemFound(adapter.getItem(position)));
        if (closable) {
            // Only a closable panel hides on a tap on the panel view; the two-argument constructor
            // passes true.
            panel.setOnClickListener(view -> hide());
        }
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showMatches();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setItems(List<MapItem> items) {
        this.items = items;
        showMatches();
    }

    public void show() {
        panel.setVisibility(View.VISIBLE);
    }

    public void hide() {
        panel.setVisibility(View.GONE);
    }

    private void showMatches() {
        // For example, the query "mur" becomes "MUR" and keeps a title "Murcia"; an empty query is
        // contained in every title.
        String text = searchText.getText().toString().toUpperCase();
        // Clearing first rebuilds the adapter on each call, so matches from earlier queries never
        // pile up.
        adapter.clear();
        for (MapItem item : items) {
            if (item.getTitle().toUpperCase().contains(text)) {
                adapter.add(item);
            }
        }
    }
}
