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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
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

import criteria.FilterCriteria;

import model.MapItem;

import search.MapSearch;

import dialog.ItemDialog;

import listener.MapItemListener;

import items.ItemParser;
import items.MapItemAdapter;

/**
 * Fragment showing every map item as a marker; tapping a marker centres the camera on it,
 * remembers it and opens its dialog, and the buttons switch map type, open search and open or
 * clear the filter.
 */
public class MapFragment extends BaseFragment implements MapItemListener, OnMapReadyCallback, View.OnClickListener, GoogleMap.b_2, GoogleMap.c_3, GoogleMap.e_2, GoogleMap.d_2 {
    private GoogleMap mapa;
    private ImageView btnMapa;
    private SupportMapFragment mapFragment;
    private MapSearch ms;
    private FilterPanel mf;
    private ExitDialogHelper settings = ExitDialogHelper.getInstance();
    private FilterManager fr;
    /**
     * Marker to item lookup, used by the marker tap callbacks; rebuilt on every reload, so a
     * marker from an earlier reload is no longer a key.
     */
    private HashMap<Marker, MapItem> markers = new HashMap<>();
    /**
     * Item id to marker, so the saved last item can be found again after markers are recreated.
     */
    private HashMap<Long, Marker> markersOrder = new HashMap<>();
    /**
     * Takes in only items that got a marker; zoomToBounds skips the camera move when no marker
     * exists, which keeps an empty builder from being used.
     */
    private LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    private List<MapItem> items = null;
    private PermissionItem rpGPS;
    private PermissionHelper mPH;

    public static Fragment newInstance() {
        return new MapFragment();
    }

