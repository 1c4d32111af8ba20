package app.list;

import app.model.ItemActionListener;
import app.model.ItemClickListener;
import app.util.FontUtil;
import app.data.Article;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adaptador de artículos para la {@link androidx.recyclerview.widget.RecyclerView}.
 * Implementa la interfaz {@link app.model.ItemClickListener} para
 * recibir los eventos relacionados con el click de cada ítem.
 */
public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	implements ItemClickListener {

    /** Lista de artículos mostrados por el adaptador */
    private ArrayList<Article> items;

    /** Inflador, componente encargado de crear las vistas a partir del layout */
    private final LayoutInflater inflater;

    /** Listener para los eventos relacionados con los ítems */
    private ItemActionListener listener;

    /** Modo utilizado en la carga de los artículos */
    private final long mode;

	/**
	 * Constructor principal. Recibe todos los datos necesarios para
     * el correcto funcionamiento.
	 *
	 * @param activity actividad a la que pertenece el adaptador
	 * @param items lista de artículos a mostrar
	 * @param listener eventos sobre los artículos
	 * @param mode modo de carga de los artículos
	 */
	public ArticleAdapter(Activity activity, ArrayList<Article> items,
			ItemActionListener listener, long mode) {
		// The caller's list is stored as is, not copied. The shuffle below and the removals in
		// mode 0 both change the caller's list too.
		this.items = items;

		// En estos modos de carga los artículos se muestran en orden aleatorio
		if (273L == mode
				|| 524L == mode) {
			// The shuffle runs once, before any binding. From then on every position refers to the
			// shuffled order, both here and in the caller's list.
			Collections.shuffle(items);
		}
		this.inflater = LayoutInflater.from(activity);
		this.listener = listener;
		this.mode = mode;
	}

    @Override
    public void onItemClick(View view, int position) {
        // The position comes from ArticleHolder.onClick, which has already left out NO_POSITION.
        Article articulo = getItem(position);
        // A tap on the favorite button is handled here and never reaches the listener. A tap
        // anywhere else on the row goes to the listener with the article and its position.
        if (view.getId() != R.id.ibFavorito) {
            if (listener != null) {
                listener.onItemClick(view, articulo, position);
            }
        } else {
            // This cast holds because the ibFavorito view is an ImageButton, which extends
            // ImageView.
            articulo.toggleFavorite(null, (ImageView) view, null);
            // En el modo 0 el artículo se quita de la lista tras pulsar el botón de favorito
            if (mode == 0L) {
                // The item is removed first and then reported at the same index. This keeps the
                // item count in step with what RecyclerView expects, and the rows below move up by
                // one.
                items.remove(position);
                notifyItemRemoved(position);
            }
        }
    }

	/**
	 * Devuelve el número de artículos
	 *
	 * @return tamaño de la lista de artículos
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
        // This cast holds because onCreateViewHolder only ever creates ArticleHolder.
        articulo.bindListItem((ArticleHolder) holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The parent is passed so the layout params in the XML apply, and attachToRoot is false
        // because RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.item_articulo, viewGroup, false);
        return new ArticleHolder(view, this);
    }

	/**
	 * Obtiene el ítem correspondiente a la posición indicada
	 *
	 * @param position posición del ítem
	 * @return artículo correspondiente a la posición
	 */
    public Article getItem(int position) {
        return items.get(position);
    }

	/**
	 * Clase interna que contiene la vista de un artículo y permite
     * recibir los eventos sobre esta.
	 */
    public static class ArticleHolder extends RecyclerView.ViewHolder
    	implements View.OnClickListener {

        /** Imagen del artículo */
        public ImageView image;

        /** Texto de la distancia del artículo */
        public TextView distance;

        /** Texto del título del artículo */
        public TextView title;

        /** Imagen de la categoría */
        public ImageView categoryImage;

        /** Texto de la categoría */
        public TextView categoryText;

        /** Texto del descuento del artículo */
        public TextView discount;

        /** Botón para marcar como favorito */
        public ImageButton favoriteButton;

        /** Listener de elementos del adaptador */
        private ItemClickListener listener;

		/**
		 * Constructor de los holders de artículo
		 *
		 * @param view vista sobre la que trabajar
		 * @param listener evento a ejecutar en caso de click
		 */
		public ArticleHolder(View view, ItemClickListener listener) {
            super(view);
			image = view.findViewById(R.id.iv);
			distance = FontUtil.applyTypeface(view, R.id.distance, "Anivers.otf");
			title = FontUtil.applyTypeface(view, R.id.tvTitle, "Anivers.otf");
			categoryImage = view.findViewById(R.id.ivCategoria);
			categoryText = FontUtil.applyTypeface(view, R.id.tvCategoria, "Anivers.otf");
			discount = FontUtil.applyTypeface(view, R.id.tvDiscount, "Anivers.otf");
			favoriteButton = view.findViewById(R.id.ibFavorito);
            this.listener = listener;
            // The row and the favorite button share one onClick. The adapter tells them apart by
            // the id of the clicked view.
            view.setOnClickListener(this);
            favoriteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A row being removed has no position (NO_POSITION) and is not passed on.
            if(listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
