/*
 * Shows articles for a category, a search or the favorites, with a carousel of header images above
 * a tabbed pager of result pages. onCreate reads the arguments written by newInstance, registers
 * with FavoritesNotifier and the default shared preferences, and either joins LocationTracker or
 * asks for location permission. setupViews builds the image carousel, then setupFilterTab creates
 * the CategoryPagerAdapter whose first tab opens an order popup. A choice in that popup goes
 * through OrderMenuListener into Prefs, which calls back into onSharedPreferenceChanged to refresh
 * the pages. refreshAdapter dereferences adapter with !!, so setupFilterTab must have run before
 * onResume or onDataChanged calls it.
 */
package com.dravedex.guias.alpelupe

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.data.Article
import app.data.GuideInfo
import app.data.ImageRecord
import app.list.CategoryPagerAdapter
import app.util.AppContext
import app.util.FontUtil
import app.util.PermissionHelper
import app.util.PermissionItem
import app.util.Prefs
import com.google.android.material.tabs.TabLayout
import com.dravedex.guias.descubremurcia.R
import events.FavoritesNotifier
import app.model.ItemActionListener
import listener.MapItemListener

/**
 * Acts as its own listener for favorites, header paging, preferences and location, so each
 * registration made in the lifecycle methods below passes this.
 */
