/*
 * Shows a grid of articles for one category, for a search, or for the favourites, with articles
 * sharing a name merged into one and the list sorted by the stored order preference. onCreate
 * reads the arguments, initData builds a selection and loads and merges the articles, and
 * initListeners sorts them again and binds a new ArticleAdapter. The list is rebound when an order
 * preference changes and re-sorted on location updates under order 4, while favourites
 * notifications only refresh the adapter. Preference and location listeners are added in
 * onActivityCreated and removed in onDestroy.
 */
package com.dravedex.guias.alpelupe

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.data.Article
import app.data.Category
import app.list.ArticleAdapter
import app.util.FontUtil
import app.util.Prefs
import com.dravedex.guias.descubremurcia.R
import events.FavoritesNotifier
import app.model.ItemActionListener
import listener.MapItemListener

/**
 * Artículos en modo Lite
 */
class ArticulosLiteFragment : RecyclerGridFragment(), ItemActionListener, MapItemListener,
    FavoritesNotifier.Listener, OnSharedPreferenceChangeListener, LocationTracker.LocationCallback {

    /**
     * Replaced on each initData call, so initData must run before sortArticles or initListeners
     * touch it.
     */
    private lateinit var articles: ArrayList<Article>
    /**
     * Chooses the query in initData: above zero loads one category, zero loads favourites or all
     * articles, and -1 gives an empty list.
     */
    private var categoryId: Long = 0
    private var searchQuery: String? = null
    private var adapter: ArticleAdapter? = null
    private var firstLoad = true
    private var favoritesOnly = false
    private var categoryName: String? = null

    /**
     * Changes the passed article in place: only when its name occurred more than once does it look
     * up the category row for its categoryId and take that row's parentId. If no row is found, the
     * article keeps its category.
     */
    private fun resolveCategory(article: Article, nCategories: Int): Article {
        if (nCategories > 1) {
            val list = Category.query(
                "categoria=" + article.categoryId
            )
            if (list.size > 0) article.categoryId = list[0].parentId
        }
        return article
    }

    /**
     * Agrupa los artículos por nombre; si un artículo aparece en varias categorías
     * se le asigna la categoría padre
     */
    private fun groupArticles() {
        // Keeps only the first article of each name, in first-seen order. Example: [A(cat 5), B,
        // A(cat 7)] becomes [A, B], with A moved to the parent of category 5.
        articles = ArrayList(articles.groupBy { it.name }
            .map { item -> resolveCategory(item.value[0], item.value.size) })
        sortArticles()
    }

    /**
     * Reordena los artículos
     */
    private fun sortArticles(invertOrder: Boolean = true) {
        var order: Int = Prefs.getArticlesOrder()
        // The comparator gets both the stored order and this screen's categoryId.
        articles.sortWith(ArticleComparator(order, categoryId))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listeners added in onActivityCreated.
        Prefs.getPreferences().unregisterOnSharedPreferenceChangeListener(this)
        LocationTracker.getInstance().removeListener(this)
    }

    override fun setupViews() {
        super.setupViews()
        // Tipografías
        FontUtil.applyTypeface(rootView, R.id.tvNoFavourites1, "Anivers.otf")
        FontUtil.applyTypeface(rootView, R.id.tvNoFavourites2, "Anivers.otf")
    }

    override fun initData() {
        var restrict = ""
        if (favoritesOnly) {
            val lugarId = Prefs.getLong("lugar.id", -1)
            // Place filter for favourites: it applies only when the stored lugar.id, which
            // defaults to -1, differs from DEFAULT_CODE. It then keeps rows whose codigo_app is
            // null or equal to that id.
            if (AppConstants.DEFAULT_CODE.toLong() != lugarId) restrict =
                " AND (f.codigo_app IS NULL OR f.codigo_app = $lugarId)"
        }
        // The branches are checked in order, so a positive categoryId wins over a search query.
        // The favourites selection in the last branch is reached only with a negative categoryId
        // other than -1, and it carries no place filter.
        articles = when {
            categoryId > 0 -> {
                var selection = "a.visible = 1 and a.directorio = 1"
                if (favoritesOnly) selection =
                    "f.articulo is not null and a.visible = 1 and a.directorio=1$restrict"
                Article.getArticlesByCategory(categoryId, selection)
            }
            categoryId.toInt() == 0 && favoritesOnly -> {
                val selection =
                    "f.articulo is not null and a.visible = 1 and a.directorio=1$restrict"
                Article.getArticles(selection)
            }
            // The whole search text is passed as the single argument to Article.getArticles.
            !searchQuery.isNullOrEmpty() -> Article.getArticles(searchQuery!!)
            categoryId.toInt() == -1 -> ArrayList()
            else -> {
                val selection = if (favoritesOnly)
                    "f.articulo is not null and a.visible = 1 and a.directorio = 1"
                else
                    "a.articulo>0 and a.visible = 1 and a.directorio = 1"
                Article.getArticles(selection)
            }
        }
        // Merging also sorts the list, so the loaded order never reaches the adapter.
        groupArticles()
    }

    override fun initListeners() {
        sortArticles(true)
        // A new adapter is built on each call, bound to the current articles list and category.
        adapter = ArticleAdapter(activity!!, articles, this, categoryId)
        recyclerView.adapter = adapter
        adapter!!.notifyDataSetChanged()
        // The empty-state view is handled only when categoryId is 0 and there is no search. For
        // example, an empty favourites list shows llNoItems.
        if (!(categoryId != 0L || !searchQuery.isNullOrEmpty())) {
            rootView.findViewById<View>(R.id.llNoItems).visibility =
                if (articles.size == 0) View.VISIBLE else View.GONE
        }
    }

    override fun onDataChanged() {
        adapter!!.notifyDataSetChanged()
    }

    override fun onLocationUpdate(location: Location?) {
        // Only the order value 4 reacts to location fixes; under any other order updates are
        // ignored.
        if (Prefs.getArticlesOrder() == 4) {
            sortArticles()
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onPageResumed() {
        // Barra de título
        val title: String = if (categoryId > 0)
            // The categoriaNombre argument must be present, or the title lookup throws.
            categoryName!!
        else if (!searchQuery.isNullOrEmpty())
            categoryName!!
        else
            categoryName!!
        mainActivity.setTitleBar(R.drawable.ic_menu_back_nosotros, title, true)
        // The first call skips reloading because the initial setup has already loaded data; later
        // calls reload after returning to this screen.
        if (!firstLoad) {
            initData()
            initListeners()
        } else {
            firstLoad = false
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments are read here, before onCreateView runs the first load (setupViews).
        val arguments = arguments!!
        categoryId = arguments.getLong("categoria")
        searchQuery = arguments.getString("search")
        favoritesOnly = arguments.getBoolean("favoritos", false)
        categoryName = arguments.getString("categoriaNombre")
        // Receptor de cambios en los favoritos
        if (searchQuery.isNullOrEmpty()) FavoritesNotifier.register(this)
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String) {
        // Any key containing "articlesorder" re-sorts the current data and rebinds a new adapter
        // without reloading from the database.
        if (key.contains("articlesorder")) initListeners()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Paired with the removals in onDestroy.
        Prefs.getPreferences().registerOnSharedPreferenceChangeListener(this)
        LocationTracker.getInstance().addListener(this)
    }

    override fun onItemClick(view: View, item: Any, position: Int) {
        if (item is Article) {
            // The pager gets the whole sorted list and the tapped position, so the adapter's
            // positions must match the articles order.
            val f = ArticlePagerFragment.newInstance(articles, position, categoryName)
            val fm = activity!!.supportFragmentManager
            val ft = fm.beginTransaction()
            ft.replace(R.id.frameLayout, f)
            ft.addToBackStack("FragmentArticuloPager")
            ft.commit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Rellenar la plantilla
        layoutId = R.layout.fragment_articulos_lite
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onPause() {
        if (categoryId == 0L && searchQuery.isNullOrEmpty()) FavoritesNotifier.unregister(
            this
        )
        super.onPause()
    }

    companion object {}
}
