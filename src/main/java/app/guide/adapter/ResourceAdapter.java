/*
 * Shows a list of Resource entries in a RecyclerView, one inflated row per entry with its appName
 * rendered from HTML. Each row's holder reports taps on the row or its go button back to this
 * adapter as a position. The adapter looks up the Resource at that position and passes view, item
 * and position to the ItemActionListener.
 */
package app.guide.adapter;

import app.data.Resource;
import app.util.FontUtil;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravedex.guias.descubremurcia.R;

import java.util.LinkedList;

import app.model.ItemActionListener;
import app.model.ItemClickListener;

public class ResourceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemClickListener {
    private LayoutInflater inflater;
    private LinkedList<Resource> items;
    private ItemActionListener listener;

    /**
     * LinkedList.get walks the list, so the cost grows with position, and an out-of-range position
     * throws IndexOutOfBoundsException.
     */
    public Resource getItem(int position) {
        return items.get(position);
    }

    public ResourceAdapter(Activity activity, LinkedList<Resource> items, ItemActionListener listener) {
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
        this.listener = listener;
    }

    @Override
    public void onItemClick(View view, int position) {
        // With no listener, taps are dropped.
        if (this.listener != null) {
            this.listener.onItemClick(view, getItem(position), position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row's XML layout params apply while
        // RecyclerView attaches the row itself.
        return new ResourceViewHolder(this.inflater.inflate(R.layout.dialog_resource_item, parent, false), this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Resource item = this.items.get(position);
        ResourceViewHolder holder = (ResourceViewHolder) viewHolder;
        // Only the title is bound. Html.fromHtml interprets markup, so an appName of
        // "<b>Museo</b>" shows "Museo" in bold.
        holder.titleView.setText(Html.fromHtml(item.appName));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so nothing is bound.
        return this.items == null ? 0 : this.items.size();
    }



    // Holder for one resource row; clicks on the row or its button go to the listener
    public static class ResourceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ItemClickListener listener;
        public Button goButton;
        public TextView titleView;

        public ResourceViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            // The cast relies on btnGo being a Button in dialog_resource_item.
            goButton = (Button) FontUtil.applyTypeface(itemView, R.id.btnGo, "Anivers.otf");
            titleView = FontUtil.applyTypeface(itemView, R.id.tvTitle, "Anivers.otf");
            this.listener = listener;
            // The row and the button share one handler, and the view passed on tells the listener
            // which was tapped.
            goButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() is NO_POSITION (-1) while the row is being removed or not yet
            // laid out; such a tap is not passed on, since getItem would throw on it.
            if (this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                this.listener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
