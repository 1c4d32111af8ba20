package app.list;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dravedex.guias.alpelupe.ArticulosLiteFragment;

import java.util.ArrayList;

import app.data.Article;
import app.data.Category;

/**
 * Adaptador de categorías para {@link androidx.viewpager.widget.ViewPager}.
 * Extiende del adaptador base para ViewPager utilizando estados de
 * fragmento {@link androidx.fragment.app.FragmentStatePagerAdapter}.
 */
public class CategoryPagerAdapter extends FragmentStatePagerAdapter {

    /** Categorías a mostrar por el adaptador */
    private ArrayList<Category> items;

    /** Texto a buscar entre los artículos mostrados */
    private String searchQuery;

    /** Indicador de favoritos o no */
    private boolean favoritesOnly;


    /**
     * Constructor principal. Recibe todos los datos necesarios para
     * el correcto funcionamiento.
     *
     * @param fragmentManager administrador de fragmentos
     * @param categoria identificador de la categoría padre seleccionada
     * @param search texto a buscar entre los artículos mostrados
     * @param favoritesOnly indicador de filtrar favoritos
     */
    public CategoryPagerAdapter(FragmentManager fragmentManager,
                                long categoria, String search, boolean favoritesOnly) {
        super(fragmentManager);
        // An empty string means no text filter. It is passed both to getSubcategories and to every
        // page fragment.
        String filtered = "";
        if (null != search && search.length() > 0) {
            // Se duplican las comillas simples para que el texto no altere la cláusula SQL
            String escaped = search.replace("'", "''");
            // Each term is a contains match on three columns. For example, the search l'olla gives
            // "(a.nombre like '%l''olla%' OR a.descripcion2 like '%l''olla%' OR c.nombre like
            // '%l''olla%')".
            filtered = "(a.nombre like '%" + escaped
                    + "%' OR a.descripcion2 like '%" + escaped
                    + "%' OR c.nombre like '%" + escaped + "%')";
        }
        // The subcategories are loaded only once, here. The page count and the titles reflect this
        // snapshot for the lifetime of the adapter.
        this.items = Article.getSubcategories(categoria, favoritesOnly, filtered);
        this.favoritesOnly = favoritesOnly;
        // The field keeps the built condition, not the raw text. That condition is what each
        // fragment receives as "search".
        this.searchQuery = filtered;
    }

    /**
     * Devuelve el número de ítems
     *
     * @return tamaño de la lista de ítems
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Obtiene el título de la página correspondiente a la posición indicada
     *
     * @param position posición de la página
     * @return nombre de la página
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).name;
    }

    /**
     * Inicializa la instancia del fragmento
     *
     * @param container contenedor
     * @param position posición a ocupar
     * @return instancia del fragmento
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // This only delegates to FragmentStatePagerAdapter.
        return super.instantiateItem(container, position);
    }

    /**
     * Obtiene el ítem correspondiente a la posición indicada
     *
     * @param i posición del ítem
     * @return fragmento correspondiente a la posición
     */
    @Override
    public Fragment getItem(int i) {
        // A new fragment is built whenever the pager asks for one. Everything it needs travels in
        // the arguments Bundle, so it still has this data if the system recreates it.
        Fragment fragment = new ArticulosLiteFragment();
        long categoria = items.get(i).id;
        String categoriaNombre = items.get(i).name;
        Bundle args = new Bundle();
        // These key names must match the ones ArticulosLiteFragment reads.
        args.putLong("categoria", categoria);
        args.putString("search", searchQuery);
        args.putBoolean("favoritos", favoritesOnly);
        args.putString("categoriaNombre", categoriaNombre);
        fragment.setArguments(args);
        return fragment;
    }
}
