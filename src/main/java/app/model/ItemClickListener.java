package app.model;

import android.view.View;

/**
 * Lets a view holder report the tapped view and its position to its adapter.
 */
public interface ItemClickListener {
    /**
     * No item is passed; the receiver looks it up by position.
     */
    void onItemClick(View view, int position);
}
