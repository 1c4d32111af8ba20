/*
 * Shows the guide's articles as markers on a Google map, with filters by category, tag and
 * favorites, an optional GPX route, a search list and a slide-in toolbar for the selected marker.
 * onCreate reads the arguments and loads route points, setupViews binds the views, picks the
 * starting category and tag selections and asks for the map, and onMapReady then runs
 * reloadArticles, addMarkers and drawRoute in that order. The filter dialog result and the
 * favorites toggle repeat that rebuild with a fresh boundsBuilder, and the first camera event fits
 * the camera to what was added. articleByMarker and markersById link markers and articles in both
 * directions for taps, info windows and search results, and selectedMarker is the target of every
 * toolbar action.
 */
package com.dravedex.guias.alpelupe;

import app.data.Article;
import app.data.Category;
import app.data.GpxPoint;
import app.data.GuideInfo;
import app.data.Tag;
import app.list.MapSearchAdapter;
import app.util.AppContext;
import app.util.DimenUtils;
import app.util.FontUtil;
import app.util.ObjectUtil;
import app.util.PermissionHelper;
import app.util.PermissionItem;
import app.util.Prefs;
import util.ViewAnimator;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import listener.MapItemListener;

/**
 * Acts as its own listener for map ready, camera, marker, info window and map clicks. The map
 * listeners are registered in onMapReady only after the markers exist, so no tap can reach a
 * half-built marker map.
 */
