/*
 * Hosts a Google map in a child SupportMapFragment and fills it with markers for the items that
 * match the current filter. setupViews builds the views, adds the map and asks for fine location.
 * onMapReady then keeps the map, draws markers through reloadMarkers, fits the camera to them and
 * moves to the item last opened. The markers map (marker to item) and markersOrder (item id to
 * marker) are rebuilt together on each reload and read by marker clicks, info window clicks and
 * restoreLastItem. A filter result or the clear button reruns reloadMarkers and refreshMapState.
 */
package app.map;

import app.util.DimenUtils;
import app.util.PermissionHelper;
import app.util.PermissionItem;
import app.util.Prefs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.dravedex.guias.alpelupe.BaseFragment;
import com.dravedex.guias.alpelupe.ChangeCodeActivity;
import com.dravedex.guias.alpelupe.ExitDialogHelper;
import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import filter.FilterManager;
import filter.FilterPanel;

import app.model.MapFilter;

import model.MapItem;

import dialog.ItemDialog;

import listener.MapItemListener;

import items.ItemParser;
import items.MapItemAdapter;

public class MapFragment extends BaseFragment implements MapItemListener, OnMapReadyCallback, View.OnClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {
    private GoogleMap mapa;
    private ImageView btnMapa;
    private SupportMapFragment mapFragment;
    private MapSearch mapSearch;
    private FilterPanel filterPanel;
    private ExitDialogHelper settings = ExitDialogHelper.getInstance();
    private FilterManager filterManager;
    /**
     * Maps each drawn marker to its item, for the info window adapter, marker clicks and info
     * window clicks. Each reload replaces it with a new map rather than clearing it.
     */
    private HashMap<Marker, MapItem> markers = new HashMap<>();
    /**
     * Finds a marker by item id, so restoreLastItem can reach the saved item's marker.
     */
    private HashMap<Long, Marker> markersOrder = new HashMap<>();
    /**
     * Takes in the position of each drawn marker. zoomToBounds builds it only when at least one
     * marker exists, because an empty LatLngBounds builder cannot build.
     */
    private LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    /**
     * Holds the last parsed list, including items that got no marker; it is also handed to the
     * search.
     */
    private List<MapItem> items = null;
    private PermissionItem rpGPS;
    private PermissionHelper mPH;

