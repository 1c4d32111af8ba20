package app.list;

import app.data.Article;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Adaptador de búsqueda con autocompletado en los mapas.
 */
public class MapSearchAdapter extends BaseAdapter implements Filterable {

	/** Lista de artículos que coinciden con la búsqueda activa */
	private List<Article> filteredItems;

	/** Lista completa de artículos */
	List<Article> allItems;

	/** Contexto de la aplicación */
	private Context context;

	/** Inflador, componente encargado de crear las vistas a partir del layout */
	private LayoutInflater inflater;

	/** Filtro de búsqueda, creado la primera vez que se solicita */
	SearchFilter filter;

	/**
	 * Constructor principal. Recibe todos los datos necesarios para
	 * el correcto funcionamiento.
	 *
	 * @param context contexto de la aplicación
	 * @param articles lista de artículos a mostrar
	 */
	public MapSearchAdapter(Context context, List<Article> articles) {
		this.context = context;
		// The visible list starts as a deduplicated copy sorted by title. allItems keeps the
		// original list, duplicates included, because filtering searches that list.
		this.filteredItems = deduplicate(articles);
		this.allItems = articles;
	}

	/**
	 * Compara dos artículos por título
	 *
	 * @param o1 primer artículo
	 * @param o2 segundo artículo
	 * @return comparación entre los títulos
	 */
	private static int compareByTitle(Article o1, Article o2) {
		// This comparison is case-sensitive, so uppercase names sort before lowercase ones. For
		// example, "Zoo" comes before "abadía".
		return o1.name.compareTo(o2.name);
	}

	/**
	 * Elimina los artículos duplicados de la lista y la ordena por título
	 *
	 * @param list lista a filtrar
	 * @return lista sin duplicados
	 */
	private List<Article> deduplicate(List<Article> list) {
		// Only the first article seen for each id is kept. For example, (5,"B"), (3,"A"), (5,"C")
		// becomes (3,"A"), (5,"B").
		HashMap<Long, Article> idmap = new HashMap<Long, Article>();
		for (Article w : list) {
			if(!idmap.containsKey(w.id)) {
				idmap.put(w.id, w);
			}
		}

		// The HashMap gives no order, so the sort below is what fixes the displayed order.
		ArrayList<Article> uniqueList = new ArrayList<Article>(
				idmap.values());
		Collections.sort(uniqueList, (o1, o2) -> {
			return compareByTitle(o1, o2);
		});
		return uniqueList;
	}

	@Override
	public int getCount() {
		return filteredItems.size();
	}

	@Override
	public Filter getFilter() {
		// The filter is created on first request and then reused.
		if (null == filter) {
			filter = new SearchFilter();
		}
		return filter;
	}

	@Override
	public Object getItem(int position) {
		return filteredItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever the filtered list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is created the first time a row is drawn, because the constructor does not
		// set it.
		if (null == inflater) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		// A recycled row is reused, and a new one is inflated only when none is given.
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.item_map_search, null);
		}
		((TextView) convertView.findViewById(R.id.Articulo))
				.setText(Html.fromHtml(filteredItems.get(position).name));
		return convertView;
	}

	/**
	 * Clase interna encargada de filtrar la lista de artículos a partir
	 * de los caracteres introducidos en la búsqueda.
	 */
	private class SearchFilter extends Filter {

		/**
		 * The Filter framework runs this method off the UI thread. publishResults runs on the UI
		 * thread, so filteredItems is only swapped there.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();

			if(null != constraint && constraint.length() > 0) {
				ArrayList<Article> tempList = new ArrayList<Article>();

				// busca el texto en el título de los artículos, sin distinguir mayúsculas
				for(int i = 0;i < allItems.size();i++) {
					// Both sides are uppercased, so the match ignores case and can occur anywhere
					// in the name. For example, "ala" matches "Catalana".
					if(allItems.get(i).name.toUpperCase().contains(constraint.toString().toUpperCase()))
					{
						Article w = allItems.get(i);
						// Each match becomes a new Article built from only its id and name.
						tempList.add(new Article(w.id, w.name));
					}
				}

				ArrayList<Article> uniqueList = new ArrayList<Article>(
						deduplicate(tempList));
				filterResults.count = uniqueList.size();
				filterResults.values = uniqueList;

			}else {
				// Sin texto se muestra la lista completa, sin duplicados y ordenada como al inicio
				List<Article> uniqueList = deduplicate(allItems);
				filterResults.count = uniqueList.size();
				filterResults.values = uniqueList;
			}

			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// This cast holds because both branches store an ArrayList.
			filteredItems = (ArrayList<Article>) results.values;
			notifyDataSetChanged();

		}

	}
}
