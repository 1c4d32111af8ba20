package app.list;

import app.model.ItemActionListener;
import app.model.ItemClickListener;
import app.util.FontUtil;
import app.data.Category;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adaptador de categorías con checkbox para la {@link androidx.recyclerview.widget.RecyclerView}.
 * Implementa la interfaz {@link app.model.ItemClickListener} para
 * recibir los eventos relacionados con el click de cada ítem.
 */
public class CheckedCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements ItemClickListener {

    /** Actividad en la que se ejecuta el componente */
    private Activity activity;

    /** Lista de categorías mostradas por el adaptador */
    private ArrayList<Category> items;

    /** Conjunto de categorías seleccionadas actualmente */
    private final HashMap<Category, Boolean> selected;

    /** Inflador, componente encargado de crear las vistas a partir del layout */
    private LayoutInflater inflater;

	/** Listener para los eventos relacionados con los ítems */
	private ItemActionListener listener;

    /**
     * Constructor principal. Recibe todos los datos necesarios para
     * el correcto funcionamiento.
     *
     * @param activity actividad a la que pertenece el adaptador
     * @param items lista de categorías a mostrar
     * @param selected lista de categorías seleccionadas actualmente
     * @param listener eventos sobre las categorías
     */
    public CheckedCategoryAdapter(Activity activity, ArrayList<Category> items,
			HashMap<Category, Boolean> selected, ItemActionListener listener) {
        this.activity = activity;
        this.items = items;
        // The selection map is shared, not copied. Changes made to it by other code are seen at
        // the next bind. Lookups depend on the equals and hashCode of Category.
        this.selected = selected;
        this.inflater = LayoutInflater.from(activity);
        this.listener = listener;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (listener != null) {
            // The clicked view is passed on, so the receiver can tell a tap on the check from a
            // tap on the row.
            listener.onItemClick(view, getItem(position), position);
        }
    }

    /**
     * Devuelve el número de categorías
     *
     * @return tamaño de la lista de categorías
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
        Category categoria = getItem(position);
        // This cast holds because onCreateViewHolder only ever creates CheckedCategoryHolder. The
        // map is handed over on every bind, so a row shows the selection as it was at its last
        // bind.
        categoria.bindCheckbox((CheckedCategoryHolder) holder, this.selected, activity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The parent is passed so the layout params in the XML apply, and attachToRoot is false
        // because RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.item_categoria_sel, viewGroup, false);
        return new CheckedCategoryHolder(view, this);
    }

    /**
     * Obtiene el ítem correspondiente a la posición indicada
     *
     * @param position posición del ítem
     * @return categoría correspondiente a la posición
     */
    public Category getItem(int position) {
        return items.get(position);
    }

    /**
     * Clase interna que contiene la vista de una categoría y permite
     * recibir los eventos sobre esta.
     */
    public static class CheckedCategoryHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener {

        /** Imagen de la categoría */
        public ImageView image;

        /** Texto del título de la categoría */
        public TextView title;

        /** Check de la categoría */
        public ImageView check;

        /** Listener de elementos del adaptador */
        private ItemClickListener listener;

        /**
         * Constructor de los holders de categoría con checkbox
         *
         * @param view vista sobre la que trabajar
         * @param listener evento a ejecutar en caso de click
         */
        public CheckedCategoryHolder(View view, ItemClickListener listener) {
            super(view);
            check = view.findViewById(R.id.ivCheck);
            image = view.findViewById(R.id.iv);
            title = FontUtil.applyTypeface(view, R.id.tvTitle, "Anivers.otf");
            this.listener = listener;
            // The check image and the whole row both call the same onClick.
            check.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

}