    public static Fragment newInstance() {
        return new MapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Permission handling
        rpGPS = new PermissionItem(103, Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_access_fine_title, R.string.permission_access_fine_txt, R.string.permission_access_fine_never_popup, false);
        // The helper is handed this same rpGPS instance, and shouldRedirectToSettings, showSettingsDialog and
        // markFirstRun are all later called with it.
        ArrayList<PermissionItem> lista = new ArrayList<>(Arrays.asList(rpGPS));
        mPH = new PermissionHelper(getActivity(), lista);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutId = R.layout.fragment_mapa_apps;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Order matters: reloadMarkers, reached from the map callback, uses filterManager and
     * mapSearch, which setupSearch and setupFilter set here.
     */
    @Override
    protected void setupViews() {
        setupContent();
        setupMap();
        setupSearch();
        setupFilter();
    }

    private void setupContent() {
        mainActivity.prepareContent();
    }

    private void setupMap() {
        btnMapa = rootView.findViewById(R.id.ivMap);
        // Stored as a long preference and defaults to the normal type when nothing is saved.
        int mapType = (int) Prefs.getLong("map.tipo", GoogleMap.MAP_TYPE_NORMAL);

        // The button shows the type a tap switches to: the earth icon while the map is normal, the
        // map icon otherwise.
        int res = mapType == GoogleMap.MAP_TYPE_NORMAL ? R.drawable.b_mapa_tierra : R.drawable.b_mapa_mapa;
        btnMapa.setImageResource(res);
        btnMapa.setOnClickListener(this);

        GoogleMapOptions options = new GoogleMapOptions();
        options.ambientEnabled(true);
        options.compassEnabled(true);
        options.mapToolbarEnabled(false);
        options.mapType(mapType);
        options.rotateGesturesEnabled(true);
        options.scrollGesturesEnabled(true);
        options.tiltGesturesEnabled(true);
        options.useViewLifecycleInFragment(true);
        options.zoomControlsEnabled(true);
        options.zoomGesturesEnabled(true);

        mapFragment = SupportMapFragment.newInstance(options);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.flMapa, mapFragment);
        ft.commit();

        // onMapReady receives the map later, once the child fragment has it ready.
        mapFragment.getMapAsync(this);

        //Ask permission GPS
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The permission is missing, so the user is either sent to settings through a dialog
            // or asked directly.
            if (mPH.shouldRedirectToSettings(rpGPS)) {
                mPH.showSettingsDialog(rpGPS);
            } else requestLocationPermission();
        }
    }

    private void setupSearch() {
        rootView.findViewById(R.id.ivMapSearch).setOnClickListener(this);
        // An item picked in the search closes the search, centres on the item and opens its
        // dialog.
        mapSearch = new MapSearch(rootView, new MapSearch.OnItemFoundListener() {
            @Override
            public void onItemFound(MapItem item) {
                showItemInfo(item);
            }
        });
        mapSearch.hide();
    }

    private void setupFilter() {
        filterManager = FilterManager.getInstance();
        View llFilterTypes = rootView.findViewById(R.id.llFilterContainer);

        //Filter menu
        rootView.findViewById(R.id.rlFiltro).setOnClickListener(this);
        rootView.findViewById(R.id.rlBorrarFiltro).setOnClickListener(this);

        // Built on the same container whose visibility is copied from the settings below.
        filterPanel = new FilterPanel(getActivity(), llFilterTypes);

        //Copy filter container visibility from the settings
        llFilterTypes.setVisibility(settings.getMapVisibility());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapa = googleMap;

        // My-location is turned on here if the permission is already granted when the map is
        // ready, otherwise by onRequestPermissionsResult once it is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mapa.setMyLocationEnabled(true);
        }

        //Set map padding
        Rect pmap = MapPadding.computePadding(false, activity);
        // computePadding is called with false, so only the top is padded, by twice the status bar
        // height. With a 24 px status bar the padding is (0, 48, 0, 0).
        mapa.setPadding(pmap.left, pmap.top, pmap.right, pmap.bottom);

        mapa.getUiSettings().setMapToolbarEnabled(false);

        //Draw map items
        reloadMarkers();

        //Go to bounds for all, then to the last opened item
        refreshMapState(settings.getPaddingValue());

        // Listeners are set after the first camera moves, so those moves reach no callback here.
        mapa.setOnCameraChangeListener(this);
        mapa.setOnInfoWindowClickListener(this);
        mapa.setOnMapClickListener(this);
        mapa.setOnMarkerClickListener(this);
    }

    /**
     * Rebuilds all marker state from the filter query. The map is cleared, and the maps and bounds
     * are replaced, so no marker left from an earlier filter stays keyed to an item.
     */
    private void reloadMarkers() {
        items = new ArrayList<>();
        items.clear();
        String filter = filterManager.getFilterQuery();
        items = new ItemParser().parse(filter);
        markers = new HashMap<>();
        markersOrder = new HashMap<>();
        bounds = new LatLngBounds.Builder();

        mapa.clear(); //Clear map and recreate markers
        MarkerFactory mf = new MarkerFactory(getContext(), mapa);
        for (MapItem item : items) {
            Marker m = mf.createMarker(item);
            // Items for which MarkerFactory returns null are left out of all three structures but
            // stay in items.
            if (m != null) markers.put(m, item);
            if (m != null) markersOrder.put(item.getId(), m);
            if (m != null) bounds.include(new LatLng(item.getLatitude(), item.getLongitude()));
        }

        // A new adapter gets this reload's markers map, so info windows resolve items from the
        // current set.
        mapa.setInfoWindowAdapter(new MapItemAdapter(activity, markers));
        mapSearch.setItems(items);
    }

    private void refreshMapState(int bPadding) {
        // bPadding is in dp and is converted to pixels. restoreLastItem's animation starts second
        // and takes over the fit to bounds when a saved item has a marker.
        zoomToBounds(DimenUtils.dpToPx(activity, bPadding));
        restoreLastItem();
    }

    private void openItem(MapItem item) {
        openAppCode(item);
    }

    private void openAppCode(MapItem item) {
        // The item's app code is passed under the APP_CODE extra.
        Intent i = new Intent(getContext(), ChangeCodeActivity.class);
        i.putExtra("APP_CODE", item.getAppCode());
        startActivity(i);
    }

    private void showItemInfo(MapItem item) {
        mapSearch.hide();
        // Centres the item at the configured zoom, then opens its dialog by item id.
        mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(item.getLatitude(), item.getLongitude()), settings.getZoomLevel()));
        new ItemDialog(mainActivity, item.getId()).show();
    }

    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPH.markFirstRun(rpGPS);
            // 103 matches the request code given to rpGPS. Below API 23 no request is made.
            // Asked through the fragment, so the answer comes back to onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 103);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // mapa is still null if the answer arrives before onMapReady. In that case onMapReady
        // turns on my-location itself, because the permission is granted by then.
        if (requestCode == 103 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && mapa != null) {
            mapa.setMyLocationEnabled(true);
        }
    }

    private void showSearch() {
        mapSearch.show();
    }

    private void showFilter() {
        filterPanel.open();
    }

    private void restoreLastItem() {
        // 0 is the default when nothing is saved, and only positive ids are looked up. A saved
        // item that the filter hides has no marker, so the camera stays on the bounds.
        long lastItem = Prefs.getLong("APP_LAST_MAP_ITEM_OPEN", 0L);
        if (lastItem > 0) {
            Marker m = markersOrder.get(lastItem);
            if (m != null) mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), settings.getZoomLevel()));
        }
    }

    private void zoomToBounds(int bPadding) {
        if (markers != null && markers.size() > 0 && bounds != null) {
            // The map may not be laid out yet when it is ready, so the bounds are fitted to the
            // screen's size, which the map fills.
            DisplayMetrics screen = getResources().getDisplayMetrics();
            // With a 1080 x 1920 screen and 40 px padding, the markers are fitted into the inner
            // 1000 x 1840 px.
            CameraUpdate cp = CameraUpdateFactory.newLatLngBounds(bounds.build(), screen.widthPixels, screen.heightPixels, bPadding);
            mapa.animateCamera(cp);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        //A map marker has been clicked
        mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), settings.getZoomLevel()));

        MapItem item = markers.get(marker);
        Prefs.putLong("APP_LAST_MAP_ITEM_OPEN", item.getId());

        new ItemDialog(mainActivity, item.getId()).show();

        // Returning true takes over the tap, so the map's default behaviour, which opens an info
        // window, is skipped.
        return true;
    }

    @Override
    public void onPageResumed() {

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivMap:
                toggleMapType();
                break;
            case R.id.ivMapSearch:
                showSearch();
                break;
            case R.id.rlFiltro:
                showFilter();
                break;
            case R.id.rlBorrarFiltro:
                clearFilter();
                break;
            default:
                break;
        }
    }

    private void toggleMapType() {
        // The map arrives in onMapReady; a tap before that has nothing to switch.
        if (mapa == null) return;
        // Normal becomes hybrid, and any other type becomes normal.
        int maptype = mapa.getMapType();
        mapa.setMapType(maptype == GoogleMap.MAP_TYPE_NORMAL ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
        // Saved so setupMap starts with this type next time.
        Prefs.putLong("map.tipo", mapa.getMapType());

        // The icon is chosen from the type before the switch. Going from normal to hybrid shows
        // the map icon, the same rule setupMap uses.
        int res = maptype == GoogleMap.MAP_TYPE_NORMAL ? R.drawable.b_mapa_mapa : R.drawable.b_mapa_tierra;
        btnMapa.setImageResource(res);
    }

    private void clearFilter() {
        filterPanel.reset();

        // reloadMarkers reads the query from the filter manager again after the panel reset.
        reloadMarkers();
        refreshMapState(settings.getPaddingValue());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // This result carries filter criteria and visible item ids. They are stored in the
                // shared filter manager, and the markers are redrawn from its query.
                case 9000:
                    //Save result
                    ArrayList<Integer> visibleItems = data.getIntegerArrayListExtra("filterResults");
                    MapFilter criteria = (MapFilter) data.getSerializableExtra("filter");
                    filterManager.setFilter(criteria, visibleItems);
                    reloadMarkers();
                    refreshMapState(settings.getPaddingValue());

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker myItem) {
        // A tap on an info window opens ChangeCodeActivity with the item's app code.
        MapItem item = markers.get(myItem);
        openItem(item);
    }
}
