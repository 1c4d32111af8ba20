/*
 * Shows the items of one MapFilter as a flat RecyclerView list, each row with a check image, an
 * icon, a title and an optional subtitle. A tap on a row or on its check image goes from
 * FilterViewHolder.onClick to the adapter's onItemClick, which turns the position into a
 * FilterItem and passes both to the ItemActionListener. The check image is drawn from the
 * selections map at bind time, so a changed selection shows only after that row is bound again.
 */
package app.filter;

import app.util.FontUtil;
import app.util.ObjectUtil;
import app.data.ImageRecord;
import app.model.MapFilter;
import app.model.FilterItem;
import app.model.ItemActionListener;
import app.model.ItemClickListener;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravedex.guias.descubremurcia.R;

import java.util.HashMap;

/**
 * Flat list adapter for the items of one MapFilter. Selection state lives in the shared selections
 * map; this adapter only reads it, and taps are forwarded to the ItemActionListener.
 */
public class CategoryFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemClickListener {
    private ItemActionListener listener;
    private LayoutInflater inflater;

    private MapFilter categories;
    /**
     * Keyed by FilterItem; an item with no entry reads as unchecked.
     */
    private final HashMap<FilterItem, Boolean> selections;

    public
    CategoryFilterAdapter(final Activity context, final MapFilter categories, final HashMap<FilterItem, Boolean> selections, final ItemActionListener listener) {
        super();
        this.categories = categories;
        // A null map becomes an empty map held only by this adapter, so every row shows unchecked.
        this.selections = ObjectUtil.firstNonNull(selections, new HashMap<>());
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public void onItemClick(View view, int position) {
        // With no listener, taps are dropped.
        if (listener != null) listener.onItemClick(view, this.getItem(position), position);
    }

    @Override
    public int getItemCount() {
        // A null MapFilter or null item list counts as empty instead of failing.
        return this.categories != null && this.categories.getItems() != null ? this.categories.getItems().size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {
        FilterItem item = this.getItem(position);
        FilterViewHolder holder = (FilterViewHolder) holder_;

        // Both a missing key and a null value fall back to false, giving the unchecked drawable.
        Boolean checked = ObjectUtil.firstNonNull(this.selections.get(item), false);
        holder.checkImage.setImageResource(checked ? R.drawable.cb_categoria_sel_si : R.drawable.cb_categoria_sel_no);

        ImageRecord.showTag(holder.iconImage, item);

        // Visibility is set in both branches because a recycled holder keeps the state left by the
        // item it showed before.
        if (item.getTitleImage() != null) {
            holder.titleText.setVisibility(View.GONE);
        } else {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(Html.fromHtml(item.getTitle()));
        }

        // A null subtitle becomes "", so null and empty both hide the subtitle view.
        final String subtitle = ObjectUtil.firstNonNull(item.getSubtitle(), "");

        if (!subtitle.isEmpty()) {
            holder.subtitleText.setVisibility(View.VISIBLE);
            holder.subtitleText.setText(Html.fromHtml(item.getSubtitle()));
        } else {
            holder.subtitleText.setVisibility(View.GONE);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = inflater.inflate(R.layout.item_filter, parent, false);
        return new FilterViewHolder(view, this);
    }

    /**
     * No bounds or null check: callers pass positions below getItemCount.
     */
    public FilterItem getItem(int position) {
        return this.categories.getItems().get(position);
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView iconImage;
        public TextView titleText;
        public TextView subtitleText;
        public ImageView checkImage;

        private ItemClickListener listener;

        public FilterViewHolder(View view, ItemClickListener listener) {
            super(view);

            checkImage = view.findViewById(R.id.ivCheck);
            iconImage = view.findViewById(R.id.iv);
            titleText = FontUtil.applyTypeface(view, R.id.tvTitle, "Anivers.otf");
            subtitleText = FontUtil.applyTypeface(view, R.id.tvSubtitle, "Anivers.otf");

            this.listener = listener;
            // The check image and the whole row share one handler, so the listener gets the view
            // that was tapped and can tell the two apart.
            checkImage.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row being removed has no position (NO_POSITION) and is not passed on.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) listener.onItemClick(v, getAdapterPosition());
        }
    }
}
