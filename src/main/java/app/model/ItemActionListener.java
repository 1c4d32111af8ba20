package app.model;

import android.view.View;

/**
 * Receives a tap on an adapter item: the tapped view (the row or one of its children), the bound
 * item and its adapter position.
 */
public interface ItemActionListener {
    /**
     * item is an Object; the receiver casts it to the type its adapter binds.
     */
    void onItemClick(View view, Object item, int position);
}
