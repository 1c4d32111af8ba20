/*
 * Checks the article pager opened from a category list, with the server started before and stopped
 * after each test. openPager launches the app, opens Explora and taps its first category. It then
 * asks the list's tab pager for its current page to reach the shown tab fragment and taps that
 * tab's first article row. The tests follow the main screen's title over a page change, and over
 * opening and closing the map from the pager.
 */
package com.dravedex.guias.alpelupe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dravedex.guias.descubremurcia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticlePagerTest {

    @Before
    public void setUp() throws Exception {
        AppSession.startServer();
    }

    @After
    public void tearDown() {
        AppSession.stopServer();
    }

    /** Explore, Naturaleza, then the first article of its "all" tab. */
    private ActivityMain openPager() {
        ActivityMain main = AppSession.launch();
        main.findViewById(R.id.tvExplora).performClick();
        AppSession.idle();
        ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        AppSession.idle();
        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        ViewPager tabs = list.getView().findViewById(R.id.pager);
        // Asking the adapter for the current item gives the tab fragment whose view holds the
        // article rows.
        Fragment all = (Fragment) tabs.getAdapter().instantiateItem(tabs, tabs.getCurrentItem());
        ((RecyclerView) all.getView().findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        AppSession.idle();
        return main;
    }

    @Test
    public void articleTappedInAListOpensThePagerWhoseTitleFollowsThePage() {
        ActivityMain main = openPager();
        Fragment pager = main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertTrue(pager instanceof ArticlePagerFragment);
        TextView title = main.findViewById(R.id.tvTitle);
        // The title follows the pager's current page: page 0 shows "Espacios naturales" and page 1
        // "Rutas y senderos".
        assertEquals("Espacios naturales", title.getText().toString());
        ((ViewPager) pager.getView().findViewById(R.id.viewPager)).setCurrentItem(1);
        // Idling lets any posted title update run before the check.
        AppSession.idle();
        assertEquals("Rutas y senderos", title.getText().toString());
    }

    @Test
    public void titleComesBackWhenTheArticlesMapIsClosed() {
        ActivityMain main = openPager();
        main.findViewById(R.id.bMapa).performClick();
        AppSession.idle();
        // Back from the map must leave the title visible and again showing the text of page 0.
        main.onBackPressed();
        AppSession.idle();
        TextView title = main.findViewById(R.id.tvTitle);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Espacios naturales", title.getText().toString());
    }
}
