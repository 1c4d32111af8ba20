/*
 * Builds the Explora screen: a ViewPager of images whose articulo is 0, above a grid of top-level
 * categories that each have at least one visible directory article. setupViews wires the map
 * button and the pager before calling the parent setup. initData builds the category list, and
 * initListeners binds it to a CategoryAdapter. Tapping a category pushes an ArticleListFragment
 * onto the back stack, and every resume after the first reloads and rebinds the categories.
 */
package com.dravedex.guias.alpelupe

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.data.Article
import app.data.Category
import app.data.ImageRecord
import app.list.CategoryAdapter
import app.util.ObjectUtil
import com.dravedex.guias.descubremurcia.R
import app.model.ItemActionListener
import listener.MapItemListener

/**
 * Pantalla de Explora
 */
class ExploraFragment : RecyclerGridFragment(), ItemActionListener, MapItemListener,
    ViewPager.OnPageChangeListener {

    private var viewPager: ViewPager? = null
    private lateinit var pictures: ArrayList<ImageRecord>
    private var categories: ArrayList<Category>? = null
    private var categoryAdapter: CategoryAdapter? = null
    private var firstLoad = true

    /**
     * Each page is an inflated ImageView that also serves as the page's key object.
     * isViewFromObject therefore compares by identity, and destroyItem removes that same view.
     */
    class ImagePagerAdapter(private val context: Context, private val pictures: ArrayList<ImageRecord>) :
        PagerAdapter() {

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView(view as View)
        }

        override fun getCount(): Int {
            return pictures.size
        }

        /**
         * The page title is the image's id.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return pictures[position].imageId
        }

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val view =
                LayoutInflater.from(context).inflate(R.layout.item_image, collection, false) as ImageView
            pictures[position].showWithFallback(view)
            collection.addView(view)
            return view
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }

    override fun setupViews() {
        // Botón del mapa
        rootView.findViewById<View>(R.id.ivMap).setOnClickListener { mainActivity.showMapFragment() }
        // Texto del botón del mapa
        (rootView.findViewById<View>(R.id.tvMap) as TextView).text =
            ExitDialogHelper.getInstance().getMapButtonText()
        // Imágenes
        pictures = ImageRecord.listByWhere("i.articulo=0")
        viewPager = rootView.findViewById(R.id.viewPager)
        // Keeps up to three pages on each side of the current page alive.
        viewPager!!.offscreenPageLimit = 3
        val pagerAdapter = ImagePagerAdapter(activity!!, pictures)
        viewPager!!.adapter = pagerAdapter
        viewPager!!.addOnPageChangeListener(this)
        // With two or more images the pager opens on the second one; with zero or one it stays at
        // index 0.
        if (pictures.size > 1) viewPager!!.currentItem = 1
        super.setupViews()
    }

    /**
     * Carga las categorías de artículos
     */
    override fun initData() {
        // Ids returned by Category.getVisibleIds are excluded from the query. For example, [3, 8]
        // gives "padre=1 AND categoria NOT IN (3,8)", while an empty list gives just "padre=1".
        val rejectedCategories = Category.getVisibleIds()
        val selection =
            "padre=1" + if (rejectedCategories.size > 0) " AND categoria NOT IN (" + ObjectUtil.joinList(
                ",",
                rejectedCategories
            ) + ")" else ""
        // Runs one article query per category and drops any category with no visible directory
        // article.
        categories = ArrayList(Category.query(selection)
            .filter { category -> Article.getArticlesByCategory(category.id, "a.visible=1 AND a.directorio=1").size > 0 })
    }

    override fun initListeners() {
        categoryAdapter = CategoryAdapter(activity!!, categories, this)
        recyclerView.adapter = categoryAdapter
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageSelected(position: Int) {}
    override fun onPageResumed() {
        // Barra de título
        mainActivity.setTitleBar(R.drawable.ic_menu_back_nosotros, getString(R.string.main_explora), true)
        // The first resume skips the reload because the initial setup already loaded the data.
        if (!firstLoad) {
            initData()
            initListeners()
        } else {
            firstLoad = false
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}
    override fun onItemClick(view: View, item: Any, position: Int) {
        if (item is Category) {
            val f: Fragment =
                ArticleListFragment.Factory.newInstance(item.id, null, item.name, false, 0)
            val fm = activity!!.supportFragmentManager
            val ft = fm.beginTransaction()
            ft.replace(R.id.frameLayout, f)
            ft.addToBackStack("FragmentArticulos")
            ft.commit()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Rellenar la plantilla
        layoutId = R.layout.fragment_explora
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    companion object {
        fun newInstance(): Fragment {
            return ExploraFragment()
        }
    }
}
