/*
 * Drives the apps map of ActivityMain under Robolectric, with location permission granted and a
 * local server. One test covers the markers, the map type, search, tapping a marker to open the
 * item's app, and the remembered last item. The other applies FilterPanel's filters through
 * ActivityDialogFilter and then clears them. Map state is read from the GoogleMap inside the
 * nested SupportMapFragment.
 */
package com.dravedex.guias.alpelupe;

import static com.dravedex.guias.alpelupe.AppSession.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravedex.guias.alpelupe.map.filter.view.ActivityDialogFilter;
import com.dravedex.guias.descubremurcia.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class AppMapTest {

    private ActivityMain main;
    private Intent filterIntent;

    @Before
    public void setUp() throws Exception {
        // Granted before launch, so the activity starts with location access already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppSession.startServer();
        main = AppSession.launch();
    }

    @After
    public void tearDown() {
        AppSession.stopServer();
    }

    /**
     * The map arrives only through getMapAsync's callback. Idling the looper lets the callback
     * run, and the one-slot array carries the map out of the lambda.
     */
    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        app.map.MapFragment appMap = (app.map.MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        ((SupportMapFragment) appMap.getChildFragmentManager().findFragmentById(R.id.flMapa)).getMapAsync(m -> map[0] = m);
        AppSession.idle();
        return map[0];
    }

    private void away() {
        // Moves the camera far away at zoom 5. A later check that the camera sits on the marker
        // then proves the search or tap moved it there.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38, -1), 5));
    }

    /**
     * The latest alert dialog, checked to be the one for the only map item.
     */
    private AlertDialog itemDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sierra Espuña", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void markersTypeSearchAndTappedItemOpeningItsApp() {
        tap(main, R.id.bMapa); // the guide has child guides: its map section is the app map
        // Only articles with an app code are map items
        Marker marker = map().getMarkers().get(0);
        assertEquals(1, map().getMarkers().size());
        assertTrue(marker.getSnippet().startsWith("Sierra Espuña"));

        // One tap on the type button switches the map to hybrid.
        tap(main, R.id.ivMap);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());

        away();
        tap(main, R.id.ivMapSearch);
        ((EditText) main.findViewById(R.id.etMapSearch)).setText("ESPU");
        ListView results = main.findViewById(R.id.lvMapResults);
        results.performItemClick(null, 0, 0);
        assertEquals(View.GONE, main.findViewById(R.id.rlMapSearch).getVisibility());
        assertEquals(marker.getPosition(), map().getCameraPosition().target);
        itemDialog().dismiss();

        away();
        map().clickMarker(marker);
        assertEquals(marker.getPosition(), map().getCameraPosition().target);
        // Tapping the marker stores its id, 1105, as the last opened item.
        assertEquals(1105L, Prefs.getLong("APP_LAST_MAP_ITEM_OPEN", 0));
        // The positive button starts ChangeCodeActivity with the item's app code.
        itemDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent code = AppSession.nextStarted();
        assertEquals(ChangeCodeActivity.class.getName(), code.getComponent().getClassName());
        assertEquals("3872", code.getStringExtra("APP_CODE"));

        // Back on the map later, the camera returns to the stored item; resetAppMap forgets it
        main.onBackPressed();
        tap(main, R.id.bMapaApps);
        // Zoom 13 shows the camera went back to the stored item. After resetAppMap the preference
        // reads 0 and the camera no longer uses that zoom.
        assertEquals(13f, map().getCameraPosition().zoom, 0);
        main.resetAppMap();
        AppSession.idle();
        assertEquals(0L, Prefs.getLong("APP_LAST_MAP_ITEM_OPEN", 0));
        assertTrue(map().getCameraPosition().zoom != 13f);
    }

    /**
     * Opens the chosen filter row and captures the intent sent with request code 9000. Robolectric
     * only records a started activity, so the test starts the dialog itself with that intent.
     */
    private ActivityDialogFilter openFilter(int row) {
        tap(main, R.id.rlFiltro);
        ViewGroup rows = main.findViewById(R.id.llFilterContainer);
        // Four rows in FilterPanel's order: category, experience, region and state.
        assertEquals(4, rows.getChildCount());
        rows.getChildAt(row).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9000, started.requestCode);
        filterIntent = started.intent;
        return AppSession.start(ActivityDialogFilter.class, filterIntent);
    }

    private void apply(ActivityDialogFilter dialog) {
        dialog.findViewById(R.id.tvOK).performClick();
        // Delivers the dialog's result intent back to the main activity as the answer to the
        // original request, as the system would on return.
        shadowOf(main).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        AppSession.idle();
    }

    @Test
    public void filtersNarrowTheMarkersAndClearFilterRestoresThem() {
        tap(main, R.id.bMapaApps);
        // State filter: communities holding their provinces
        ActivityDialogFilter dialog = openFilter(3);
        ExpandableListAdapter groups = ((ExpandableListView) dialog.findViewById(R.id.expandableView)).getExpandableListAdapter();
        assertEquals(1, groups.getGroupCount());
        View province = groups.getChildView(0, 0, true, null, null);
        assertEquals("Murcia", ((TextView) province.findViewById(R.id.tvTitle)).getText().toString());
        // Checks the province, which keeps the one Murcia item on the map.
        province.findViewById(R.id.ivCheck).performClick();
        apply(dialog);
        assertEquals(1, map().getMarkers().size());

        // An accommodation type no app item has leaves the map empty
        dialog = openFilter(0);
        RecyclerView types = dialog.findViewById(R.id.recyclerView);
        assertEquals(1, types.getAdapter().getItemCount());
        types.findViewHolderForAdapterPosition(0).itemView.performClick();
        apply(dialog);
        assertTrue(map().getMarkers().isEmpty());

        tap(main, R.id.rlBorrarFiltro);
        assertEquals(1, map().getMarkers().size());
        // Clearing the filter also leaves FilterManager holding no filter.
        assertNull(filter.FilterManager.getInstance().getFilter());
    }
}
