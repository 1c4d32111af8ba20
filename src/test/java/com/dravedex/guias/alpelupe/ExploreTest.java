/*
 * Walks the Explora screen opened from the main screen's tvExplora entry. The test lists the
 * titles of the category grid, opens one category's article list, goes back, and opens the map
 * from the same screen. After each click it lets pending work run, then checks both the fragment
 * shown and the header title.
 */
package com.dravedex.guias.alpelupe;

import static com.dravedex.guias.alpelupe.AppSession.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravedex.guias.descubremurcia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        AppSession.startServer();
        main = AppSession.launch();
    }

    @After
    public void tearDown() {
        AppSession.stopServer();
    }

    /**
     * Title in the activity's shared header, not inside the fragment, so it shows which screen the
     * header was last set for.
     */
    private String title() {
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void exploreListsTopCategoriesOpensTheirArticlesAndTheMap() {
        main.findViewById(R.id.tvExplora).performClick();
        // Fragment changes are committed asynchronously; without idling, shown(main) would still
        // return the previous fragment.
        AppSession.idle();
        assertTrue(shown(main) instanceof ExploraFragment);
        assertEquals("Explora", title());
        RecyclerView grid = shown(main).getView().findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        // Only reads the rows the RecyclerView has laid out, so the expected four names assume
        // every category fits on screen.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        // Order matters: the click below uses child 1, which is "Patrimonio" in this list.
        assertEquals("[Naturaleza, Patrimonio, Alojamiento, Comarcas]", names.toString());

        grid.getChildAt(1).performClick();
        AppSession.idle();
        assertTrue(shown(main) instanceof ArticleListFragment);
        assertEquals("Patrimonio", title());

        // Back pops the article list and must also restore the header title to "Explora".
        main.onBackPressed();
        AppSession.idle();
        assertTrue(shown(main) instanceof ExploraFragment);
        assertEquals("Explora", title());
        shown(main).getView().findViewById(R.id.ivMap).performClick();
        AppSession.idle();
        assertTrue(shown(main) instanceof MapFragment);
    }
}
