package app.list;

import app.model.ItemActionListener;
import app.model.ItemClickListener;
import model.Zone;
import app.util.FontUtil;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;

/**
 * Adaptador de zonas para la {@link androidx.recyclerview.widget.RecyclerView}.
 * Implementa la interfaz {@link app.model.ItemClickListener} para
 * recibir los eventos relacionados con el click de cada ítem.
 */
public class ZoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements ItemClickListener {

    /** Lista de zonas mostradas por el adaptador */
    private ArrayList<Zone> items;

    /** Inflador, componente encargado de crear las vistas a partir del layout */
    private LayoutInflater inflater;

	/** Listener para los eventos relacionados con los ítems */
	private ItemActionListener listener;

    /**
     * Constructor principal. Recibe todos los datos necesarios para
     * el correcto funcionamiento.
     *
     * @param activity actividad a la que pertenece el adaptador
     * @param items lista de zonas a mostrar
     * @param listener eventos sobre las zonas
     */
    public ZoneAdapter(Activity activity, ArrayList<Zone> items,
			ItemActionListener listener) {
        // The caller's list is stored as is, not copied.
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
        this.listener = listener;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (listener != null) {
            // The listener receives the clicked view, the zone and its adapter position.
            listener.onItemClick(view, getItem(position), position);
        }
    }

    /**
     * Devuelve el número de zonas
     *
     * @return tamaño de la lista de zonas
     */
    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return null == items ? 0 : items.size();
    }

    /**
     * Se encarga de enlazar cada ítem a su posición en la lista para
     * rellenar los datos de la vista correspondiente
     *
     * @param holder vista correspondiente a la posición
     * @param position posición del ítem en la lista
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding sets only the title. The name is read through Html.fromHtml, so any markup or
        // entities in it are rendered.
        Zone zone = items.get(position);
        ((ZoneHolder) holder).title.setText(Html.fromHtml(zone.getName()));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The parent is passed so the layout params in the XML apply, and attachToRoot is false
        // because RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.item_zona_sel, viewGroup, false);
        return new ZoneHolder(view, this);
    }

    /**
     * Obtiene el ítem correspondiente a la posición indicada
     *
     * @param position posición del ítem
     * @return zona correspondiente a la posición
     */
    public Zone getItem(int position) {
        return items.get(position);
    }

    /**
     * Clase interna que contiene la vista de una zona y permite
     * recibir los eventos sobre esta.
     */
    public static class ZoneHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener {

        /** Check de la zona */
        public ImageView check;

        /** Texto del título de la zona */
        public TextView title;

        /** Listener de elementos del adaptador */
        private ItemClickListener listener;

        /**
         * Constructor de los holders de zona
         *
         * @param view vista sobre la que trabajar
         * @param listener evento a ejecutar en caso de click
         */
        public ZoneHolder(View view, ItemClickListener listener) {
            super(view);
            check = view.findViewById(R.id.ivCheck);
            title = FontUtil.applyTypeface(view, R.id.tvTitle, "Anivers.otf");
            this.listener = listener;
            // The check image and the whole row both call the same onClick. The clicked view is
            // passed on, so the two can be told apart.
            check.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(listener != null) {
                // Only the adapter position is passed on. The adapter resolves it into the zone.
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

}
