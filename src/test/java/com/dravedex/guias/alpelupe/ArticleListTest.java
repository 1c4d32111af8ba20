/*
 * Exercises the category article list reached from Explora. setUp launches the app, opens Explora,
 * taps its first category row and keeps the ArticleListFragment shown in the main frame. allTab
 * reads titles, plus distances when visible, from the tab whose categoria argument is 2. sortPopup
 * touches the first tab of the strip to open the order popup, and pick chooses an entry. The tests
 * check that an order choice is saved in Prefs and resorts the rows, that the place order ranks a
 * category's own articles first, and that the GPS order follows a simulated location.
 */
package com.dravedex.guias.alpelupe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravedex.guias.descubremurcia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.data.Article;
import app.data.Category;
import app.util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {

    private ActivityMain main;
    private ArticleListFragment list;

    @Before
    public void setUp() throws Exception {
        AppSession.startServer();
        LocationTracker.instance = null; // a new process has no tracker yet
        main = AppSession.launch();
        main.findViewById(R.id.tvExplora).performClick();
        AppSession.idle();
        ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0).performClick(); // Naturaleza
        AppSession.idle();
        // The category tap replaces the main frame, so after idling the fragment found there is
        // the article list.
        list = (ArticleListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    @After
    public void tearDown() {
        AppSession.stopServer();
    }

    /** Names and distances shown in the "all" tab of the category. */
    private String allTab() {
        List<String> rows = new ArrayList<>();
        for (Fragment tab : list.getChildFragmentManager().getFragments()) {
            // Only tab fragments that have a view and whose category is 2 are read; other tabs,
            // and tabs not yet created, are skipped.
            if (tab.getArguments().getLong("categoria") != 2 || tab.getView() == null) continue;
            RecyclerView rv = tab.getView().findViewById(R.id.recyclerView);
            // Only rows the RecyclerView has laid out are its children, so rows off screen are not
            // listed.
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView distance = rv.getChildAt(i).findViewById(R.id.distance);
                // A row is its title, plus a space and the distance only when the distance view is
                // visible, e.g. "Parque Regional de Calblanque 53.7 Km".
                rows.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvTitle)).getText()
                        + (distance.getVisibility() == View.VISIBLE ? " " + distance.getText() : ""));
            }
        }
        return rows.toString();
    }

    /** Touches the sort tab and picks an entry of the popup. */
    private ListView sortPopup() {
        // The tab layout's first child is its strip of tab views, and the sort control is the
        // strip's first tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) list.getView().findViewById(R.id.tab_layout)).getChildAt(0);
        // A touch-down event at time 0 and point 0,0 opens the popup, not a click.
        strip.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppSession.idle();
        // The popup is the latest PopupWindow the application shadow saw, and its content is a
        // list of menu items.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void pick(ListView popup, int position) {
        // With a null view, the position is passed as both the position and the id.
        popup.performItemClick(null, position, position);
        AppSession.idle();
    }

    @Test
    public void sortPopupStoresTheOrderAndResortsTheTabs() {
        // Before any choice, the all tab lists Calblanque first and shows no distances.
        assertEquals("[Parque Regional de Calblanque, Vía Verde del Noroeste (Bullas - Caravaca)]", allTab());
        ListView popup = sortPopup();
        assertEquals("Orden de Región de Murcia", popup.getAdapter().getItem(2).toString());
        // Entry 0 is a disabled menu item, so it acts as a header rather than an order.
        assertFalse(((android.view.MenuItem) popup.getAdapter().getItem(0)).isEnabled());
        pick(popup, 2);
        // Picking entry 2 saves order 3, and in the GPS test entry 3 saves 4, so the stored order
        // is the popup position plus one.
        assertEquals(3, Prefs.getArticlesOrder());
        assertEquals("[Vía Verde del Noroeste (Bullas - Caravaca) 48.1 Km, Parque Regional de Calblanque 53.7 Km]", allTab());
    }

    @Test
    public void placeOrderRanksTheCategorysOwnArticlesBeforeItsSubcategories() {
        // Category 91 is built with 90 where category 90 has 1, so it plays the subcategory
        // holding 12, while 90 itself lists ids 1 to 11.
        new Category(90, "Rutas", null, null, 1, null, null, null, 0, 0, "1,2,3,4,5,6,7,8,9,10,11").save(null);
        new Category(91, "Cortas", null, null, 90, null, null, null, 0, 1, "12").save(null);
        Article eleventh = new Article(11, "K");
        eleventh.originalId = 11;
        Article first = new Article(12, "L");
        first.originalId = 12;
        // Article 11 is last in category 90's own list and 12 belongs to the subcategory, yet 11
        // must still sort first under order 1.
        assertTrue(new ArticleComparator(1, 90L).compare(eleventh, first) < 0);
    }

    @Test
    public void gpsOrderSortsByTheDevicePosition() {
        // The fine location permission is granted first, so picking the GPS order finds it already
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pick(sortPopup(), 3);
        assertEquals(4, Prefs.getArticlesOrder());
        Location nearCalblanque = new Location("gps");
        nearCalblanque.setLatitude(37.6);
        nearCalblanque.setLongitude(-0.75);
        // The position is fed through the shadow LocationManager; after idling, the rows show
        // distances from it, 0.4 Km to Calblanque.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(nearCalblanque);
        AppSession.idle();
        assertEquals("[Parque Regional de Calblanque 0.4 Km, Vía Verde del Noroeste (Bullas - Caravaca) 95.0 Km]", allTab());
    }
}