class ArticleListFragment : BaseFragment(), ItemActionListener, MapItemListener,
        FavoritesNotifier.Listener, ViewPager.OnPageChangeListener, SharedPreferences.OnSharedPreferenceChangeListener, LocationTracker.LocationCallback {

    private var permissionHelper: PermissionHelper? = null

    /**
     * Read with getLong, so a missing argument gives 0; zero together with an empty search selects
     * the extra favorites registration and also changes which header page is shown first.
     */
    private var categoryId: Long = 0
    private var categoryName: String? = null
    /**
     * A positive value is used as the only header image; zero or less loads the general header
     * images instead.
     */
    private var header: Int = 0
    private var search: String? = null
    private var favoritesOnly: Boolean = false
    private var items: ArrayList<Article>? = null

    private var headerImages: ArrayList<ImageRecord>? = null
    private var viewPager: ViewPager? = null

    /**
     * Null until setupFilterTab runs, and replaced each time it runs again.
     */
    private var adapter: CategoryPagerAdapter? = null
    private var pager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    private var filtersButton: ImageView? = null

    override fun onPageResumed() {
        if (categoryId <= 0 && TextUtils.isEmpty(search)) {
        }
        // categoryName!! throws if the fragment was built without the categoriaNombre argument.
        mainActivity.setTitleBar(R.drawable.ic_menu_back_nosotros, categoryName!!, true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (categoryId == 0L && TextUtils.isEmpty(search)) {
            FavoritesNotifier.register(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments!! throws unless the fragment was created with arguments, as newInstance does.
        arguments!!.run {
            categoryId = getLong(CATEGORIA)
            search = getString(SEARCH)
            header = getInt(HEADER)
            favoritesOnly = getBoolean(FAVORITOS, false)
            categoryName = getString(CATEGORIA_NOMBRE)
        }
        // Registers unconditionally, while onActivityCreated registers again for the no-category,
        // no-search case; onPause unregisters, onResume registers again and onDestroy unregisters.
        FavoritesNotifier.register(this)
        // Registered on the default preferences, until onDestroy, so an order change made from the
        // popup menu reaches onSharedPreferenceChanged.
        PreferenceManager.getDefaultSharedPreferences(AppContext.getContext())
                .registerOnSharedPreferenceChangeListener(this)

        // Location permission
        val permissionList = ArrayList<PermissionItem>()
        permissionItem = PermissionItem(ArticleListFragment.PERMISSION_CODE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                R.string.permission_access_fine_title,
                R.string.permission_access_fine_txt,
                R.string.permission_access_fine_never_popup,
                false)
        permissionList.add(permissionItem!!)
        permissionHelper = PermissionHelper(activity, permissionList)
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // When the helper says the user must go to settings, a dialog explains why; otherwise
            // the system permission request is shown.
            if (permissionHelper!!.shouldRedirectToSettings(permissionItem)) {
                showPermissionDialog(permissionItem!!)
            } else  // Is the first time.
                requestLocationPermission()
        } else {
            registerLocationListener()
        }
    }

    private var permissionItem: PermissionItem? = null
    /**
     * Builds a non-cancelable dialog, so the user must pick one of the two buttons: one opens this
     * app's system settings page, the other may offer to leave the app.
     */
    private fun showPermissionDialog(permission: PermissionItem) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(permission.messageRes)
        builder.setCancelable(false)

        // Goto setting
        builder.setPositiveButton(R.string.permission_button_setting_ok) { dialog, _ ->
            permissionHelper!!.setInProgress(false)
            permission.isShown = true
            dialog.dismiss()

            // Open settings
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // ACTION_APPLICATION_DETAILS_SETTINGS expects a "package:" URI naming the app whose
            // settings page to open.
            val uri = Uri.fromParts("package", activity!!.packageName, null)
            intent.data = uri
            startActivity(intent)
        }

        // Cancel
        builder.setNegativeButton(R.string.permission_button_setting_cancel) { dialog, _ ->
            permission.isShown = true
            dialog.dismiss()

            // Si el permiso es obligatorio, se ofrece salir de la aplicacion
            if (permission.isRequired) {
                // Request code 5 identifies this exit prompt among the fragment's activity
                // results.
                startActivityForResult(ActivityDialogSalir.createIntentWithPrompt(activity,
                        R.string.exit_prompt_permissions),
                        5)
            }
        }
        builder.show()
    }

    // Location
    private fun registerLocationListener() {
        LocationTracker.getInstance()
            .addListener(this)
    }

    private fun requestLocationPermission() {
        // Before Android 6.0 permissions are granted at install time, so no request is made there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionHelper!!.markFirstRun(permissionItem)
            ActivityCompat.requestPermissions(activity, arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                    PERMISSION_CODE
            )
        }
    }

    /**
     * Location stops reaching this fragment while it is paused; onResume registers favorites again
     * but does not add the location listener back.
     */
    override fun onPause() {
        FavoritesNotifier.unregister(this)
        LocationTracker.getInstance().removeListener(this)
        super.onPause()
    }

    override fun onDestroy() {
        // Mirrors the conditional registration in onActivityCreated.
        if (categoryId == 0L && TextUtils.isEmpty(search)) {
            FavoritesNotifier.unregister(this)
        }
        PreferenceManager.getDefaultSharedPreferences(AppContext.getContext())
                .unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        layoutId = R.layout.fragment_articulos
        return super.onCreateView(inflater, container, bundle)
    }

    override fun setupViews() {
        // Montamos el viewpager para las imagenes
        headerImages = if (header > 0) {
            ArrayList<ImageRecord>().apply { add(ImageRecord(header, "Cabecera")) }
        } else {
            ImageRecord.listByWhere("i.articulo=0")
        }
        val viewPager = rootView.findViewById<View>(R.id.viewPager) as ViewPager
        this.viewPager = viewPager
        // Keeps up to three pages on each side of the current one alive instead of rebuilding them
        // while swiping.
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = ImagePagerAdapter(activity.applicationContext, headerImages!!)
        viewPager.addOnPageChangeListener(this)
        // Picks the first page: a category with at least two images starts on index 1, else any
        // list of three or more starts on index 2; for example a category with one image, or no
        // category with two images, stays on index 0.
        if (categoryId > 0 && headerImages!!.size > 1) {
            viewPager.currentItem = 1
        } else if (headerImages!!.size > 2) {
            viewPager.currentItem = 2
        }

        // Set fixed fonts
        FontUtil.applyTypeface(rootView, R.id.tvNoFavourites1, "Anivers.otf")
        FontUtil.applyTypeface(rootView, R.id.tvNoFavourites2, "Anivers.otf")

        //Setup the boby part
        pager = rootView.findViewById(R.id.pager)

        // Setup the button to show filters
        filtersButton = rootView.findViewById<View>(R.id.ivFilters) as ImageView
        // bringToFront only reorders the child; the parent needs requestLayout for the new drawing
        // order to take effect.
        filtersButton!!.bringToFront()
        (filtersButton!!.parent as View).requestLayout()
        filtersButton!!.setOnClickListener { }

        //Setup the tab pages
        tabLayout = rootView.findViewById<View>(R.id.tab_layout) as TabLayout
        // The pager has no adapter yet; setupWithViewPager follows later adapter changes, so the
        // tabs appear once setupFilterTab sets one.
        tabLayout!!.setupWithViewPager(pager)
        tabLayout!!.tabMode = TabLayout.MODE_SCROLLABLE

        //Setup the tab
        setupFilterTab()
    }

    /**
     * grantResults is empty when the request was interrupted, so only a non-empty, granted result
     * starts updates and redraws the pages.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_CODE -> {
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        LocationTracker.getInstance()
                            .startUpdates()
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onPause unregistered it
        FavoritesNotifier.register(this)
        refreshAdapter()
    }

    /**
     * Throws if setupFilterTab has not yet created the adapter.
     */
    fun refreshAdapter() {
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Called from setupViews and again from onDataChanged, each time creating a fresh adapter with
     * the current category, search and favorites flag.
     */
    fun setupFilterTab() {
        //Create a new adapter for the pages of results
        adapter = CategoryPagerAdapter(childFragmentManager, categoryId, search, favoritesOnly)
        //Set the adapter for the pages to be shown.
        pager!!.adapter = adapter
        adapter!!.notifyDataSetChanged()
        tabLayout!!.tabMode = TabLayout.MODE_SCROLLABLE
        // Opens on the second page, leaving the first tab, which carries the filter icon, as the
        // trigger for the order popup.
        pager!!.currentItem = 1

        //Get the tab strip and give the first tab its own background.
        val tabStrip = tabLayout!!.getChildAt(0) as LinearLayout
        tabStrip.getChildAt(0).setBackgroundResource(R.drawable.filter_button_padding2)
        val childCount = tabStrip.childCount

        for (i in 0 until childCount) {
            //Set the tab image
            tabLayout!!.getTabAt(0)?.setIcon(resources.getDrawable(R.drawable.filter_button))
            //Only apply the click handler to the first (0 offset) tab.
            tabStrip.getChildAt(0).setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    var popup: PopupMenu? = null
                    //Inflate menu
                    val themedContext = ContextThemeWrapper(context, R.style.PopupMenu)
                    // The popup is built only while the fragment has a context, that is, while it
                    // is attached.
                    if (context != null) {
                        popup = PopupMenu(themedContext, v)
                    }

                    if (popup != null) {

                        //Set click listener
                        popup.setOnMenuItemClickListener(OrderMenuListener)
                        popup.menuInflater.inflate(R.menu.filter_actions, popup.menu)

                        // Relabels the third menu entry with the current guide's name.
                        popup.menu.getItem(2).title =
                                getString(R.string.filter_ovit) + " " + GuideInfo.getCurrent().name
                        // Disables the entry of the order already in use: the stored value minus
                        // one is its menu index, so GPS order 4 disables index 3.
                        popup.menu.getItem(Prefs.getArticlesOrder() - 1)
                                .isEnabled = false

                        popup.show()
                    }
                }
                true
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * Favorites changed elsewhere: the current pages are refreshed, then a new adapter replaces
     * them.
     */
    override fun onDataChanged() {
        refreshAdapter()
        setupFilterTab()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // The nullable equals returns false for a null key, so only the articlesorder key reaches
        // the refresh.
        if (key.equals("articlesorder")) {
            // Value 4 is the GPS order set by OrderMenuListener, so location updates are started
            // before the pages are re-sorted.
            if (Prefs.getArticlesOrder() == 4) {
                LocationTracker.getInstance()
                    .startUpdates()
            }
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Only Article items open the detail pager; it is added over frameLayout and put on the back
     * stack, so Back returns to this list.
     */
    override fun onItemClick(view: View, item: Any, idx: Int) {
        // Article selected
        if (item is Article) {

            val fragment = ArticlePagerFragment.newInstance(items, idx, categoryName)
            val ft = activity.supportFragmentManager.beginTransaction()

            ft.add(R.id.frameLayout, fragment)
            ft.addToBackStack("FragmentArticuloPager").commit()

        }
    }

    override fun onLocationUpdate(location: Location) {

    }

    /**
     * Each page is a plain ImageView, and that view is also the page key, so isViewFromObject
     * compares identity.
     */
    class ImagePagerAdapter(
        private val context: Context, private val images: ArrayList<ImageRecord>
    ) : PagerAdapter() {

        override fun getCount(): Int {
            return images.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return images[position].imageId
        }

        // Crea el view
        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            // Inflated without attaching because PagerAdapter expects instantiateItem itself to
            // add the view to the container.
            val view = LayoutInflater.from(context).inflate(R.layout.item_image, collection, false) as ImageView
            images[position].showWithFallback(view)
            collection.addView(view)
            return view
        }

        // Destruye el view
        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            // Removes the same view that instantiateItem returned for this position.
            collection.removeView(view as View)
        }

    }

    /**
     * The keys tie newInstance to the reads in onCreate; PERMISSION_CODE 103 ties the permission
     * request to its result in onRequestPermissionsResult.
     */
    companion object Factory {
        private const val CATEGORIA = "categoria"
        private const val HEADER = "header"
        private const val SEARCH = "search"
        private const val FAVORITOS = "favoritos"
        private const val CATEGORIA_NOMBRE = "categoriaNombre"
        private const val PERMISSION_CODE = 103
        /**
         * Bundles every parameter so the values survive the fragment being recreated; search may
         * be null, and onCreate then reads it as null.
         */
        fun newInstance(categoryId: Long, search: String?, categoriaNombre: String, favoritesOnly: Boolean, header: Int): Fragment {
            val f: Fragment = ArticleListFragment()
            val args = Bundle()
            args.putLong(CATEGORIA, categoryId)
            args.putString(SEARCH, search)
            args.putBoolean(FAVORITOS, favoritesOnly)
            args.putInt(HEADER, header)
            args.putString(CATEGORIA_NOMBRE, categoriaNombre)
            f.arguments = args
            return f
        }
    }
}
