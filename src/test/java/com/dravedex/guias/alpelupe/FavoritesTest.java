/*
 * Checks the favourites list against favourite changes made in two ways: through Article directly,
 * and through the hearts on the article screen and on a list row. allTab finds the "all" tab among
 * the favourites fragment's child fragments so its empty-state view and rows can be read. The test
 * restores the data after the direct change, so the later ID check sees only the article marked
 * through the UI.
 */
package com.dravedex.guias.alpelupe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravedex.guias.descubremurcia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.Article;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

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

    private void openFavourites() {
        main.findViewById(R.id.tvFavoritos).performClick();
        // Lets the fragment transaction commit so the favourites fragment and its tabs exist.
        AppSession.idle();
    }

    /** The favourites screen's "all" tab. */
    private View allTab() {
        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        for (Fragment tab : list.getChildFragmentManager().getFragments()) {
            // Every tab is assumed to have arguments; the tab with categoria 0 counts only once
            // its view has been created, and callers get null otherwise.
            if (tab.getArguments().getLong("categoria") == 0 && tab.getView() != null) return tab.getView();
        }
        return null;
    }

    @Test
    public void articleMarkedFavouriteIsListedUntilItsHeartIsTappedAgain() {
        openFavourites();
        assertEquals(View.VISIBLE, allTab().findViewById(R.id.llNoItems).getVisibility());
        AppSession.controller(main).pause().resume(); // the list still follows favourite changes
        // Marks article 1101 through the data layer, with no views passed, while the favourites
        // list is already showing.
        Article.getArticles("a.articulo=1101").get(0).toggleFavorite(null, null, null);
        AppSession.idle();
        assertEquals(View.GONE, allTab().findViewById(R.id.llNoItems).getVisibility());
        // Undoes the change so the ID check further down sees only article 1102.
        Article.getArticles("a.articulo=1101").get(0).toggleFavorite(null, null, null);

        main.openArticle(1102);
        AppSession.idle();
        ImageButton heart = main.findViewById(R.id.bFavorito);
        heart.performClick();
        // The heart's drawable switches to the "favourite" image right after the click.
        assertEquals(R.drawable.im_verde_favorito_si, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // Exactly one favourite remains, which confirms the toggle on 1101 was undone.
        assertEquals("[1102]", Article.getFavoriteArticleIds().toString());

        openFavourites();
        RecyclerView rv = allTab().findViewById(R.id.recyclerView);
        assertEquals("Museo Salzillo", ((TextView) rv.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.GONE, allTab().findViewById(R.id.llNoItems).getVisibility());
        View row = rv.getChildAt(0);
        row.findViewById(R.id.ibFavorito).performClick();
        row.findViewById(R.id.ibFavorito).performClick(); // again, while the row is being removed
        AppSession.idle();
        // Net effect of the double tap: the article ends up not favourite, and the empty-state
        // view returns.
        assertTrue(Article.getFavoriteArticleIds().isEmpty());
        assertEquals(View.VISIBLE, allTab().findViewById(R.id.llNoItems).getVisibility());
    }
}
