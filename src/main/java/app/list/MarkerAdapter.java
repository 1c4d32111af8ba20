package app.list;

import app.model.ItemActionListener;
import app.model.ItemClickListener;
import app.util.FontUtil;
import app.data.Article;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;

/**
 * Adaptador de artículos con marker para la {@link androidx.recyclerview.widget.RecyclerView}.
 * Implementa la interfaz {@link app.model.ItemClickListener} para
 * recibir los eventos relacionados con el click de cada ítem.
 */
public class MarkerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements ItemClickListener {


    /** Lista de marcadores mostradas por el adaptador */
    private ArrayList<Article> items;

    /** Inflador, componente encargado de crear las vistas a partir del layout */
    private LayoutInflater inflater;

	/** Listener para los eventos relacionados con los ítems */
	private ItemActionListener listener;

    /**
     * Constructor principal. Recibe todos los datos necesarios para
     * el correcto funcionamiento.
     *
     * @param activity actividad a la que pertenece el adaptador
     * @param items lista de artículos a mostrar
     * @param listener eventos sobre los marcadores
     */
    public MarkerAdapter(Activity activity, ArrayList<Article> items,
			ItemActionListener listener) {
        // The caller's list is stored as is, not copied.
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
        this.listener = listener;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (listener != null) {
            // The listener receives the clicked view, the article and its adapter position.
            listener.onItemClick(view, getItem(position), position);
        }
    }

    /**
     * Devuelve el número de marcadores
     *
     * @return tamaño de la lista de marcadores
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
        Article articulo = getItem(position);
        // This cast holds because onCreateViewHolder only ever creates MarkerHolder.
        articulo.bindCategoryItem((MarkerHolder) holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The parent is passed so the layout params in the XML apply, and attachToRoot is false
        // because RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.item_marker, viewGroup, false);
        return new MarkerHolder(view, this);
    }

    /**
     * Obtiene el ítem correspondiente a la posición indicada
     *
     * @param position posición del ítem
     * @return marcador correspondiente a la posición
     */
    public Article getItem(int position) {
        return items.get(position);
    }

    /**
     * Clase interna que contiene la vista de un marker y permite
     * recibir los eventos sobre esta.
     */
    public static class MarkerHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener {

        /** Imagen del marker */
        public ImageView image;

        /** Texto del título del marker */
        public TextView title;

        /** Listener de elementos del adaptador */
        private ItemClickListener listener;

        /**
         * Constructor de los holders del marker
         *
         * @param view vista sobre la que trabajar
         * @param listener evento a ejecutar en caso de click
         */
        public MarkerHolder(View view, ItemClickListener listener) {
            super(view);
            title = FontUtil.applyTypeface(view, R.id.tvTitle, "Anivers.otf");
            // This layout uses the id ivImage for its image, unlike the iv used by the other rows.
            image = view.findViewById(R.id.ivImage);
            this.listener = listener;
            // Only the whole row is clickable here.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(listener != null) {
                // Only the adapter position is passed on. The adapter resolves it into the
                // article.
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

}
