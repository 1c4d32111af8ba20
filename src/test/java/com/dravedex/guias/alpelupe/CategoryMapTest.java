/*
 * Each test starts the server, builds the map through MapScreen.categoryMap with one or more
 * category names, and drives the map object and the screen's views by id. The first test follows
 * marker count, the camera fit and the search list. It then checks that a map tap hides the
 * toolbar, that a marker tap brings it back, and that the info window opens its article. The
 * second test registers a Maps activity for the navigation and geo intents, then toggles map type
 * and favourites. The third covers articles carrying another app's code, reached from an info
 * window and from the child-guide dialog.
 */
package com.dravedex.guias.alpelupe;

import static com.dravedex.guias.alpelupe.MapScreen.field;
import static com.dravedex.guias.alpelupe.MapScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravedex.guias.descubremurcia.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.data.Article;
import app.util.Prefs;

/** The category map (MapFragment): markers, selection, info windows, toolbar and toggles. */
@RunWith(RobolectricTestRunner.class)
public class CategoryMapTest {

    @Before
    public void setUp() throws Exception {
        AppSession.startServer();
    }

    @After
    public void tearDown() {
        AppSession.stopServer();
    }

    @Test
    public void chosenCategoriesShowTheirMarkersAndATappedMarkerItsInfoAndArticle() throws Exception {
        MapScreen s = MapScreen.categoryMap("Patrimonio", "Naturaleza");
        // There are five markers: the four articles of the two categories plus the guide's own
        // marker.
        assertEquals(5, s.map().getMarkers().size());
        assertTrue(s.marker("Región de Murcia").isVisible()); // the guide's own marker
        assertEquals(37.825, s.map().getCameraPosition().target.latitude, 0.001); // fitted to the four articles
        s.view(R.id.ivMapSearch).performClick();
        ((TextView) s.view(R.id.etMapSearch)).setText("Museo");
        AppSession.idle();
        ListView results = (ListView) s.view(R.id.lvMapResults);
        assertEquals(1, results.getAdapter().getCount());
        // Picking that result opens the Museo Salzillo marker's info window.
        results.performItemClick(null, 0, 0);
        assertTrue(s.marker("Museo Salzillo").isInfoWindowShown());
        GoogleMap map = s.map();
        map.clickMap(new LatLng(38, -1));
        map.clickMap(new LatLng(38, -1)); // a second tap while the toolbar slides away
        // The toolbar hides after an animation; running the looper for 300 ms lets it end, and
        // even after the double tap it must end GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, s.view(R.id.llToolbar).getVisibility());
        MapScreen.find(s.view(R.id.flMapa), "Catedral de Santa María").performClick(); // the marker, as a user taps it
        AppSession.idle();
        assertEquals(View.VISIBLE, s.view(R.id.llToolbar).getVisibility());
        // The info window view is read from the marker's infoWindowView field.
        View info = (View) field(s.marker("Catedral"), "infoWindowView");
        assertEquals("Monumentos y museos", text(info, R.id.tvCategoria));
        assertTrue(text(info, R.id.tvDescripcion).startsWith("Templo gótico"));
        // One tag view is built for the Catedral in llTags.
        assertEquals(1, ((ViewGroup) info.findViewById(R.id.llTags)).getChildCount());
        ((View) info.getParent()).performClick(); // the info window shown above it
        AppSession.idle();
        // A tap on the info window opens the article in the pager.
        assertTrue(s.top() instanceof ArticlePagerFragment);
    }

    @Test
    public void toolbarOpensNavigationAndMapsAndTogglesMapTypeAndFavourites() throws Exception {
        MapScreen s = MapScreen.categoryMap("Patrimonio");
        // A Maps activity, given a filter for VIEW intents on google.navigation and geo URIs,
        // gives the app a target for those intents.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("google.navigation");
        filter.addDataScheme("geo");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(s.main.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(s.main.getPackageManager()).addIntentFilterForActivity(maps, filter); // a Maps app to go to
        // Selecting the Catedral marker sets the target of the toolbar's navigate and show-map
        // buttons.
        s.map().clickMarker(s.marker("Catedral"));
        s.view(R.id.ivNavigate).performClick();
        Intent navigation = shadowOf(s.main).getNextStartedActivity();
        // The coordinates go out with six decimals, so 37.9837 becomes 37.983700, and the intent
        // is pinned to the Maps package.
        assertEquals("google.navigation:q=37.983700,-1.128300", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
        s.view(R.id.ivShowMap).performClick();
        // The geo URI uses 0,0 and puts the position and title in its query.
        assertEquals("geo:0,0?q=37.983700,-1.128300(Catedral de Santa María)", shadowOf(s.main).getNextStartedActivity().getDataString());
        s.view(R.id.ivMap).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, s.map().getMapType());
        // The chosen type is also stored under map.tipo, so it outlasts this map.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, Prefs.getLong("map.tipo", 1));
        // Article 1102 is made a favourite through the data layer, so with the filter on the
        // Catedral marker is gone and Museo Salzillo stays.
        Article.getArticles("a.articulo=1102").get(0).toggleFavorite(null, null, null);
        s.view(R.id.rlFavoritos).performClick();
        assertNull(s.marker("Catedral"));
        assertTrue(s.marker("Museo Salzillo").isVisible());
    }

    @Test
    public void appCodeArticlesChangeCodeFromTheInfoWindowAndTheChildGuideDialog() {
        MapScreen s = MapScreen.categoryMap("Comarcas");
        s.map().clickMarker(s.marker("Sierra Espuña"));
        // The info window of an article with an app code starts ChangeCodeActivity instead of the
        // pager, and records 1105 as the last map article opened.
        s.map().clickInfoWindow(s.marker("Sierra Espuña"));
        Intent change = shadowOf(s.main).getNextStartedActivity();
        assertEquals(ChangeCodeActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("3872", change.getStringExtra("APP_CODE"));
        assertEquals(1105, Prefs.getLong("APP_LAST_MAP_ARTICLE_OPEN", 0));
        s.view(R.id.ivMapSearch).performClick();
        ((TextView) s.view(R.id.etMapSearch)).setText("Pozos");
        AppSession.idle();
        ((ListView) s.view(R.id.lvMapResults)).performItemClick(null, 0, 0); // a hidden child, no marker
        // The child has no marker, so picking it opens ActivityDialogMarker instead of an info
        // window.
        Activity related = s.dialog(ActivityDialogMarker.class);
        View screen = related.getWindow().getDecorView();
        assertTrue(text(screen, R.id.tvDescription).startsWith("Parque regional"));
        assertTrue(MapScreen.find(screen, "Pozos de la Nieve").isShown());
        assertTrue(screen.getWidth() > 0.9 * related.getResources().getDisplayMetrics().widthPixels); // a phone's dialog width
        ((View) MapScreen.find(screen, "Sierra Espuña").getParent()).performClick();
        assertEquals("3872", shadowOf(related).getNextStartedActivity().getStringExtra("APP_CODE"));
    }
}