public class MapFragment extends BaseFragment implements MapItemListener, OnMapReadyCallback,
    View.OnClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnInfoWindowClickListener,
    GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {
  /**
   * Article whose id came in the "articulo" argument. addMarkers adds it after the others, and in
   * route mode its GPX points form the route.
   */
  private Article focusedArticle = null;
  /**
   * Marker of the focused article, or of the route start once drawRoute has run.
   */
  private Marker currentMarker = null;
  private Boolean isInfoCenter = false;
  /**
   * Result of the last reloadArticles call and the source list for addMarkers.
   */
  private ArrayList<Article> mapArticles = null;
  private boolean favoritesOnly = false;

  private GoogleMap googleMap;
  private SupportMapFragment mapFragment;
  /**
   * Rebuilt by each addMarkers call; looked up for marker taps, info window clicks and info window
   * contents.
   */
  private HashMap<Marker, Article> articleByMarker = new HashMap<>();
  private Marker guideMarker = null;
  /**
   * Collects points from addMarkers and drawRoute. Every rebuild swaps in a new builder first, so
   * points from an earlier filter do not widen the next camera fit.
   */
  private LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
  private GuideInfo guide;
  /**
   * True until the first camera event or a restored article has placed the camera; onCameraChange
   * fits the content only while it is set.
   */
  private boolean firstCameraMove = true;
  private View searchButton;
  private RelativeLayout searchLayout;
  private MapSearchAdapter resultsAdapter;
  private RelativeLayout favoritesFilterLayout;
  private TextView favoritesLabel;
  private ImageView favoritesIcon;
  private ImageView mapTypeButton;
  private ImageView relatedArticlesButton;
  /**
   * Marker that the toolbar's navigate and show-in-maps buttons act on. hideToolbar sets it back
   * to null once its slide-out animation ends.
   */
  private Marker selectedMarker = null;
  private LinearLayout toolbar;
  /**
   * True only when the focused article has GPX data and the "isRoute" argument was also set.
   */
  private boolean isRoute = false;
  private PermissionHelper permissionHelper;
  private PermissionItem locationPermission;
  /**
   * Stays null when the article has no GPX points, which makes drawRoute skip drawing.
   */
  private List<LatLng> routePoints = null;
  /**
   * Lets onPageResumed open the filter dialog on the first resume only.
   */
  private boolean showFilterOnStart = true;
  private boolean autoOpenFilter = true;
  /**
   * Set from the "showClearFilters" argument. It shows the clear-filter and back buttons, hides
   * the favorites button, picks which Tag rows switch on usesTagFilter and drops the
   * visible/directory conditions from the article query.
   */
  private boolean showClearFilters = false;
  /**
   * When combined with showClearFilters, filtering runs on tags instead of categories.
   */
  private boolean usesTagFilter = false;
  private EditText searchEditText;
  private ListView resultsList;
  /**
   * mapArticles plus their child articles; backs the search list adapter.
   */
  private ArrayList<Article> visibleArticles;
  private ExitDialogHelper appConfig;
  private View searchHeader;
  private TextView searchTitle;
  private View topButton;
  /**
   * Header and top button heights, measured once in setupViews, that filterSearchResults animates
   * between.
   */
  private int searchHeaderExpandedHeight = 0;
  private int searchHeaderCollapsedHeight = 0;
  private int topExpandedHeight = 0;
  private int topCollapsedHeight = 0;
  private boolean showHeaderFilter = true;
  private ArrayList<Integer> selectedCategoryIds;
  private ArrayList<Integer> selectedTagIds;
  /**
   * The "tagsFiltro" argument as received, kept even when empty. selectArticle checks it, while
   * selectedTagIds is reset to null for an empty list.
   */
  private ArrayList<Integer> initialTagIds;
  /**
   * Extra article ids that narrow tag results; null when not given or empty.
   */
  private ArrayList<Integer> articleFilterIds;
  /**
   * Marker per article id for the articles placed by addMarkers. The guide marker and route
   * markers are not in it.
   */
  private Map<Long, Marker> markersById;
  private boolean openSearchList = false;
  private ArrayList<Category> categories;
  private boolean allCategoryFilter = false;

  /**
   * Whether the search header is currently collapsed because more than three characters were
   * typed.
   */
  final boolean[] searchExpanded = {false};
  /**
   * Every non-route article marker that addMarkers has added, keyed by marker.
   */
  private Map<Marker, Article> allMarkers = new HashMap<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // layoutId is set before the superclass call, which inflates the view from it.
      layoutId = R.layout.fragment_mapa;
      return super.onCreateView(inflater, container, savedInstanceState);
  }
  @Override
  public void onMapReady(GoogleMap map) {
    this.googleMap = map;

    // The my-location layer is only enabled here when the permission is already granted; a later
    // grant reaches the map through onLocationPermissionGranted.
    int permissionCheck = ContextCompat.checkSelfPermission(activity,
        Manifest.permission.ACCESS_FINE_LOCATION);

    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
      map.setMyLocationEnabled(true);
    }

    // Top padding keeps the map controls below the translucent status bar.
    Rect mapPadding = getMapPadding(false);
    map.setPadding(mapPadding.left, mapPadding.top, mapPadding.right,
        mapPadding.bottom);

    map.getUiSettings().setMapToolbarEnabled(false);

    // Rebuild order matters: articles are loaded, markers placed and bounds gathered, then the
    // route drawn on top. addMarkers clears the map, so drawRoute has to follow it.
    reloadArticles();
    initGuide();
    // The guide location only joins the bounds for a plain map, meaning no route, no clear-filter
    // mode and no focused article.
    addMarkers(!isRoute && !showClearFilters && focusedArticle == null);
    drawRoute();
    map.setOnCameraChangeListener(this);
    map.setOnInfoWindowClickListener(this);
    map.setOnMapClickListener(this);
    map.setOnMarkerClickListener(this);

    // Runs last because it needs markersById filled by addMarkers.
    restoreLastArticle();
  }

  /**
   * After the user opened an article that switches app code, openArticle stored its id. On return,
   * this re-selects that article and centres on it at the default zoom, and clears firstCameraMove
   * so the first camera event does not fit the camera over it.
   */
  private void restoreLastArticle() {
    if (usesTagFilter) {
      long lastArticle = Prefs.getLong("APP_LAST_MAP_ARTICLE_OPEN", 0);
      if (lastArticle > 0) {
        Marker marker = markersById.get(lastArticle);
        if (marker != null) {
          selectArticle(articleByMarker.get(marker));
          firstCameraMove = false;
          CameraPosition cameraPosition = new CameraPosition.Builder()
              .target(marker.getPosition())
              .zoom(appConfig.getDefaultZoom())
              .bearing(0)
              .tilt(0).build();
          googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
      }
    }
  }

  /**
   * Returns true when it centred a marker or opened the child picker, and false when the article
   * is null or has no parent. onMarkerClick returns this value, so false lets the map run its
   * default tap handling. An article with no marker of its own is treated as a child: its parent's
   * marker is centred, or without initial tags its siblings are offered in the picker.
   */
  private boolean selectArticle(Article article) {
    if ((article != null) && markersById.containsKey(article.id)) {
      searchLayout.setVisibility(View.GONE);
      moveToMarker(markersById.get(article.id));
      return true;
    } else if ((article != null) && !markersById.containsKey(article.id)) {
      Article parentArticle = findParentArticle(article);
      if (parentArticle == null) {
        return false;
      }
      if ((initialTagIds == null) || (initialTagIds.size() <= 0)) {
        return openChildArticlesIfAny(parentArticle);
      }

      searchLayout.setVisibility(View.GONE);
      moveToMarker(markersById.get(parentArticle.id));
      return true;
    }

    return false;
  }

  /**
   * Queries articles whose parent app code equals this article's app code. With at least one hit,
   * it starts the picker with the parent id and the child ids cast to int, and returns true; it
   * returns false otherwise.
   */
  private boolean openChildArticlesIfAny(final Article article) {
    if (article != null) {
      ArrayList<Article> articles = Article.getArticles("a.codigo_app_padre = " + article.appCode);
      if (articles.size() > 0) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Article child : articles) {
          ids.add((int) (child.id));
        }

        // Request code 7 identifies the child-article picker. Its result is not handled in onActivityResult.
        startActivityForResult(ActivityDialogMarker.
                createIntent(getContext(), (int) article.id, ids),
            7);
        return true;
      }
    }
    return false;
  }

  /**
   * Also switches the window to a translucent status bar on KitKat and later. The top padding is
   * twice the status bar height, so a 24 px bar gives a 48 px inset; the other sides stay 0.
   */
  private Rect getMapPadding(boolean route) {
    int padding;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
    padding =
        DimenUtils.getStatusBarHeight(activity);

    return new Rect(0, padding * 2, 0, 0);
  }

  private void addMarkers(boolean addGuideLocation) {
    // Both lookup maps are replaced rather than cleared, and the map is wiped, so only markers
    // from this pass stay reachable.
    articleByMarker = new HashMap<>();
    googleMap.clear();
    markersById = new HashMap<>();
    for (Article a : mapArticles) {
      // Articles with a latitude or longitude of exactly 0 get no marker and no bounds point.
      if ((a.latitude != 0) && (a.longitude != 0)) {
        if ((focusedArticle != null) && (focusedArticle.id == a.id)) {
          continue;
        }

        Marker m = a.addMarker(activity, googleMap, false, false, false);
        if ((focusedArticle != null) && (focusedArticle.id == a.id)) {
          currentMarker = m;
        }
        markersById.put(a.id, m);
        articleByMarker.put(m, a);
        // In route mode article markers stay out of the bounds, so the camera fits the route drawn
        // later.
        if (!isRoute) {
          allMarkers.put(m, a);
          boundsBuilder.include(new LatLng(a.latitude, a.longitude));
        }
      }
    }

    // The cached marker is dropped because googleMap.clear() already removed it from the map.
    guide.mapMarker = null;
    // The guide marker is created on every rebuild; in clear-filter mode it exists but is hidden.
    guideMarker = guide.getOrCreateMarker(activity, googleMap, isInfoCenter);

    if (showClearFilters) {
      guideMarker.setVisible(false);
    }

    if (addGuideLocation && !isRoute) {
      // The guide's location only widens the bounds when no article has a marker. Otherwise bounds
      // built from the guide's location alone would be a single point.
      if (markersById.size() == 0) {
        boundsBuilder.include(new LatLng(guide.latitude, guide.longitude));
      }
    }

    // The focused article's marker is added after the loop with a final true flag. It becomes
    // selectedMarker and opens the toolbar. Without one, the guide marker is selected instead.
    if (!isRoute && (focusedArticle != null) && (focusedArticle.latitude != 0) &&
        (focusedArticle.longitude != 0)) {
      if (currentMarker != null) {
        articleByMarker.remove(currentMarker);
      }

      currentMarker = focusedArticle.addMarker(activity, googleMap, false, false, true);

      articleByMarker.put(currentMarker, focusedArticle);
      markersById.put(focusedArticle.id, currentMarker);
      boundsBuilder.include(new LatLng(focusedArticle.latitude,
          focusedArticle.longitude));
      allMarkers.put(currentMarker, focusedArticle);
      selectedMarker = currentMarker;
      showToolbar();
    } else if ((guide != null) && (guideMarker != null)) {
      selectedMarker = guideMarker;
      showToolbar();
    }

    // A new adapter is set on each rebuild, and each one inflates its own info view.
    googleMap.setInfoWindowAdapter(new InfoWindowAdapter());
  }

  /**
   * Adds the children of every visible article that has an app code. The list starts with "0," so
   * the IN clause is never empty: codes 12, none and 40 give "0,12,40," which is trimmed to
   * "0,12,40". With an empty visibleArticles no query runs.
   */
  private void addChildArticles() {
    if (visibleArticles.size() > 0) {
      String codigo_app_padres = "0,";
      for (Article article : visibleArticles) {
        String codigo_app = article.appCode;
        if (codigo_app != null && !codigo_app.isEmpty()) {
          codigo_app_padres = codigo_app_padres + article.appCode + ",";
        }
      }
      codigo_app_padres = codigo_app_padres.substring(0, codigo_app_padres.length() - 1);
      ArrayList<Article> hijos = Article.getArticles("a.codigo_app_padre IN (" +
          codigo_app_padres + ")");
      visibleArticles.addAll(hijos);
    }
  }

  private void reloadArticles() {
    mapArticles = new ArrayList<>();
    mapArticles.clear();

    // One query per selected category. The same article can be appended more than once if several
    // selected categories return it.
    for (Integer categoryId : selectedCategoryIds) {
      String where = "(a.latitud<>0 || a.longitud<>0)";

      if (!showClearFilters) {
        where += " AND a.visible=1 AND a.directorio=1";
      }

      where += (favoritesOnly ? " AND f.articulo is not null" : "");

      mapArticles.addAll(Article.getArticlesByCategory(categoryId, where));
    }

    // In clear-filter tag mode with tags chosen, the category results are dropped and only the tag
    // queries below fill the list.
    if (usesTagFilter && (selectedTagIds != null) && showClearFilters && (selectedTagIds.size() > 0)) {
      mapArticles = new ArrayList<>();
    }

    if (usesTagFilter && showClearFilters && (selectedTagIds != null)) {
      if ((mapArticles.size() == 0) && (selectedTagIds.size() == 0)) {
        mapArticles = new ArrayList<>();
        mapArticles.addAll(Article.getArticles("a.articulo < 0"));
      } else {
        // One query per tag, results appended. Article ids linked to the tag are joined, so ids 5
        // and 9 give "IN (5,9)". A tag with no linked article gives "IN (0)".
        for (Integer tagId : selectedTagIds) {
          String where = "(a.latitud<>0 || a.longitud<>0) AND a.codigo_app_padre>0";
          List<Tag> tags = Tag.find("tag_id=" + tagId + " AND id_articulo>0");
          String ids = "";
          for (Tag t : tags) {
            ids = ids + t.articleId + ",";
          }
          if (ids.length() > 0) {
            ids = ids.substring(0, ids.length() - 1);
          } else {
            ids = "0";
          }
          if (!ids.isEmpty()) {
            where = "(a.latitud<>0 || a.longitud<>0) AND a.codigo_app_padre>0 AND a.articulo IN (" + ids + ")";
          }
          where += (favoritesOnly ? " AND f.articulo is not null" : "");

          // The category list from GuideInfo also gets a leading 0: ids 3 and 7 give "0,3,7". The
          // check after the trim is therefore always true and the clause is always added.
          List<Integer> categoriesToInclude = GuideInfo.getCurrent().getFlashCategoryIds();
          String cats = "0,";

          for (Integer c : categoriesToInclude) {
            cats = cats + c + ",";
          }
          cats = cats.substring(0, cats.length() - 1);
          if (cats.length() > 0) {
            where += " AND a.categoria IN (" + cats + ")";
          }

          where += " AND a.visible=0";

          // An optional list of article ids narrows the tag results further. An empty list was
          // turned into null in onCreate.
          if ((articleFilterIds != null) && (articleFilterIds.size() > 0)) {
            String array = "0,";
            for (Integer i : articleFilterIds) {
              array = array + i + ",";
            }
            array = array.substring(0, array.length() - 1);
            if (!array.isEmpty()) {
              where += " AND a.articulo IN (" + array + ")";
            }
          }

          mapArticles.addAll(Article.getArticlesByCategories(categoriesToInclude, where));
        }
      }
    }

    // In route mode the focused article's cached marker is reset and the article is added along
    // with every article in its category.
    if (isRoute) {
      focusedArticle.marker = null;
      ArrayList<Article> articles = Article.getArticles("a.categoria=" +
          focusedArticle.categoryId);
      mapArticles.add(focusedArticle);
      mapArticles.addAll(articles);
    }

    // Sorting by name only runs on API 24 and later; older devices keep query order.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      mapArticles.sort((a1, a2) -> a1.name.compareTo(a2.name));
    }

    // The search list is rebuilt with a new adapter for the new articles, so search text typed
    // earlier is not applied to it.
    visibleArticles = new ArrayList<>(mapArticles);
    addChildArticles();
    resultsAdapter = new MapSearchAdapter(getContext(), visibleArticles);
    resultsList.setAdapter(resultsAdapter);
    resultsAdapter.notifyDataSetChanged();

    // The search button is hidden in route mode or when fewer than two entries, child articles
    // included, are listed.
    if (isRoute || (visibleArticles.size() < 2) || (visibleArticles.size() <= 1)) {
      searchButton.setVisibility(View.GONE);
    } else {
      searchButton.setVisibility(View.VISIBLE);
    }
  }

  private void initGuide() {
    guide = GuideInfo.getCurrent();
  }

  @Override
  public void onPageResumed() {
    mainActivity.setTitleBar(R.drawable.ic_menu_back_nosotros, "", true);
    // showFilterOnStart is cleared after the first resume, so later resumes, such as coming back
    // from an article, do not reopen the dialog.
    if (showFilterOnStart && autoOpenFilter) {
      openFilterDialog();
    }
    showFilterOnStart = false;
  }

  @Override
  public boolean onMarkerClick(Marker marker) {
    // The route start marker, which drawRoute titles "route_start", only selects itself for the
    // toolbar. Returning true skips the default info window and camera move.
    if (ObjectUtil.firstNonNull(marker.getTitle(), "").equals("route_start")) {
      selectedMarker = marker;
      currentMarker = marker;
      showToolbar();
      return true;
    }

    // With the header filter hidden, taps on article markers are consumed and do nothing.
    if (!showHeaderFilter) {
      return true;
    }

    // Any manual tap forgets the article that restoreLastArticle would return to.
    Prefs.putLong("APP_LAST_MAP_ARTICLE_OPEN", 0);

    Article article = articleByMarker.get(marker);
    // A null article with the guide marker leads selectArticle to return false, so the map
    // shows its default info window.
    if ((article != null) || marker.equals(guideMarker)) {
      // The toolbar only animates in when nothing was selected; a second marker just changes the
      // target.
      if (selectedMarker == null) {
        showToolbar();
      }

      selectedMarker = marker;
      return selectArticle(article);
    }

    // Route end marker and markers missing from articleByMarker are consumed without selecting
    // anything.
    return true;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onClick(View v) {
    // View ids map one to one to actions; only the buttons registered in setupViews can reach
    // here.
    switch (v.getId()) {
      case R.id.rlBorrarFiltro:
        clearTagFilter();
        break;
      case R.id.rlFiltro:
        openFilterDialog();
        break;
      case R.id.llBackApp:
        goBackToApp();
        break;
      case R.id.rlFavoritos:
        toggleFavorites();
        break;
      case R.id.ivMap:
        toggleMapType();
        break;
      case R.id.ivMapSearch:
        toggleSearchList();
        break;
      case R.id.ivNavigate:
        openNavigation();
        break;
      case R.id.ibRelatedArticles:
        toggleRelatedArticles();
        break;
      case R.id.ivShowMap:
        showLocationInMaps();
        break;

    }
  }

  @Override
  public void onMapClick(LatLng latLng) {
    // Tapping empty map slides the toolbar out and, when the animation ends, deselects the marker.
    hideToolbar();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();

    // A missing or zero id leaves focusedArticle null, which turns off route mode and
    // focused-article handling.
    long articleId = args.getLong("articulo", 0);
    if (articleId > 0) {
      ArrayList<Article> articles = Article.getArticles("a.articulo=" + articleId);
      focusedArticle = articles.get(0);
      isRoute = (focusedArticle != null) && (!TextUtils.isEmpty(focusedArticle.gpx));
      isRoute = isRoute && args.getBoolean("isRoute", false);

      // Points load here, before the map exists; onMapReady draws them later.
      loadRouteCoordinates();
    }

    appConfig = ExitDialogHelper.getInstance();

    isInfoCenter = args.getBoolean("infoCenter", false);
    showClearFilters = args.getBoolean("showClearFilters", false);
    openSearchList = args.getBoolean("openSearchList", false);
    allCategoryFilter = args.getBoolean("allCategoryFilterSelected", false);

    // Which Tag rows count depends on the mode: rows with article id 0 for the plain map, rows
    // with an article id for clear-filter mode. Any match switches on tag filtering.
    if (!showClearFilters) {
      List<Tag> tags = Tag.find("id_articulo=0");
      if (tags.size() > 0) {
        usesTagFilter = true;
      }
    }
    else {
      List<Tag> tags = Tag.find("id_articulo>0");
      if (tags.size() > 0) {
        usesTagFilter = true;
      }
    }

    showHeaderFilter = args.getBoolean("showHeaderFilter", true);

    // An empty tag list becomes null so setupViews fills it from saved preferences or default
    // tags, while initialTagIds keeps the empty list.
    selectedTagIds = args.getIntegerArrayList("tagsFiltro");
    initialTagIds = selectedTagIds;
    if ((selectedTagIds != null) && (selectedTagIds.size() == 0)) {
      selectedTagIds = null;
    }

    articleFilterIds = args.getIntegerArrayList("articleFilter");
    if ((articleFilterIds != null) && (articleFilterIds.size() == 0)) {
      articleFilterIds = null;
    }
    ArrayList<Integer> categoryIds = args.getIntegerArrayList("selectedCategories");
    // Categories passed in are used as given and stop the filter dialog from opening on its own.
    if ((categoryIds != null) && (categoryIds.size() > 0)) {
      selectedCategoryIds = categoryIds;
      autoOpenFilter = false;
    }

    markersById = new HashMap<>();
    // Request code 103 here matches requestLocationPermission and onRequestPermissionsResult.
    locationPermission = new PermissionItem(103, Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_access_fine_title, R.string.permission_access_fine_txt, R.string.permission_access_fine_never_popup, false);
    List<PermissionItem> items = new ArrayList<>(Arrays.asList(locationPermission));
    permissionHelper = new PermissionHelper(getActivity(), items);
  }

  @Override
  public void onInfoWindowClick(Marker marker) {
    // The guide marker opens AboutFragment on top of the current screen with a back stack entry;
    // article markers open their article.
    if (marker.equals(guideMarker)) {
      Fragment fragment = AboutFragment.newInstance();
      FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

      transaction.add(R.id.frameLayout, fragment);
      transaction.addToBackStack("FragmentNosotros");
      transaction.commit();
    } else {
      Article article = articleByMarker.get(marker);
      if (article != null) {
        openArticle(article);
      }
    }
  }

  /**
   * Null lists are not put in the bundle, so onCreate reads them back as null rather than empty.
   */
  @SuppressWarnings("rawtypes")
  public static Fragment newInstance(long articleId, boolean infoCenter, ArrayList<Integer> categoryIds, boolean showClearFilters, ArrayList<Integer> filterTags, ArrayList<Integer> articleFilterIds, boolean showHeaderFilter, boolean openSearchList, boolean allCategoryFilterSelected, boolean isRoute) {
    Fragment mf = new MapFragment();
    Bundle args = new Bundle();
    args.putLong("articulo", articleId);
    args.putBoolean("infoCenter", infoCenter);
    args.putBoolean("showClearFilters", showClearFilters);
    args.putBoolean("openSearchList", openSearchList);
    args.putBoolean("showHeaderFilter", showHeaderFilter);
    args.putBoolean("allCategoryFilterSelected", allCategoryFilterSelected);
    args.putBoolean("isRoute", isRoute);
    if (categoryIds != null) {
      args.putIntegerArrayList("selectedCategories", categoryIds);
    }
    if (filterTags != null) {
      args.putIntegerArrayList("tagsFiltro", filterTags);
    }
    if (articleFilterIds != null) {
      args.putIntegerArrayList("articleFilter", articleFilterIds);
    }

    mf.setArguments(args);
    return mf;
  }

  @Override
  protected void setupViews() {
    searchButton = rootView.findViewById(R.id.ivMapSearch);
    searchButton.setOnClickListener(this);

    favoritesFilterLayout = rootView.findViewById(R.id.llFiltroFavoritos);

    rootView.findViewById(R.id.rlFiltro).setOnClickListener(this);

    View searchBorrarFiltro = rootView.findViewById(R.id.rlBorrarFiltro);
    searchBorrarFiltro.setOnClickListener(this);
    searchBorrarFiltro.setVisibility(showClearFilters ? View.VISIBLE : View.GONE);

    // Favorites filtering is hidden when an article id list narrows the results or the header
    // filter is off.
    if ((articleFilterIds != null) || (!showHeaderFilter)) {
      favoritesFilterLayout.setVisibility(View.GONE);
    }

    View favoritosButton = rootView.findViewById(R.id.rlFavoritos);
    favoritosButton.setOnClickListener(this);
    favoritosButton.setVisibility(showClearFilters ? View.GONE : View.VISIBLE);
    favoritesLabel = rootView.findViewById(R.id.tvFavoritos);
    favoritesIcon = rootView.findViewById(R.id.ivFavoritos);

    mapTypeButton = rootView.findViewById(R.id.ivMap);
    // The map type is stored as a long in Prefs and cast back. The button shows the image of the
    // other type, the one a tap switches to.
    int mapType = (int) (Prefs.getLong("map.tipo", GoogleMap.MAP_TYPE_NORMAL));
    mapTypeButton.setImageResource(mapType == GoogleMap.MAP_TYPE_NORMAL ? R.drawable.b_mapa_tierra :
        R.drawable.b_mapa_mapa);
    mapTypeButton.setOnClickListener(this);
    relatedArticlesButton = rootView.findViewById(R.id.ibRelatedArticles);
    boolean showRelatedArticles = Prefs.getBoolean("map.relatedarticles", true);
    relatedArticlesButton.setImageResource(showRelatedArticles ?
        R.drawable.b_hide_related_articles :
        R.drawable.b_show_related_articles);
    relatedArticlesButton.setOnClickListener(this);
    // The related-articles toggle only makes sense with a route, so other modes hide it.
    relatedArticlesButton.setVisibility(isRoute ? View.VISIBLE : View.GONE);

    View appBackButton = rootView.findViewById(R.id.llBackApp);
    if (!showClearFilters) {
      appBackButton.setVisibility(View.GONE);
    }
    appBackButton.setOnClickListener(this);
    toolbar = rootView.findViewById(R.id.llToolbar);
    toolbar = rootView.findViewById(R.id.llToolbar);
    rootView.findViewById(R.id.ivNavigate).setOnClickListener(this);
    rootView.findViewById(R.id.ivShowMap).setOnClickListener(this);

    // Auto-opening the filter is also dropped for the info-center view and for a focused article.
    autoOpenFilter = autoOpenFilter && !isInfoCenter && (focusedArticle == null);

    categories = Category.query("padre=1");

    // Without passed categories or the all-categories flag, the selection starts empty and the
    // filter dialog fills it.
    if (selectedCategoryIds == null && allCategoryFilter == false) {
      selectedCategoryIds = new ArrayList<>();
    }

    if (categories.size() == 0) {
      favoritesFilterLayout.setVisibility(View.GONE);
    }

    // The all-categories flag selects every category returned by the query, replacing any passed
    // list.
    if (allCategoryFilter) {
      selectedCategoryIds = new ArrayList<>();
      for (Category category : categories) {
        selectedCategoryIds.add((int) category.id);
      }
    }

    // Tags come from the saved filter; when none is saved, from tags marked checked, one per id.
    if (selectedTagIds == null) {
      ArrayList<Integer> selectedTags = Prefs.getIntegerList("APP_MAP_TAG_FILTER");
      if (selectedTags.size() <= 0) {
        // No saved filter: select the tags checked by default
        selectedTags = new ArrayList<>();
        for (Tag tag : Tag.distinctById(Tag.findAll())) {
          if (tag.checked == 1) {
            selectedTags.add((int) tag.id);
          }
        }
      }
      selectedTagIds = selectedTags;
    }

    GoogleMapOptions options = new GoogleMapOptions();
    options.ambientEnabled(true);
    options.compassEnabled(true);
    options.mapToolbarEnabled(false);
    options.mapType(mapType);
    options.rotateGesturesEnabled(true);
    options.scrollGesturesEnabled(true);
    options.tiltGesturesEnabled(true);
    // The map fragment is added as a child of this fragment, so it follows this fragment's
    // lifecycle.
    options.useViewLifecycleInFragment(true);
    options.zoomControlsEnabled(true);
    options.zoomGesturesEnabled(true);

    mapFragment = SupportMapFragment.newInstance(options);

    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.add(R.id.flMapa, mapFragment);
    transaction.commit();

    // getMapAsync delivers the map later in onMapReady(), so views used there, such as resultsList
    // and searchButton, must already be bound. The callback runs after this method returns.
    mapFragment.getMapAsync(this);

    // Without the location permission, a user who should be sent to settings gets the rationale
    // dialog, while others get the system prompt. With the permission already granted, the map may
    // not exist yet; onMapReady enables the layer itself.
    if (ContextCompat.checkSelfPermission(getActivity(),
        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      if (permissionHelper.shouldRedirectToSettings(locationPermission)) {
        showPermissionRationale(locationPermission);
      } else {
        requestLocationPermission();
      }
    } else {
      onLocationPermissionGranted();
    }

    ((TextView) rootView.findViewById(R.id.titleSearchList)).setText(appConfig.getDialogTitle());
    searchLayout = rootView.findViewById(R.id.rlMapSearch);
    // The search list starts open only when asked for and not in all-categories mode.
    searchLayout.setVisibility(openSearchList && !allCategoryFilter ? View.VISIBLE : View.GONE);
    searchEditText = rootView.findViewById(R.id.etMapSearch);
    resultsList = rootView.findViewById(R.id.lvMapResults);
    resultsList.setOnItemClickListener((parent, view, position, id) ->
        onResultItemClick(parent, view, position, id));
    searchHeader = rootView.findViewById(R.id.llSearchHeader);
    searchTitle = rootView.findViewById(R.id.titleSearchList);
    topButton = rootView.findViewById(R.id.ivTop);
    // At this point mapArticles is normally still null, so the list starts empty until onMapReady
    // reloads it.
    visibleArticles = new ArrayList<>(mapArticles == null ? new ArrayList<>() : mapArticles);
    addChildArticles();
    resultsAdapter = new MapSearchAdapter(getContext(), visibleArticles);
    resultsList.setAdapter(resultsAdapter);

    searchLayout = rootView.findViewById(R.id.rlMapSearch);
    searchLayout.setOnClickListener(view -> hideSearchList(view));

    // measure(0, 0) measures with unspecified constraints, giving natural heights before layout. A
    // 100 px header yields 130 px expanded and 50 px collapsed.
    searchHeader.measure(0, 0);
    searchHeaderExpandedHeight = (int) (searchHeader.getMeasuredHeight() * 1.3);
    searchHeaderCollapsedHeight = new Double
        (searchHeader.getMeasuredHeight() * 0.5).intValue();
    topExpandedHeight = topButton.getMeasuredHeight();
    topCollapsedHeight = new Double
        (topButton.getMeasuredHeight() * 0.5).intValue();

    searchTitle.measure(0, 0);
    int searchTitleExpandedHeight = searchTitle.getMeasuredHeight();
    int searchTitleCollapsedHeight = new Double
        (searchTitle.getMeasuredHeight() * 0.5).intValue();

    searchEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        filterSearchResults(s);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
  }

  public boolean isTagFilterActive() {
    String parentApp = GuideInfo.getCurrent().parentApp;
    if (initialTagIds.contains(13) && (parentApp != null)) {
      parentApp.equals("" + AppConstants.DEFAULT_CODE);
    }
    return false;
}

  /**
   * Builds a geo URI whose query is the marker's coordinates with its title as label.
   * Locale.ENGLISH keeps a dot decimal separator; a Spanish locale would print "37,98" and break
   * the comma-separated pair. The intent only starts when some installed app can handle it.
   */
  private void showLocationInMaps() {
    String locationMapUri = String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(%s)",
        selectedMarker.getPosition().latitude, selectedMarker.getPosition().longitude, selectedMarker.getTitle());
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(locationMapUri));
    if (intent.resolveActivity(activity.getPackageManager()) != null) {
      startActivity(intent);
    }
  }

  /**
   * The list is emptied in place and the dialog reopens with nothing selected; the map is only
   * rebuilt when that dialog returns RESULT_OK.
   */
  private void clearTagFilter() {
    ArrayList<Integer> filtro = (usesTagFilter ? selectedTagIds : selectedCategoryIds);

    filtro.clear();
    openFilterDialog();
  }

  @Override
  public boolean useCustomToolbar() {
    // Side effect: a selected marker's toolbar is hidden whenever the host asks about the toolbar.
    // The false return is the actual answer.
    if (selectedMarker != null) {
      hideToolbar();
    }

    return false;
  }

  private void goBackToApp() {
      mainActivity.returnToMainApp(AppContext.getContext(), false, false);

  }

  /**
   * Slides the toolbar back to translationX 0 over 200 ms. Only after the animation ends are the
   * info window hidden, the selection cleared and the toolbar set to GONE.
   */
  private void hideToolbar() {
    if (selectedMarker == null) {
      return;
    }

    ObjectAnimator animator = ObjectAnimator.ofFloat(toolbar, "translationX", 0);
    animator.setInterpolator(new AccelerateInterpolator());
    animator.setDuration(200);
    animator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        // A second tap within the animation ends a second one after the first cleared the marker.
        if (selectedMarker != null) selectedMarker.hideInfoWindow();
        selectedMarker = null;
        toolbar.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }
    });
    animator.start();
  }

  private void showToolbar() {
    toolbar.setVisibility(View.VISIBLE);
    // Slides the toolbar 111 dp to the left over 200 ms. It is made visible first so the movement
    // can be seen.
    ObjectAnimator animator = ObjectAnimator.ofFloat(toolbar, "translationX", DimenUtils.dpToPx(activity, -111));
    animator.setInterpolator(new AccelerateInterpolator());
    animator.setDuration(200);
    animator.start();
  }

  private void openArticle(Article article) {
    if (article != null) {
      // Articles with an app code hand over to ChangeCodeActivity and remember their id for
      // restoreLastArticle. Others open in a pager fragment added over the map with a back stack
      // entry, so Back returns to the same map state.
      if ((article.appCode != null) && !article.appCode.isEmpty()) {
        Prefs.putLong("APP_LAST_MAP_ARTICLE_OPEN", article.id);
        Intent intent = new Intent(getContext(), ChangeCodeActivity.class);
        intent.putExtra("APP_CODE", article.appCode);
        startActivity(intent);
      } else {
        List<Article> articles = new ArrayList<Article>();
        articles.add(article);

        Fragment fragment = ArticlePagerFragment.newInstance(articles, 0, article.name);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frameLayout, fragment);
        transaction.addToBackStack("FragmentArticuloPager");
        transaction.commit();
      }
    }
  }

  private void toggleMapType() {
    // Switches between normal and hybrid only. Any other type becomes normal, and the choice is
    // saved for the next setupViews.
    int mapType = googleMap.getMapType();
    googleMap.setMapType(mapType == GoogleMap.MAP_TYPE_NORMAL ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
    Prefs.putLong("map.tipo", mapType == GoogleMap.MAP_TYPE_NORMAL ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);

    mapTypeButton.setImageResource(mapType == GoogleMap.MAP_TYPE_NORMAL ? R.drawable.b_mapa_mapa :
        R.drawable.b_mapa_tierra);
  }

  /**
   * Shows or hides every marker in markersById from the saved preference. Route start and end
   * markers and the guide marker are not in that map and stay visible.
   */
  private void updateRelatedArticlesVisibility() {
    boolean showRelatedArticles = Prefs.getBoolean("map.relatedarticles", true);
    relatedArticlesButton.setImageResource(showRelatedArticles ?
        R.drawable.b_hide_related_articles :
        R.drawable.b_show_related_articles);

    if (!showRelatedArticles) {
      for (Marker m : markersById.values()) {
        m.setVisible(false);
      }
    } else {
      for (Marker m : markersById.values()) {
        m.setVisible(true);
      }
    }
  }

  private void toggleRelatedArticles() {
    boolean showRelatedArticles = Prefs.getBoolean("map.relatedarticles", true);

    showRelatedArticles = !showRelatedArticles;
    Prefs.putBoolean("map.relatedarticles", showRelatedArticles);
    updateRelatedArticlesVisibility();
  }

  /**
   * Flips favorites-only, swaps label and icon, then runs the full rebuild with a fresh bounds
   * builder and refits the camera. Always returns true.
   */
  private boolean toggleFavorites() {
    favoritesOnly = !favoritesOnly;

    favoritesLabel.setText(favoritesOnly ? R.string.map_favoritos_no :
        R.string.map_favoritos_si);
    favoritesIcon.setVisibility(favoritesOnly ? View.GONE : View.VISIBLE);

    boundsBuilder = new LatLngBounds.Builder();
    reloadArticles();
    addMarkers(!isRoute || !showClearFilters);
    drawRoute();
    moveCameraToContent();

    return true;
  }

  /**
   * One view is inflated per adapter and refilled for whichever marker asks, so only one info
   * window's contents exist at a time.
   */
  private class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final View infoView;

    InfoWindowAdapter() {
      infoView = activity.getLayoutInflater().inflate(
          R.layout.marker_custom_info_contents, null);

      FontUtil.applyTypeface(infoView, R.id.tvTitle, "HelveticaNeueLTStdBd.otf");
      FontUtil.applyTypeface(infoView, R.id.tvCategoria, "HelveticaNeueLTStdMd.otf");
      FontUtil.applyTypeface(infoView, R.id.tvDescripcion, "HelveticaNeueLTStdRoman.otf");
    }

    /**
     * The guide marker binds the guide header. Article markers bind their tooltip, and an unknown
     * marker leaves the view as last filled.
     */
    private void fillInfoWindow(Marker marker, View view) {
      if (marker.equals(guideMarker)) {
        guide.bindHeader(view);
      } else {
        Article article = articleByMarker.get(marker);

        if (article != null) {
          article.bindTooltip(view);
        }
      }
    }

    @Override
    public View getInfoContents(Marker marker) {
      fillInfoWindow(marker, infoView);
      return infoView;
    }

    /**
     * A null return keeps the default window frame around the contents from getInfoContents().
     */
    @Override
    public View getInfoWindow(Marker marker) {
      return null;
    }
  }

  /**
   * Tag dialog in clear-filter tag mode, category dialog otherwise. Both use request code 3, which
   * onActivityResult answers by rebuilding the map.
   */
  private boolean openFilterDialog() {
    Intent intentArticles;
    if (usesTagFilter && showClearFilters) {
      intentArticles = ActivityDialogTags.createIntent(activity, selectedTagIds);
    } else {
      intentArticles = ActivityDialogCategoriaSel.createIntent(activity,
              selectedCategoryIds, allCategoryFilter);
    }

    startActivityForResult(intentArticles, 3);
    return true;
  }

  private void filterSearchResults(CharSequence s) {
    // Filtering starts at the fourth character: "caf" passes an empty filter, while "café"
    // filters. Crossing the threshold collapses the header and top button once; dropping back
    // expands them and restores wrap_content height.
    if (s.length() > 3) {
      if (!searchExpanded[0]) {
        ViewAnimator.animateHeight(searchHeader, searchHeaderExpandedHeight, searchHeaderCollapsedHeight);
        ViewAnimator.animateHeight(topButton, topExpandedHeight,
            topCollapsedHeight);
        searchExpanded[0] = true;
      }
      resultsAdapter.getFilter().filter(s);
    } else {
      if (searchExpanded[0]) {
        ViewAnimator.animateHeight(searchHeader, searchHeaderCollapsedHeight, searchHeaderExpandedHeight);
        ViewAnimator.animateHeight(topButton, topCollapsedHeight,
            topExpandedHeight);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchHeader.setLayoutParams(params);
        searchExpanded[0] = false;
      }
      resultsAdapter.getFilter().filter("");
    }
    resultsAdapter.notifyDataSetChanged();
  }

  /**
   * Re-applies the current text so the list shown matches what is typed.
   */
  private void toggleSearchList() {
    searchLayout.setVisibility(searchLayout.getVisibility() ==
        View.VISIBLE ? View.GONE : View.VISIBLE);
    filterSearchResults(searchEditText.getText());
  }

  private void openNavigation() {
    String locationMapUri = String.format(Locale.ENGLISH, "google.navigation:q=%f,%f",
        selectedMarker.getPosition().latitude, selectedMarker.getPosition().longitude);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(locationMapUri));
    intent.setPackage("com.google.android.apps.maps");

    if (intent.resolveActivity(activity.getPackageManager()) != null) {
      startActivity(intent);
    }
  }

  /**
   * Two queries: the article is reloaded by id to read its parent app code, then the article with
   * that app code is returned. Null if either query finds nothing.
   */
  private Article findParentArticle(Article article) {
    if (article != null) {
      String query = "a.articulo=" + article.id;
      ArrayList<Article> articles = Article.getArticles(query);
      if (articles.size() > 0) {
        query = "a.codigo_app=" + articles.get(0).appParentCode + "";
        articles = Article.getArticles(query);
        if (articles.size() > 0) {
          return articles.get(0);
        }
      }
    }
    return null;
  }

  /**
   * Keeps the current zoom and resets bearing and tilt, and clears the article that
   * restoreLastArticle would return to.
   */
  private void moveToMarker(Marker m) {
    Prefs.putLong("APP_LAST_MAP_ARTICLE_OPEN", 0);
    m.showInfoWindow();
    CameraPosition cameraPosition = new CameraPosition.Builder()
        .target(m.getPosition())
        .zoom(googleMap.getCameraPosition().zoom)
        .bearing(0)
        .tilt(0).build();
    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
  }

  /**
   * The row's article goes through selectArticle, so a child article without its own marker
   * centres on its parent or opens the child picker.
   */
  private void onResultItemClick(AdapterView parent, View view, int position, long id) {
    if (searchLayout.getVisibility() == View.VISIBLE) {
      searchLayout.setVisibility(View.GONE);
    }

    selectArticle((Article) resultsAdapter.getItem(position));
  }

  private void hideSearchList(View view) {
    if (searchLayout.getVisibility() == View.VISIBLE) {
      searchLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Points are kept in stored order; the first and last become the start and end markers in
   * drawRoute.
   */
  private void loadRouteCoordinates() {
    if (!TextUtils.isEmpty(focusedArticle.gpx)) {
      List<GpxPoint> points = GpxPoint.loadByArticle(focusedArticle.id);
      for (GpxPoint point : points) {
        if (routePoints == null) {
          routePoints = new ArrayList<>();
        }
        routePoints.add(new LatLng(point.latitude, point.longitude));
      }

      drawRoute();
    }
  }

  private void drawRoute() {
    // The route is only drawn once both points and the map exist. The call from onCreate happens before
    // the map is ready and does nothing.
    if (isRoute && (routePoints != null) && (googleMap != null)) {

      // In route mode the route points are what the camera fits, because addMarkers leaves article
      // markers out of the bounds.
      for (LatLng point : routePoints) {
        boundsBuilder.include(point);
      }

      googleMap.addPolyline(new PolylineOptions()
          .addAll(routePoints)
          .width(10)
          .color(ContextCompat.getColor(activity, R.color.code_on)));

      // The start marker sits above the end marker by z-index, so a closed loop still shows the
      // start icon. Its "route_start" title is what onMarkerClick checks for.
      MarkerOptions startMarkerOptions = new MarkerOptions()
          .anchor(0.5f, 1f)
          .draggable(false)
          .flat(false)
          .title("route_start")
          .icon(BitmapDescriptorFactory.fromResource(R.drawable.im_route_start))
          .position(new LatLng(routePoints.get(0).latitude, routePoints.get(0).longitude))
          .visible(true)
          .zIndex(1.5f);
      currentMarker = googleMap.addMarker(startMarkerOptions);
      selectedMarker = currentMarker;

      // The same options object is reused for the end marker, overriding its icon, z-index, title
      // and position. It must run after the start marker is added.
      startMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.im_route_end))
          .zIndex(1f)
          .title("route_stop")
          .position(new LatLng(
              routePoints.get(routePoints.size() - 1).latitude,
              routePoints.get(routePoints.size() - 1).longitude));
      googleMap.addMarker(startMarkerOptions);

      // The start marker becomes the selection, so the toolbar opens on it; article markers then
      // follow the related-articles preference.
      showToolbar();
      updateRelatedArticlesVisibility();
    }
  }

  /**
   * Normally ends in the last branch: the collected bounds are fitted with 32 dp padding. A
   * builder with no points throws on build(), which is caught and printed, leaving the camera
   * where it was.
   */
  private void moveCameraToContent() {
    if ((boundsBuilder == null) && (focusedArticle != null) && (currentMarker != null)) {
      onMarkerClick(currentMarker);

      if (!isRoute) {
        selectedMarker.showInfoWindow();
        CameraPosition cameraPosition = new CameraPosition.Builder()
            .target(new LatLng(currentMarker.getPosition().latitude, currentMarker.getPosition().longitude))
            .zoom(appConfig.getZoomLevel())
            .bearing(0)
            .tilt(0).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        return;
      }
    }
    if ((boundsBuilder == null) && isInfoCenter) {
      onMarkerClick(guideMarker);
      guideMarker.showInfoWindow();
      CameraPosition cameraPosition = new CameraPosition.Builder()
          .target(new LatLng(guide.latitude, guide.longitude))
          .zoom(appConfig.getDefaultZoom())
          .bearing(0)
          .tilt(0).build();
      googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
      isInfoCenter = true;
    } else if (boundsBuilder != null) {
      try {
        LatLngBounds bounds = boundsBuilder.build();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, DimenUtils.dpToPx(activity, 32)));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  @Override
  public void onCameraChange(CameraPosition cameraPosition) {
    // Fitting waits for the first camera event, when the map has a size; newLatLngBounds with only
    // padding needs a laid-out map.
    if (firstCameraMove) {
      moveCameraToContent();

      firstCameraMove = false;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
        // Request code 3 is the filter dialog. The new tag selection is saved for later visits,
        // while a category selection is kept only in memory; both lead to a full rebuild.
        if (requestCode == 3) {
          if (usesTagFilter && showClearFilters) {
            selectedTagIds = data.getIntegerArrayListExtra("tagsFiltro");
            Prefs.putIntegerList("APP_MAP_TAG_FILTER", selectedTagIds);
          } else {
            selectedCategoryIds = data.getIntegerArrayListExtra("categoriasFiltro");
          }
          boundsBuilder = new LatLngBounds.Builder();
          reloadArticles();
          addMarkers(!isRoute || !showClearFilters);
          drawRoute();
          moveCameraToContent();
          // The search list reopens after filtering when the fragment was created with the
          // openSearchList argument.
          if (openSearchList) {
            searchLayout.setVisibility(View.VISIBLE);
          }
        }
      } else if (resultCode == Activity.RESULT_CANCELED)

      {
        if (requestCode == 3) {
          // On a cancelled filter dialog, an empty category list from the dialog closes the whole
          // screen through the activity's back handling, so the map is never shown with no
          // categories chosen. The tag dialog and Back return no data, which counts as empty.
          if ((data == null) || (data.getIntegerArrayListExtra("categoriasFiltro").size() == 0)) {
            activity.onBackPressed();
          }
        }
      }
  }

  private void onPermissionDialogCancel(PermissionItem item, DialogInterface dialog,
                                        int which) {
    // The item is marked shown so the prompt is not repeated. A required permission then leads to
    // the exit prompt with request code 5.
    item.setShown(true);
    dialog.dismiss();

    if (item.isRequired()) {
      startActivityForResult(
          ActivityDialogSalir.createIntentWithPrompt(getActivity(), R.string.exit_prompt_permissions),
          5);
    }
  }

  private void showPermissionRationale(PermissionItem item) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(item.getMessageRes());
    // Not cancelable, so the user must pick settings or cancel. The settings button opens this
    // app's details screen, where the permission can be granted by hand.
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.permission_button_setting_ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            permissionHelper.setInProgress(false);
            item.setShown(true);
            dialog.dismiss();

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", MapFragment.this.getActivity().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
          }
        });
    builder.setNegativeButton(R.string.permission_button_setting_cancel,
        (dialog, which) -> MapFragment.this.onPermissionDialogCancel(item, dialog, which));
    builder.show();
  }

  @TargetApi(Build.VERSION_CODES.M)
  private void requestLocationPermission() {
    // Below API 23 permissions are granted at install, so there is nothing to request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      permissionHelper.markFirstRun(locationPermission);
      // Request code 103 must match the case in onRequestPermissionsResult and the PermissionItem.
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 103);
    }
  }

  private void onLocationPermissionGranted() {
    if (googleMap != null) googleMap.setMyLocationEnabled(true);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 103: {
        // An empty result array means the request was interrupted, and it is treated as not
        // granted.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          onLocationPermissionGranted();
        }
      }
    }
  }

}