    @Override
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);

        //Permission handling
        rpGPS = new PermissionItem(103, Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_access_fine_title, R.string.permission_access_fine_txt, R.string.permission_access_fine_never_popup, false);
        // The helper is handed this same rpGPS instance, and shouldExplain, showExplanation and
        // markAsked are all later called with it.
        ArrayList<PermissionItem> lista = new ArrayList<>(Arrays.asList(rpGPS));
        mPH = new PermissionHelper(x(), lista);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutId = R.layout.fragment_mapa_apps;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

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
        btnMapa = (ImageView) rootView.findViewById(R.id.ivMap);
        // 1 is the default type; the same value chooses the button icon, so icon and map agree at
        // start.
        int mapType = (int) Prefs.getLong("map.tipo", 1L);

        int res = mapType == 1 ? R.drawable.b_mapa_tierra : R.drawable.b_mapa_mapa;
        btnMapa.setImageResource(res);
        btnMapa.setOnClickListener(this);

        GoogleMapOptions options = new GoogleMapOptions();
        options.b(true);
        options.e(true);
        options.q(false);
        options.r(mapType);
        options.u(true);
        options.v(true);
        options.x(true);
        options.y(true);
        options.A(true);
        options.B(true);

        mapFragment = SupportMapFragment.newInstance(options);

        FragmentTransaction ft = D().b();
        ft.b(R.id.flMapa, mapFragment);
        ft.h();

        // The map arrives asynchronously, so mapa stays null until onMapReady; handlers that touch
        // mapa rely on it having run.
        mapFragment.getMapAsync(this);

        //Ask permission GPS
        if (s.a_2.a(x(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (mPH.shouldExplain(rpGPS)) {
                mPH.showExplanation(rpGPS);
            } else requestLocationPermission();
        }
    }

    private void setupSearch() {
        rootView.findViewById(R.id.ivMapSearch).setOnClickListener(this);
        ms = new MapSearch(rootView, new MapSearch.OnItemFoundListener() {
            @Override
            public void onItemFound(MapItem item) {
                showItemInfo(item);
            }
        });
        ms.hide();
    }

    private void setupFilter() {
        fr = FilterManager.getInstance();
        View llFilterTypes = rootView.findViewById(R.id.llFilterContainer);

        //Filter menu
        rootView.findViewById(R.id.rlFiltro).setOnClickListener(this);
        rootView.findViewById(R.id.rlBorrarFiltro).setOnClickListener(this);

        mf = new FilterPanel(x(), llFilterTypes);

        //Copy filter container visibility from the settings
        llFilterTypes.setVisibility(settings.getFilterVisibility());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapa = googleMap;

        // My-location is turned on only if the permission is already granted when the map is
        // ready.
        if (s.a_2.a(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mapa.k(true);
        }

        //Set map padding
        Rect pmap = MapPadding.computePadding(false, activity);
        mapa.setPadding(pmap.left, pmap.top, pmap.right, pmap.bottom);

        mapa.g().a(false);

        //Draw map items
        reloadMarkers();

        //Go to bounds for all, then to the last opened item
        refreshMapState(settings.getMapPadding());

        // The listeners are registered last, after markers and camera are in place.
        mapa.l(this);
        mapa.m(this);
        mapa.n(this);
        mapa.o(this);
    }

    private void reloadMarkers() {
        items = new ArrayList<>();
        // Whatever list the parser returns replaces this one at once.
        items.clear();
        String filter = fr.getFilterQuery();
        items = new ItemParser().parse(filter);
        markers = new HashMap<>();
        markersOrder = new HashMap<>();
        bounds = new LatLngBounds.Builder();

        // Clearing the map drops old markers, so both lookup maps and the bounds are rebuilt
        // together below.
        mapa.d(); //Clear map and recreate markers
        MarkerFactory mf = new MarkerFactory(E(), mapa);
        for (MapItem item : items) {
            Marker m = mf.createMarker(item);
            // An item with no marker is kept in items and in search results but is never in the
            // maps or bounds.
            if (m != null) markers.put(m, item);
            if (m != null) markersOrder.put(item.getId(), m);
            if (m != null) bounds.include(new LatLng(item.getLatitude(), item.getLongitude()));
        }

        mapa.i(new MapItemAdapter(activity, markers));
        ms.setItems(items);
    }

    private void refreshMapState(int bPadding) {
        // The padding from settings is in dp; the camera update takes pixels.
        zoomToBounds(DimenUtils.dpToPx(activity, bPadding));
        restoreLastItem();
    }

    private void openItem(MapItem item) {
        openAppCode(item);
    }

    private void openAppCode(MapItem item) {
        Intent i = new Intent(E(), ChangeCodeActivity.class);
        i.putExtra("APP_CODE", item.getAppCode());
        startActivity(i);
    }

    private void showItemInfo(MapItem item) {
        ms.hide();
        new ItemDialog(mainActivity, item.getId()).show();
    }

    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPH.markAsked(rpGPS);
            // 103 matches the request code given to rpGPS. Below API 23 no request is made.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 103);
        }
    }

    private void showSearch() {
        ms.show();
    }

    private void showFilter() {
        mf.open();
    }

    private void restoreLastItem() {
        long lastItem = Prefs.getLong("APP_LAST_MAP_ITEM_OPEN", 0L);
        // 0 means nothing saved. An id whose item has been filtered out has no marker, so the
        // camera stays on the bounds.
        if (lastItem > 0) {
            Marker m = markersOrder.get(lastItem);
            if (m != null) mapa.c(CameraUpdateFactory.newLatLngZoom(m.a(), settings.getMapZoom()));
        }
    }

    private void zoomToBounds(int bPadding) {
        if (markers != null && markers.size() > 0 && bounds != null) {
            CameraUpdate cp = CameraUpdateFactory.newLatLngBounds(bounds.a(), bPadding);
            mapa.c(cp);
        }
    }

    @Override
    public void r(LatLng latLng) {

    }

    @Override
    public boolean o(Marker marker) {
        //A map marker has been clicked
        mapa.c(CameraUpdateFactory.newLatLngZoom(marker.a(), settings.getMapZoom()));

        // The key is the marker that was tapped; the id saved here is what restoreLastItem reads
        // back.
        MapItem item = markers.get(marker);
        Prefs.putLong("APP_LAST_MAP_ITEM_OPEN", item.getId());

        new ItemDialog(mainActivity, item.getId()).show();

        // Returning true marks the tap as handled.
        return true;
    }

    @Override
    public void l() {

    }

    @Override
    public void c(CameraPosition cameraPosition) {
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
        int maptype = mapa.f();
        // Switches between types 1 and 4; any type other than 1 becomes 1.
        mapa.j(maptype == 1 ? 4 : 1);

        // The icon shows the type the next tap will switch to, matching the start icon rule in
        // setupMap.
        int res = maptype == 1 ? R.drawable.b_mapa_mapa : R.drawable.b_mapa_tierra;
        btnMapa.setImageResource(res);
    }

    private void clearFilter() {
        mf.reset();

        reloadMarkers();
        // The filter is reset first so reloadMarkers reads the cleared query.
        refreshMapState(settings.getMapPadding());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Only this request code is handled; data is read without a null check, so a
                // RESULT_OK reply must carry an intent.
                case 9000:
                    //Save result
                    ArrayList<Integer> visibleItems = data.getIntegerArrayListExtra("filterResults");
                    FilterCriteria criteria = (FilterCriteria) data.getSerializableExtra("filter");
                    // The filter is stored before reloadMarkers, which reads its query back from
                    // the manager.
                    fr.setFilter(criteria, visibleItems);
                    reloadMarkers();
                    refreshMapState(settings.getMapPadding());

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void q(Marker myItem) {
        MapItem item = markers.get(myItem);
        openItem(item);
    }
}
