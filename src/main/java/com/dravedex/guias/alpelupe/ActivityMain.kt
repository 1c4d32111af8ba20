package com.dravedex.guias.alpelupe

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import app.data.Article
import app.data.GuideInfo
import listener.MapItemListener
import app.loader.AppLoader
import app.util.AppContext
import app.util.DialogUtil
import app.util.FontUtil
import app.util.OrientationUtil
import app.util.PlayServicesUtil
import app.util.Prefs
import app.util.ViewUtil
import com.google.android.material.navigation.NavigationView
import com.dravedex.guias.descubremurcia.R
import java.util.Locale

/**
 * Pantalla principal de la app.
 */

class ActivityMain:AppCompatActivity(), FragmentManager.OnBackStackChangedListener, View.OnClickListener, View.OnLayoutChangeListener,
    TextView.OnEditorActionListener, AppLoader.Callback {

    private var titleView: TextView? = null
    private var menuButton:ImageView? = null
    private var searchField: EditText? = null
    private var searchButton: ImageView? = null

    private var pendingCode = false
    private var pendingMain = false
    private var pendingMap = false
    private var pendingAppMap = false
    private var pendingZones = false
    private var pendingExplore = false
    private var pendingArticleId: Long = 0
    private var pendingResources = false

    private var aboutOnly = false

    private var loader: AppLoader? = null

    // Referencia al drawer
    private var drawerLayout: DrawerLayout? = null

    // Referencia al navigation view
    private var navigationView: NavigationView? = null

    // Botones del Drawer
    private var menuActions: View? = null

    // FragmentManager para el cambio de pantalla
    lateinit var fragmentManager: FragmentManager

    private var favoritesMode = false
    private var backButton: RelativeLayout? = null

    // Icono de la seccion en la cabecera
    private var sectionIcon: ImageView? = null

    // Pantalla de codigo: ActivityMain se cierra, como al leer un QR
    private fun showCode() {
        startActivity(ActivityQR.newIntent(this))
        finish()
    }

    private fun goBack(){
       onBackPressed()
    }

    /**
     * Sets one pending flag from the intent extras; the flag is acted on later in onPostResume,
     * where fragment transactions can be committed. The checks run in priority order and the first
     * match returns, so an intent carrying several extras only triggers the earliest one.
     */
    private fun handleIntentExtras(intent: Intent) {
        // "acercade" is handled at once instead of deferred, and it sets aboutOnly, which makes
        // back finish the activity and hides search and menu actions in the drawer.
        if (intent.getBooleanExtra("acercade", false)) {
            aboutOnly = true
            showAbout()
            return
        }

        if (intent.getBooleanExtra("APP_OPEN_MAP", false)) {
            pendingCode = false
            aboutOnly = false
            pendingMain = false
            pendingMap = true
            pendingAppMap = false
            pendingZones = false
            pendingExplore = false
            pendingArticleId = 0
            return
        }

        // "APP_CODE" alone also leads to the app map, because the QR flow sends that extra when it
        // relaunches this screen.
        if (intent.getBooleanExtra("APP_OPEN_APP_MAP", false) || intent.getBooleanExtra("APP_CODE", false)) {
            pendingCode = false
            aboutOnly = false
            pendingMain = false
            pendingMap = false
            pendingAppMap = true
            pendingZones = false
            pendingExplore = false
            pendingArticleId = 0
            return
        }

        if (intent.getBooleanExtra("APP_OPEN_ZONES_MAP", false)) {
            pendingCode = false
            aboutOnly = false
            pendingMain = false
            pendingMap = false
            pendingAppMap = false
            pendingZones = true
            pendingExplore = false
            pendingArticleId = 0
            return
        }

        if (intent.getBooleanExtra("APP_OPEN_CATEGORY", false)) {
            pendingCode = false
            aboutOnly = false
            pendingMain = false
            pendingMap = false
            pendingAppMap = false
            pendingZones = false
            pendingExplore = true
            pendingArticleId = 0
            return
        }

        // An article id of 0 or less means no article; 0 is also the default when the extra is
        // missing.
        val idArticulo = intent.getLongExtra("APP_ID_ARTICULO", 0)
        if (idArticulo > 0) {
            pendingCode = false
            aboutOnly = false
            pendingMain = false
            pendingMap = false
            pendingAppMap = false
            pendingZones = false
            pendingExplore = false
            pendingArticleId = idArticulo
            return
        }

        // This branch leaves pendingMain unset, so onPostResume builds the home screen itself
        // before opening resources.
        if (intent.getBooleanExtra("APP_OPEN_RESOURCES", false)) {
            pendingCode = false
            aboutOnly = false
            pendingMain = false
            pendingMap = false
            pendingAppMap = false
            pendingZones = false
            pendingExplore = false
            pendingArticleId = 0
            pendingResources = true
            return
        }

        // Fallback when no specific extra matched. An intent with no extras bundle reads as one
        // with no "code".
        val extras = intent.extras ?: Bundle()
        extras!!.getBoolean("code", false)
        aboutOnly = false
        // "code" is the extra written by createIntent; when it is false or absent, the home screen
        // is queued.
        if (extras.getBoolean("code", false)) {
            pendingCode = true
        } else {
            pendingMain = true
        }
    }

    // (API 19+) Aplicamos atributo para paso de transparencia a barra de estado
    private fun enableTranslucentStatus(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    // Pantalla de inicio
    fun goHome(realizarQuery: Boolean?){
        showMainFragment(realizarQuery, false)
    }

    /**
     * With realizarCambio true, the home screen is always rebuilt. Otherwise an existing
     * HomeFragment is kept and only refreshed when realizarQuery is true. realizarQuery must be
     * non-null on that path because of the assertion.
     */
    fun showMainFragment(realizarQuery: Boolean?, realizarCambio:Boolean){

        if(realizarCambio){
            showMainScreen()
        }else{
            val fragment = fragmentManager.findFragmentById(R.id.frameLayout)
            if(fragment is HomeFragment){
                // si hay query y el fragment es correcto, relanzamos la query
                if(realizarQuery!!){
                    fragment.setupViews()
                }
                return
            }
        }
        showMainScreen()
    }

    // Muestra el mapa
    fun showMapFragment(flashCategories:List<Int> = ArrayList(), tagsFiltro:ArrayList<Int> = ArrayList(), articleFilter:ArrayList<Int> = ArrayList(), omitirFlash:Boolean = true, itemFavoritos:Boolean = true, seleccionarRuta:Boolean = false, buscarInfoAreas:Boolean = false){

        // The parameter is shadowed so it can be emptied when omitirFlash is true. That forces the
        // "has flash" argument below to false.
        var flashCategories = flashCategories

        // Comprobamos el fragment actual en la pila de fragments
        val enMapa = fragmentManager.findFragmentById(R.id.frameLayout) is MapFragment

        // Clearing the back stack here leaves only the map in the stack, apart from a lone home
        // entry that clearBackStack keeps.
        clearBackStack()

        val catflash = ArrayList<Int>()

        if(!omitirFlash){
            // Categorias flash definidas en la app o, si no hay, las recibidas
            if(GuideInfo.getCurrent().getFlashCategoryIds().size > 0){
                catflash.addAll(GuideInfo.getCurrent().getFlashCategoryIds())
            }else{
                if(flashCategories.size > 0){
                    catflash.addAll(flashCategories)
                }
            }
        }else{
            flashCategories = ArrayList()
        }

        // The fifth argument is true only when flash categories were received and not skipped. It
        // depends on the received list, not on catflash, so the app's own categories can fill
        // catflash while this stays false.
        val mapFragment = MapFragment.newInstance(0, false, catflash, flashCategories.size > 0, tagsFiltro, articleFilter, itemFavoritos, seleccionarRuta, buscarInfoAreas, false)


        // Iniciar nueva transaccion
        val transaction = fragmentManager.beginTransaction()
        // Sustituir la vista actual por un fragment nuevo
        transaction.replace(R.id.frameLayout, mapFragment)

        // Permitir volver atras dando al boton atras
        transaction.addToBackStack("FragmentMapa")
        // Aplicar la transaccion
        transaction.commit()
    }

    /**
     * The flash categories are always applied here because omitirFlash is false.
     */
    fun showMapFiltered(flashCategories:List<Int>, tagsFiltro:ArrayList<Int>, itemFavoritos:Boolean){
        showMapFragment(flashCategories, tagsFiltro, omitirFlash = false, itemFavoritos = itemFavoritos)
    }

    // Muestra mapa de la aplicacion
    fun showAppMapFragment(){
        val appMapFragment = app.map.MapFragment.newInstance()
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.frameLayout, appMapFragment)
        transaction.addToBackStack("FragmentMapaApps")
        transaction.commit()
    }

    // Resetea el mapa para apertura normal
    fun resetAppMap(){
        // Reseteamos para comportamiento de apertura inicial
        Prefs.putLong("APP_LAST_MAP_ITEM_OPEN", 0L)

        // This does the same as showAppMapFragment, but runs after the stored last item has been
        // reset, so the map opens in its initial state.
        val appMapFragment = app.map.MapFragment.newInstance()
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.frameLayout, appMapFragment)
        transaction.addToBackStack("FragmentMapaApps")
        transaction.commit()
    }

    // Muestra/oculta el menu lateral
    private fun toggleDrawer(){
        // Cerrar si está abierto
        if(drawerLayout!!.isDrawerOpen(GravityCompat.END)){
            drawerLayout!!.closeDrawer(GravityCompat.END)
            // Abrir si está cerrado
        }else if(!drawerLayout!!.isDrawerOpen(GravityCompat.END)){
            drawerLayout!!.openDrawer(GravityCompat.END)
        }
    }

    // Muestra la pantalla de escaneo de QR o la pantalla con QR escaneado
    fun openQrScanner(code:String = "", omitirFlash:Boolean = false, abrirCategorias:Boolean = false ){

        // Si no se proporciona codigo ...
        if(code.isEmpty()){

            val intent = ActivityQR.newIntentWithToolbar(this, true)
            startActivityForResult(intent, 2)
            finish()

        }else{

            val intentData = Intent(appContext, ActivityQR::class.java)
            intentData.putExtra("APP_CODE", code)
            intentData.putExtra("APP_OPEN_MAP", omitirFlash)
            intentData.putExtra("APP_OPEN_CATEGORY", abrirCategorias)
            clearBackStack()
            startActivity(intentData)

        }

    }

    /**
     * An imagenId of 0 or less keeps the current section icon. An empty or null title hides the
     * title view. The showBack parameter is not read.
     */
    fun setTitleBar(imagenId:Int,titulo:String?,showBack:Boolean) {

        //  Si imagenId > 0, imagenId es un icono
        if(imagenId>0){
            sectionIcon!!.setImageResource(imagenId)
        }

        if(TextUtils.isEmpty(titulo)){
            titleView!!.text = ""
            titleView!!.visibility = View.GONE
        }else{
            titleView!!.text = Html.fromHtml(titulo)
            titleView!!.visibility = View.VISIBLE
        }
        updateBackButton()
    }

    protected fun initViews() {

        // Mostramos el layout: activity_main.xml
        this.setContentView(R.layout.activity_main)

        val content = window.decorView

        // Guardamos referencia al drawer
        drawerLayout = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        navigationView = findViewById<View>(R.id.navigation_view) as NavigationView
        // A esperar que onLayoutChange
        navigationView!!.addOnLayoutChangeListener(this)

        // Utilizamos un fragmentManager para el cambio de pantallas
        fragmentManager = supportFragmentManager
        fragmentManager.addOnBackStackChangedListener(this)

        // Layout de cabecera con boton back
        backButton = findViewById<View>(R.id.rlBack) as RelativeLayout
        backButton!!.setOnClickListener(this)
        val ivBack = findViewById<View>(R.id.ivBack) as ImageView

        sectionIcon = findViewById<View>(R.id.ivSection) as ImageView

        titleView = findViewById<View>(R.id.tvTitle) as TextView
        // The result of FontUtil replaces the earlier lookup, so titleView points at the view
        // returned with the typeface applied.
        titleView = FontUtil.applyTypeface(content, R.id.tvTitle, "Anivers.otf")

        // Boton de lanzamiento de Drawer
        menuButton = findViewById<View>(R.id.ivMenu) as ImageView
        menuButton!!.setOnClickListener(this)

    }



    // Abre la pantalla de explorar
    fun openExplore(){
        // Skips the change only when explore is already showing outside favorites mode. From
        // favorites, the list is rebuilt.
        val fragment = fragmentManager.findFragmentById(R.id.frameLayout)
        if(fragment is ExploraFragment && !favoritesMode){
            return
        }

        favoritesMode = false

        // Limpiamos el stack del Fragment
        clearBackStack()

        val exploraFragment = ExploraFragment.newInstance()
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.frameLayout,exploraFragment)
        transaction.addToBackStack("FragmentExplora")
        transaction.commit()
    }

    // Abre lista de los favoritos
    fun openFavorites(){
        val fragment = fragmentManager.findFragmentById(R.id.frameLayout)
        // ArticleListFragment is shared by search results and favorites, so favoritesMode is what
        // tells them apart.
        if(fragment is ArticleListFragment && favoritesMode){
            return
        }

        favoritesMode = true

        // Limpiamos el stack del Fragment
        clearBackStack()

        val titulo = getString(R.string.main_favoritos)
        val fav = ArticleListFragment.newInstance(0,null, titulo, true, 0)

        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.frameLayout, fav)
        transaction.addToBackStack("FragmentArticulos")
        transaction.commit()
    }

    // Callback al completar el AppLoader
    override fun onComplete() {
        // Cancelamos y eliminamos el loader, una vez completado no es util
        loader?.cancel()
        loader = null
    }

    fun handleAppLink(intent: Intent):Boolean {

        // Obtenemos la data del intent
        val data = intent.data

        var loadOk = false

        if(data!=null && data.scheme!!.startsWith(AppContext.getExternalLinkScheme()) && data.schemeSpecificPart.contains(":")){

            val link = data.toString()

            // Dividimos el enlace. Formato: <scheme>:<titulo>:<url>
            val linkPieces = link.split(":")

            var url = linkPieces[0] + ":" + linkPieces[2]

            // Formateamos el link substituyendo el scheme de la app por http:
            url = url.replace(AppContext.getExternalLinkScheme()+":", "http://")

            loadOk = true
            openWebLink(url, linkPieces[1])
        }

        return loadOk

    }

    // Oculta el teclado virtual al pulsar cualquier parte del layout
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {

        // Runs before every touch reaches the views, so any tap hides the soft keyboard while a
        // view has focus.
        if (currentFocus != null) {
            val inputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }

        return super.dispatchTouchEvent(event)
    }

    override fun onBackStackChanged() {

        fragmentManager.backStackEntryCount

        val fragmentList = fragmentManager.fragments
        if(fragmentList.size>0) {
            // The last fragment in the manager list is the one told that it resumed, not
            // necessarily the top of the back stack.
            val fragment = fragmentList[fragmentList.size - 1]

            if (fragment is MapItemListener) {
                fragment.onPageResumed()
            }

        }
    }

    // Abre mapa de rutas
    fun openMapSection() {
        // Does nothing unless the Play Services check returns 1.
        if (PlayServicesUtil.checkPlayServices(this) == 1) {

            //  Si la app tiene lista de articulos guia, mostramos el mapa de la app
            if (GuideInfo.getCurrent().getArticles().size>0) {
                showAppMapFragment()
            }else{
                // Mapa con las categorias flash
                showMapFragment(GuideInfo.getCurrent().getFlashCategoryIds(), omitirFlash = true)
            }
        }
    }

    // Lanza pantalla Checkin
    fun openWebCheckin(){

        // Comprobamos el fragment actual en la pila de fragments
        val fragment = fragmentManager.findFragmentById(R.id.frameLayout)
        if(fragment is FragmentWebview){
            return
        }

        clearBackStack()

        val checkinFragment = FragmentWebview.newInstance(GuideInfo.getCurrent().checkin)
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.frameLayout, checkinFragment)
        transaction.addToBackStack("FragmentWebview")
        transaction.commit()
    }



    /**
     * Limpia el BackStack de esta Activity.
     * Si solo queda la home, no se limpia.
     */

    fun clearBackStack() {

        if(fragmentManager.backStackEntryCount==1) {
            val firstFragment = fragmentManager.fragments[0]
            if(firstFragment is HomeFragment){
                return
            }
        }

        fragmentManager.popBackStack(
            null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
    }


    /**
     * Actualiza la visibilidad del botón back.
     */

    fun updateBackButton() {

        GuideInfo.getCurrent()

        menuButton?.visibility = View.VISIBLE
        backButton!!.visibility = View.VISIBLE
        backButton!!.setOnClickListener(this)

        // This counts attached fragments, not back stack entries. Added overlays such as PDF or
        // webview raise it.
        val stackSize = supportFragmentManager.fragments.size

        if (GuideInfo.getCurrent() != null) {
            val parentApp = GuideInfo.getCurrent().parentApp

            val shortCut = parentApp != null && parentApp.isNotEmpty()

            // Si no hay codigo padre y estamos en la home, no se visualiza boton back
            if ( !shortCut && stackSize == 1) {
                if(supportFragmentManager.fragments[0] is HomeFragment){
                    backButton?.visibility = View.GONE
                }
            }
        }

        // Comprobamos el primer fragment
        if (stackSize == 1) {

            val fragment = supportFragmentManager.fragments[0]

            // Si es la pantalla de inicio...
            if (fragment is HomeFragment) {

                fragment.setupWeatherClick()

            }

        } else if (stackSize > 1) {

            // Comprobamos el ultimo fragment
            val fragment = supportFragmentManager.fragments[stackSize - 1]

            // Si es fragment de listar articulos...
            if (fragment is ArticleListFragment) {

                fragment.refreshAdapter()
            }
        }


    }

    fun openArticle(idArticulo:Long){

        // Comprobamos el fragment actual en la pila de fragments
        val fragment = fragmentManager.findFragmentById(R.id.frameLayout)
        if(fragment is ArticleFragment && !favoritesMode){
            return
        }

        favoritesMode = false


        // Limpiamos el stack del Fragment
        clearBackStack()
        // Hacemos query local de articulo

        val articleList = Article.getArticles("a.articulo=$idArticulo and a.visible=1")
        if (articleList.size == 0) {
            return
        }
        val article = articleList[0]
        if (article != null) {
            val articleFragment = ArticleFragment.newInstance(article)
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.frameLayout, articleFragment)
            transaction.addToBackStack("FragmentArticulo")
            transaction.commit()
        }
    }

    fun showAbout() {

        // Comprobamos el fragment actual en la pila de fragments
        val fragment = fragmentManager.findFragmentById(R.id.frameLayout)
        if(fragment is AboutFragment2){
            return
        }

        // Limpiamos el stack del Fragment
        clearBackStack()

        // Creamos instancia de AboutFragment2 y configuramos la transaccion
        val about = AboutFragment2.newInstance()

        // Iniciar nueva transaccion
        val transaction = fragmentManager.beginTransaction()

        // Sustituir la vista actual por un fragment nuevo
        transaction.replace(R.id.frameLayout, about)

        // Permitir volver atras dando al boton atras
        transaction.addToBackStack("FragmentAcercade")

        // Aplicar la transaccion
        transaction.commit()
    }

    // Se lanza el dialog de salida
    fun showExitDialog(){
        // Iniciar el dialog de salida
        val intent = ActivityDialogSalir.createIntentWithPrompt(this, R.string.exit_prompt)
        startActivityForResult(intent,5)
    }

    // Muestra la pantalla de inicio. Fragment-->HomeFragment
    fun showMainScreen() {

        // The header is reset even when home is already showing.
        setTitleBar(R.drawable.ic_menu_back_nosotros,"",true)

        // Comprobamos el fragment actual en la pila de fragments
        if (fragmentManager.fragments.size != 0) {
            val fragment = fragmentManager.fragments[0]
            // Comprobamos si la cabecera es la de home
            if (fragment is HomeFragment) {
                return
            }
        }

        // Limpiamos el stack del Fragment
        clearBackStack()

        // Creamos instancia de HomeFragment y configuramos la transaccion
        val main = HomeFragment.newInstance()

        // Iniciar nueva transaccion
        val transaction = fragmentManager.beginTransaction()

        // Sustituir la vista actual por un fragment nuevo
        transaction.replace(R.id.frameLayout, main)

        // Permitir volver atras dando al boton atras
        transaction.addToBackStack("FragmentMain")

        // Aplicar la transaccion
        transaction.commit()
    }

    /**
     * Muestra listado de recursos.
     */

    fun showResources() {

        // Comprobamos el fragment actual en la pila de fragments
        val fragment = fragmentManager.findFragmentById(R.id.frameLayout)
        if(fragment is ResourcesFragment){
            return
        }

        // Limpiamos el stack del Fragment
        clearBackStack()

        // Creamos instancia de ResourcesFragment y configuramos la transaccion
        val resources = ResourcesFragment.newInstance()

        // Iniciar nueva transaccion
        val transaction = fragmentManager.beginTransaction()

        // Sustituir la vista actual por un fragment nuevo
        transaction.replace(R.id.frameLayout, resources)

        // Permitir volver atras dando al boton atras
        transaction.addToBackStack("FragmentRecursos")

        // Aplicar la transaccion
        transaction.commit()
    }

    // Cabecera de la pantalla de recursos
    fun prepareResourcesScreen() {
        setTitleBar(R.drawable.ic_menu_back_nosotros, getString(R.string.resources_title), true)
    }

    // Abre en la app el articulo de un recurso del lugar actual
    fun showResource(originalId: Long) {
        openArticle(originalId)
    }

    // Cabecera del mapa de la app
    fun prepareContent() {
        setTitleBar(R.drawable.ic_menu_back_nosotros, "", true)
    }

    // Mapa de municipios (tag 13), como el boton de municipios de la home
    fun showMunicipalityMap() {
        showMapFiltered(GuideInfo.getCurrent().getFlashCategoryIds(), arrayListOf(13), false)
    }

    // Vuelve a la pantalla principal de la app
    fun returnToMainApp(context: Context, displayCode: Boolean, loadArguments: Boolean) {
        startActivity(createIntent(context, displayCode, loadArguments))
    }

    // Muestra el dialog de salida
    fun showExitPrompt(){
        // Iniciar el dialog de salida
        val intent = ActivityDialogSalir.createIntent(this)
        startActivityForResult(intent, 5)
    }

    // Ejecuta la busqueda por texto. La busqueda requiere un patron igual o superior a 3 letras.
    private fun runSearch() {

        // Obtenemos el texto
        var text = searchField!!.text.toString()

        // Retiramos los caracteres de control y espacios de los extremos
        var st = 0
        // This hand-written trim drops characters <= ' ' from both ends. For example, "  sol "
        // becomes "sol". An all-blank input ends with st > et, which gives an empty string and
        // triggers the length alert.
        var et = text.length - 1
        var startFound = false
        while(st <= et) {

            // Caracter menor o igual a espacio
            val empty = text[if (startFound) et else st] <= ' '
            if(!startFound) {
                if (empty) st++ else startFound = true // Lets continue with end
            } else {
                if(empty) et-- else break // End ok
            }
        }

        // Obtenemos el texto de palabra final
        text = text.subSequence(st, et + 1).toString()

        // The minimum of 3 is counted after trimming.
        if(text.length < 3){
            // Se require un minimo de 3 letras
            DialogUtil.showAlertDialog(this, R.string.dlg_info_title, R.string.search_length, R.string.dlg_accept, true, null)
            return
        }

        // This toggles rather than closes the drawer, so it assumes the search was started from
        // the open drawer.
        toggleDrawer()

        // Ocultamos teclado
        ViewUtil.hideKeyboard(this)

        favoritesMode = false

        // Limpiamos el stack del Fragment
        clearBackStack()

        // Transform text to title.
        val title = getString(R.string.search_title, text)
        // Content fragment containing search text.
        val fragSearch = ArticleListFragment.newInstance(0, text, title, false,R.drawable.im_descubre)
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.frameLayout, fragSearch)
        transaction.addToBackStack("FragmentArticulos")
        transaction.commit()
    }

    // Inicia la pantalla ChangeCodeActivity con el nuevo codigo y cierra esta activity
    fun changeCode(code: String) {
        val intent = Intent(this, ChangeCodeActivity::class.java)
        intent.putExtra("APP_CODE", code)
        // CLEAR_TOP with NEW_TASK removes the activities above ChangeCodeActivity, and this one
        // finishes, so the new code starts from a fresh screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    // Recibe las teclas pulsadas en campos de texto.
    override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent): Boolean {
        if (textView.id == R.id.etSearch && actionId == EditorInfo.IME_ACTION_SEARCH) {
            runSearch()
            return true
        }
        return false
    }

    // Layout del menu lateral cargado
    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {

        // Removemos el listener ya que onLayoutChange se dispara varias veces
        navigationView!!.removeOnLayoutChangeListener(this)

        val content = window.decorView

        // Boton para ocultar el menu lateral derecho
        val sideMenuButton = findViewById<View>(R.id.ivMenuLateral)
        sideMenuButton.setOnClickListener(this)

        // Boton Back junto al textView de titulo
        val titleBackButton = findViewById<View>(R.id.rlBack)
        titleBackButton.setOnClickListener(this)

        // Obtenemos el campo y boton busqueda
        searchField = findViewById<View>(R.id.etSearch) as EditText
        searchField!!.setOnEditorActionListener { v, actionId, _ ->
            if (v.id == R.id.etSearch && actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearch()
                true
            } else {
                false
            }
        }

        // Configuramos buscador
        searchField!!.visibility = if (aboutOnly) View.GONE else View.VISIBLE
        searchButton = findViewById<View>(R.id.ivMenuSearch) as ImageView
        searchButton!!.visibility = if (aboutOnly) View.GONE else View.VISIBLE

        // Layout de botones default
        menuActions = findViewById<View>(R.id.llMenuGlobalActions) as LinearLayout
        menuActions!!.visibility = if (aboutOnly) View.GONE else View.VISIBLE

        // Icono de busqueda
        findViewById<View>(R.id.ivMenuSearch).setOnClickListener(this)


        // Opcion menu Explora
        val exploraView = FontUtil.applyTypeface(content, R.id.tvExplora, "Anivers.otf")
        exploraView.setOnClickListener(this)

        // Opcion menu Home
        val homeView = FontUtil.applyTypeface(content, R.id.tvHome, "Anivers.otf")
        if (AppConstants.SHOW_HOME_ENTRY) {
            val layoutHome = content.findViewById<RelativeLayout>(R.id.rlHome)
            layoutHome.visibility = View.VISIBLE
        }else{
            val layoutHome = content.findViewById<RelativeLayout>(R.id.rlHome)
            layoutHome.visibility = View.GONE
        }

        // Opcion menu Ayuda
        val ayudaView = FontUtil.applyTypeface(content, R.id.tvHelp, "Anivers.otf")
        ayudaView.setOnClickListener(this)
        if(AppConstants.SHOW_HELP_ENTRY){
            val layoutHelp = content.findViewById<RelativeLayout>(R.id.rlHelp)
            layoutHelp.visibility = View.VISIBLE
        }else {
            val layoutHelp = content.findViewById<RelativeLayout>(R.id.rlHelp)
            layoutHelp.visibility = View.GONE
        }

        // Opcion menu Checkin
        val checkinView = FontUtil.applyTypeface(content, R.id.tvCheckin, "Anivers.otf")
        checkinView.setOnClickListener(this)
        // Comprobar si se debe o no mostrar y que tipo de opcion
        val layoutCheckin = content.findViewById<View>(R.id.rlCheckin)
        GuideInfo.getCurrent().showCheckin(layoutCheckin)

        // Opcion menu Mapa
        homeView.setOnClickListener(this)
        val mapaAppView = FontUtil.applyTypeface(content, R.id.tvAppMap, "Anivers.otf")
        mapaAppView.setOnClickListener(this)

        // A DEFAULT_CODE of 0 or less hides the app map entry.
        if (AppConstants.DEFAULT_CODE <= 0) {
            val tvMiruta = content.findViewById<TextView>(R.id.tvAppMap)
            tvMiruta.visibility = View.GONE
        }

        // Lanza apertura de recursos
        val tvRecursos = FontUtil.applyTypeface(content, R.id.tvResources, "Anivers.otf")
        tvRecursos.setOnClickListener(this)

        // Lanza pantalla de About Us
        val tvAbout = FontUtil.applyTypeface(content, R.id.tvNosotros, "Anivers.otf")
        tvAbout.setOnClickListener(this)

        val tvFavoritos = FontUtil.applyTypeface(content, R.id.tvFavoritos, "Anivers.otf")
        tvFavoritos.setOnClickListener(this)

        // Lanza vista del mapa de rutas
        val mapaView = FontUtil.applyTypeface(content, R.id.tvMapa, "Anivers.otf")
        mapaView.setOnClickListener(this)

        // Lanza pantalla de codigo
        val tvCodigo = FontUtil.applyTypeface(content, R.id.tvCode, "Anivers.otf")
        tvCodigo.text = Html.fromHtml(getString(R.string.main_code)) // Añadimos el recurso main_code para formatear el html
        tvCodigo.setOnClickListener(this)

        // Lanza QR
        val tvQR = FontUtil.applyTypeface(content, R.id.tvQR, "Anivers.otf")
        if(!AppConstants.SHOW_QR_ENTRY){
            val layoutQR = content.findViewById<RelativeLayout>(R.id.rlTvQR)
            layoutQR.visibility = View.GONE
        }
        tvQR.setOnClickListener(this)

        // Lanza selector de codigos para cambios de zona
        val tvZone = FontUtil.applyTypeface(content, R.id.tvZone, "Anivers.otf")
        tvZone.setOnClickListener(this)

        // Opcion menu Acerca de
        val tvAcercadeView = FontUtil.applyTypeface(content, R.id.tvAcercade, "Anivers.otf")
        tvAcercadeView.setOnClickListener(this)

        // Opcion menu Privacy
        val tvPrivacy = FontUtil.applyTypeface(content, R.id.tvPrivacy, "Anivers.otf")
        tvPrivacy.setOnClickListener(this)

        // Opcion menu Salir
        val tvSalirView = FontUtil.applyTypeface(content, R.id.tvSalir, "Anivers.otf")
        tvSalirView.setOnClickListener(this)

        // Si hay codigo por defecto ocultamos opcion zone
        if (AppContext.getDefaultCode() != null && AppContext.getDefaultCode() != "0") {
            findViewById<View>(R.id.zoneMenuEntry).visibility = View.GONE
        }
    }

    // Click en la cabecera y en el menu lateral (Drawer)
    override fun onClick(v: View) {

        val id = v.id

        if (id == R.id.ivMenu || id == R.id.ivMenuLateral) {
            toggleDrawer()
        }else if(id == R.id.rlBack){
            // Funcion back general
            goBack()

        }else if(id == R.id.tvResources){

            // Muestra pantalla de recursos
            toggleDrawer()
            showResources()
        }else if(id == R.id.ivMenuSearch){

            // Lanza la busqueda de texto
            runSearch()

        }else if(id == R.id.tvHome){

            toggleDrawer()

            // Lanza la home
            goHome(false)
        }else if(id == R.id.tvAppMap){

            toggleDrawer()

            // Miramos si el index corresponde con el codigo default
            val placeId = Prefs.getLong("lugar.id", 0)

            // Si se trata de un código distinto al codigo default,
            // reseteamos el mapa y cambiamos al codigo por defecto
            if (placeId != (AppContext.getDefaultCode().toLong())) {

                Prefs.putLong("APP_LAST_MAP_ARTICLE_OPEN", 0L)

                // Reseteamos para comportamiento de apertura inicial
                Prefs.putLong("APP_LAST_MAP_ITEM_OPEN", 0L)

                // Lanza ChangeCode y define como código selected el por defecto
                changeCode(AppContext.getDefaultCode())

            } else {

                goHome(false)

            }


        } else if (id == R.id.tvExplora) {

            toggleDrawer()

            openExplore()

        } else if (id == R.id.tvCheckin) {

            toggleDrawer()

            // Lanza el checkin
            openWebCheckin()

        } else if (id == R.id.tvHelp) {

            toggleDrawer()

        }else if(id == R.id.tvNosotros){

            toggleDrawer()

            // Muestra la pantalla Nosotros
            showAboutUs()
        }else if(id == R.id.tvFavoritos){

            toggleDrawer()

            // Muestra pantalla de favoritos
            openFavorites()

        } else if (id == R.id.tvMapa) {

            toggleDrawer()

            // Lanza apertura de mapa ( menu lateral )
            openMapSection()

        } else if (id == R.id.tvCode) {

            toggleDrawer()

            showCode()

        } else if (id == R.id.tvQR) {

            toggleDrawer()

            // Lanza pantalla para lectura de QR
            openQrScanner()

        } else if (id == R.id.tvZone) {

            toggleDrawer()

            // Lanza el selector de codigos
            openZoneSelector()

        } else if (id == R.id.tvPrivacy) {

            toggleDrawer()

            // Lanza el dialog de privacidad
            showPrivacyDialog()

        } else if (id == R.id.tvAcercade) {

            toggleDrawer()

            // Lanza vista acerca de
            showAbout()

        } else if (id == R.id.tvSalir) {

            toggleDrawer()

            // Lanza dialog de confirmacion de salida
            showExitPrompt()

        }

    }

    // Lanza la pantalla Nosotros
    fun showAboutUs() {

        val fragment = fragmentManager.findFragmentById(R.id.frameLayout)
        if(fragment is AboutFragment){
            return
        }

        // Limpiamos el stack del Fragment
        clearBackStack()

        // Creamos instancia de AboutFragment y configuramos la transaccion
        val fragAbout = AboutFragment.newInstance()
        // Iniciar nueva transaccion
        val transaction = fragmentManager.beginTransaction()
        // Sustituir la vista actual por un fragment nuevo
        transaction.replace(R.id.frameLayout, fragAbout)
        // Permitir volver atras dando al boton atras
        transaction.addToBackStack("FragmentNosotros")
        // Aplicar transaccion
        transaction.commit()
    }

    // Apertura del selector de zona
    fun openZoneSelector() {
        val intent = ActivityDialogZonaSel.createIntent(this)
        startActivityForResult(intent, 6)
    }

    // Lanza la pantalla de Webview
    // Lanza la pantalla PDFViewer
    fun openWebLink(url:String?, titulo:String?) {

       // En caso de tratarse de un pdf, lanzaremos un visor PDF
        val targeturl = url!!.lowercase(Locale.getDefault())
        // The check is a case-insensitive substring match, so ".pdf" anywhere in the url,
        // including a query string, chooses the PDF viewer.
        if (targeturl.contains(".pdf")) {

            val frPdf = PdfFragment.newInstance(url)
            val transaction = supportFragmentManager.beginTransaction()
            // add is used instead of replace, so the fragment underneath stays attached and the
            // fragments list grows.
            transaction.add(R.id.frameLayout, frPdf)
            transaction.addToBackStack("FramentPDF")
            transaction.commit()

        } else {

            val frWebview = FragmentWebview.newInstanceWithTitle(url, titulo)
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.frameLayout, frWebview)
            transaction.addToBackStack("FramentWebview")
            transaction.commit()
        }
    }


    /**
     * Request codes: 4 is the map, 5 the exit dialog (which may return a code to switch to), 6 the
     * zone selector, and 9000 is forwarded to the app map. resultCode 7 from any request reloads
     * the default code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 4) {
                // Abre mapa
                openMapSection()
            } else if (requestCode == 5) {
                // Resultado del dialog de salida: si devuelve un codigo, cambiamos de codigo
                if (data != null) {
                    val code = data.getStringExtra("APP_CODE")
                    if (code != null) {
                        changeCode(code)
                    }
                }
            }

            else if (requestCode == 6) {
                val intent = Intent(this, ChangeCodeActivity::class.java)
                // A RESULT_OK for request 6 must carry data, or the assertion throws.
                intent.putExtra("APP_CODE", data!!.getStringExtra("APP_CODE"))
                startActivity(intent)
                finish()
            } else if (requestCode == 9000) {

                // Reenviamos el resultado al ultimo fragment si es el mapa de la app
                val fragments = fragmentManager.fragments
                if (fragments.size>0){
                    val lastFragment = fragments[fragments.size - 1]
                    if (lastFragment is app.map.MapFragment) {
                        // Enviamos el resultado al fragment
                        lastFragment.onActivityResult(requestCode, resultCode, data)
                    }
                }
            }

        } else if (resultCode == 7) {
            // Recarga el codigo por defecto
            changeCode(AppContext.getDefaultCode())
            return
        }
    }

    // Controla el retorno entre los fragments creados en este Activity
    override fun onBackPressed() {
        ViewUtil.hideKeyboard(this)

        // Si solo se muestra "acerca de", cerramos la actividad
        if (aboutOnly) {
            finish()
            return
        }

        // Si el drawer está abierto, lo cerramos y salimos del metodo
        if(drawerLayout!!.isDrawerOpen(GravityCompat.END)){
            drawerLayout!!.closeDrawer(GravityCompat.END)
            return
        }

        // Comprobamos el fragment actual
        val fragment = fragmentManager.findFragmentById(R.id.frameLayout)

       // Si el fragment gestiona el back con su propia toolbar, no hacemos nada
        if (fragment is BaseFragment && fragment.useCustomToolbar()) {
            return
        }

        val count = fragmentManager.backStackEntryCount
        // Si solo hay el fragment home
        val homeOnly = count == 1 && fragmentManager.fragments[0] is HomeFragment

        // Si el stack solo contiene el fragment home
        if (homeOnly) {

            if (AppContext.isMultiCode()) {

                // Both sides are fixed literals, so this is always true: multi-code apps on home
                // ignore back.
                if ("descubremurcia" != "subbetica" && "descubremurcia" != "valledericote") {
                    return
                }
                if (Prefs.getLong("lugar.id", 0).toString() == AppContext.getDefaultCode())  {
                    openQrScanner()
                    return
                }

            }else  if (AppConstants.DEFAULT_CODE.toString() != GuideInfo.getCurrent().parentApp) {

                // Lanzado a traves de un shortcut
                val intent = ActivityDialogSalir.createIntent(this)
                startActivityForResult(intent, 5)
                return
            }
            showExitDialog()
            return
        }

        // Si la app tiene codigo padre y el mapa tiene un filtro activo, no salimos
        if (fragmentManager.fragments[0] is MapFragment && GuideInfo.getCurrent().parentApp != null) {
            if (GuideInfo.getCurrent().parentApp.isNotEmpty()) {
                if ((fragmentManager.fragments[0] as MapFragment).isTagFilterActive()) {
                    return
                }
            }
        }

        // Si la pila está vacía o solo tiene una entrada que no es la home, volvemos a la home
        if ( count == 0 || count == 1 && !homeOnly) {

            goHome(false)

        }else{

            // Pila normal de fragments
            super.onBackPressed()
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {

        // Init system components
        super.onCreate(savedInstanceState)
        // Locked before any view is inflated, so the layout is built in portrait.
        OrientationUtil.lockPortrait(this)

        // Define application context
        appContext = this.applicationContext
        ActivityDialogMapBack.mainActivity = this
        enableTranslucentStatus()
        initViews()
        updateBackButton()

        // Si se recibe por intent el id del articulo abrir ...
        val idArticulo = intent.getLongExtra("APP_ID_ARTICULO", 0)

        if (intent.getBooleanExtra("acercade", false)) {

            // Muestra solo la pantalla Acerca de
            aboutOnly = true
            showAbout()

        } else if (intent.getBooleanExtra("APP_OPEN_MAP", false)) {

            // Abrir mapa
            showAppMapFragment()

        } else if (idArticulo > 0) {

            // Carga articulo local
            openArticle(idArticulo)

        } else if(intent.getBooleanExtra("APP_OPEN_RESOURCES", false)){

            // Indica que se debe abrir la vista de recursos
            pendingResources = true

            // pendingResources was just set, and handleIntentExtras sets it again through its own
            // resources branch.
            handleIntentExtras(intent)

        } else {

            aboutOnly = false

            // Un enlace de la app abre su web; si no, carga los extras por defecto
            if (!handleAppLink(intent)) handleIntentExtras(intent)

            // Inicia el loader
            loader = AppLoader()
            // Only the default launch starts the loader. onComplete cancels it and clears the
            // reference.
            loader!!.start(this, this, 0)
        }
    }

    override fun onNewIntent(intent: Intent) {

        super.onNewIntent(intent)

        // Si no es un enlace de la app, procesamos los extras del intent
        val wasAppLink = handleAppLink(intent)
        if (!wasAppLink) {
         handleIntentExtras(intent)
        }
    }

    /**
     * Pending screens open here, after the state is restored, so committing transactions is
     * allowed. Each one first rebuilds home, so back from it returns home.
     */
    override fun onPostResume() {
        super.onPostResume()

        if (pendingCode) {
            pendingCode = false
            showCode()
        }

        if (pendingMain) {
            pendingMain = false
            showMainFragment(true, true)
        }

        if (pendingMap) {
            pendingMap = false
            showMainFragment(false, true)
            showMapFragment()
        }

        if (pendingAppMap) {
            pendingAppMap = false
            showMainFragment(false, true)
            showAppMapFragment()
        }

        if (pendingZones) {
            pendingZones = false
            showMainFragment(false, true)
            openZoneSelector()
        }

        if (pendingExplore) {
            pendingExplore = false
            showMainFragment(false, true)
            openExplore()
        }

        if(pendingArticleId > 0) {
            showMainFragment(false, true)
            openArticle(pendingArticleId)
            // The id is cleared after opening, while the other flags are cleared before.
            pendingArticleId = 0
        }

        // Mostrar recursos
        if(pendingResources){
            showMainFragment(false, true)
            showResources()
            pendingResources = false
        }
        updateBackButton()
    }

    // Rotulo de cabecera
    override fun onTitleChanged(title: CharSequence, color: Int) {
        super.onTitleChanged(title, color)
        if(titleView != null){
            titleView!!.text = title
        }
    }

    // Callback a la concesion del permiso de camara
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

     super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The map requests location (103) through this activity, so the result goes on to the shown fragment
        fragmentManager.findFragmentById(R.id.frameLayout)?.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 101 is the camera permission request. On grant, the scanner is reopened without a code,
        // which finishes this activity.
        if(requestCode == 101){

            // Si concedido el permiso de camara...
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                openQrScanner()

            }
        }

    }

    fun showPrivacyDialog() {
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_privacy, null)
        val closeButton: View = dialogView.findViewById(R.id.closeButton)

        builder.setView(dialogView)

        val dialog = builder.create()

        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val clickHandler = DismissClickListener(dialog)

        closeButton.setOnClickListener(clickHandler)

        dialog.show()
    }

    companion object{


        private var appContext: Context? = null
        fun getContext(): Context? {
            return appContext
        }

        /**
         * "code" chooses the code screen over home in handleIntentExtras. "reloadmain" is written
         * but not read in this class.
         */
        fun createIntent(context: Context, displayCode: Boolean, loadArguments: Boolean): Intent {
            val launchIntent = Intent(context, ActivityMain::class.java)
            launchIntent.putExtra("code", displayCode)
            launchIntent.putExtra("reloadmain", loadArguments)
            return launchIntent
        }
    }



}
