/*
 * Tests the map screens through the MapScreen helper. It checks the municipalities map's markers
 * and its tag dialog, the filter the dialog writes to Prefs, and a category map's article with its
 * own map and GPX route. It also checks how the location permission is requested, refused,
 * explained and finally granted. Dialog activities are started from the intent the screen asked
 * for, and their results are handed back with MapScreen.answer before anything is asserted.
 */
package com.dravedex.guias.alpelupe;

import static com.dravedex.guias.alpelupe.MapScreen.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;

import com.dravedex.guias.descubremurcia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import app.data.GpxPoint;
import app.util.Prefs;

/** MapFragment's tag map and tag dialog, an article's map and gpx route, and the location permission. */
@RunWith(RobolectricTestRunner.class)
public class MapFiltersRouteLocationTest {

    /**
     * Permission array passed to onRequestPermissionsResult in the location test.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    @Before
    public void setUp() throws Exception {
        AppSession.startServer();
    }

    @After
    public void tearDown() {
        AppSession.stopServer();
    }

    @Test
    public void municipalitiesMapShowsTheTownsAndItsTagDialog() {
        MapScreen s = new MapScreen(AppSession.launch());
        s.main.findViewById(R.id.bMunicipios).performClick();
        AppSession.idle();
        // tag 13 and the child-app filter: the towns' guides
        assertTrue(s.marker("Caravaca de la Cruz").isVisible());
        assertTrue(s.marker("Lorca").isVisible());
        // marker() returns null when no marker title starts with the text, so the article is not
        // on this map at all.
        assertNull(s.marker("Catedral"));
        s.view(R.id.rlBorrarFiltro).performClick();
        Activity tags = s.dialog(ActivityDialogTags.class);
        // Clearing the filter opens the tag dialog with an empty tagsFiltro list.
        assertEquals(0, s.request.getIntegerArrayListExtra("tagsFiltro").size());
        MapScreen.tick(tags, "Espacios naturales");
        tags.findViewById(R.id.tvOK).performClick();
        s.answer(tags);
        // OK saves the ticked tag's id list in Prefs under APP_MAP_TAG_FILTER, here [2].
        assertEquals(Arrays.asList(2), Prefs.getIntegerList("APP_MAP_TAG_FILTER"));
        s.view(R.id.rlFiltro).performClick();
        tags = s.dialog(ActivityDialogTags.class);
        tags.findViewById(R.id.tvCancel).performClick();
        s.answer(tags);
        // Cancel on the tag dialog leaves the map, and the home fragment is shown again.
        assertTrue(s.top() instanceof HomeFragment);
    }

    @Test
    public void tagChosenOnTheMunicipalitiesMapShowsTheHiddenChildGuidesWithIt() {
        MapScreen s = new MapScreen(AppSession.launch());
        s.main.findViewById(R.id.bMunicipios).performClick();
        AppSession.idle();
        s.view(R.id.rlFiltro).performClick();
        Activity tags = s.dialog(ActivityDialogTags.class);
        MapScreen.tick(tags, "Monumentos y museos");
        MapScreen.tick(tags, "Pueblos y ciudades"); // unticks the towns' tag
        tags.findViewById(R.id.tvOK).performClick();
        s.answer(tags);
        assertTrue(s.marker("Caravaca de la Cruz").isVisible());
        assertNull(s.marker("Lorca")); // a child guide without the tag
        assertNull(s.marker("Catedral")); // tagged, but no child guide
    }

    @Test
    public void articleButtonsOpenItsMapAndItsGpxRoute() {
        MapScreen s = MapScreen.categoryMap("Naturaleza");
        // The first click selects the marker; the info-window click then opens its article.
        s.map().clickMarker(s.marker("Vía Verde"));
        s.map().clickInfoWindow(s.marker("Vía Verde"));
        AppSession.idle();
        s.view(R.id.bMapa).performClick();
        AppSession.idle();
        assertEquals(2, s.map().getMarkers().size()); // the article and the guide
        assertEquals(View.VISIBLE, s.view(R.id.llToolbar).getVisibility());
        // Goes back from the article's map to the article, whose route button is used next.
        s.main.onBackPressed();
        AppSession.idle();
        s.view(R.id.rlRouteGo).performClick();
        AppSession.idle();
        List<GpxPoint> gpx = GpxPoint.loadByArticle(1104);
        // The route polyline has one point for each GPX point stored for article 1104.
        assertEquals(gpx.size(), s.map().getPolylines().get(0).getPoints().size());
        // The route_start and route_stop markers sit on the first and last GPX points, compared to
        // within 1e-6 degrees.
        assertEquals(gpx.get(0).latitude, s.marker("route_start").getPosition().latitude, 1e-6);
        assertEquals(gpx.get(gpx.size() - 1).longitude, s.marker("route_stop").getPosition().longitude, 1e-6);
        s.view(R.id.ibRelatedArticles).performClick();
        // The related-articles button stores false under a key that reads true by default.
        assertFalse(Prefs.getBoolean("map.relatedarticles", true));
    }

    @Test
    public void refusedLocationIsExplainedNextTimeAndAGrantReachesTheMap() throws Exception {
        MapScreen s = MapScreen.categoryMap("Comarcas");
        // Opening this map asks for fine location with request code 103.
        assertEquals(103, shadowOf(s.main).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED, so this is a refusal.
        s.main.onRequestPermissionsResult(103, FINE, new int[]{-1});
        s.main.findViewById(R.id.ivMenu).performClick();
        s.main.findViewById(R.id.tvExplora).performClick();
        AppSession.idle();
        s.view(R.id.ivMap).performClick();
        AppSession.idle();
        // The next map opening shows an explanation dialog instead of asking again.
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.main.getString(R.string.permission_access_fine_never_popup), shadowOf(explain).getMessage());
        // Clears the queue so the next started activity is the one the dialog's positive button
        // launches.
        shadowOf(s.main.getApplication()).clearNextStartedActivities();
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppSession.idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(s.main).getNextStartedActivity().getAction());
        // The map's my-location flag is read by reflection because the map API has no getter for
        // it.
        assertEquals(false, field(s.map(), "myLocationEnabled"));
        shadowOf(s.main.getApplication()).grantPermissions(FINE);
        // 0 is PERMISSION_GRANTED; the grant is set in the shadow application first, so a
        // permission check made in the callback also succeeds.
        s.main.onRequestPermissionsResult(103, FINE, new int[]{0});
        assertEquals(true, field(s.map(), "myLocationEnabled"));
    }
}
