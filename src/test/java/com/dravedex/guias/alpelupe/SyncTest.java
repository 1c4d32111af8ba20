/*
 * Robolectric tests of the data the app keeps once it has launched or changed code. They cover the
 * flash category ids and an audio guide read back from the tables, articles at any depth below a
 * category, the image download flag and the disk cache, and a favourite's GPX track after two code
 * changes.
 */
package com.dravedex.guias.alpelupe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.dravedex.guias.alpelupe.model.DatabaseHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.Article;
import app.data.AudioGuide;
import app.data.Category;
import app.data.GpxPoint;
import app.data.GuideInfo;
import app.data.ImageRecord;
import app.util.Prefs;

/** What ChangeCodeActivity's sync of a place stores, as the app reads it back. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Before
    public void setUp() throws Exception {
        AppSession.startServer();
    }

    @After
    public void tearDown() {
        AppSession.stopServer();
    }

    /**
     * Runs one code change to the end: the request starts ChangeCodeActivity, that starts a new
     * ActivityMain, and that ActivityMain is returned so that calls can be nested as in
     * favouriteTrackIsKeptOnceAcrossCodeChanges.
     */
    private static ActivityMain changeCode(ActivityMain main, String code) {
        main.changeCode(code);
        AppSession.start(ChangeCodeActivity.class, AppSession.nextStarted());
        return AppSession.start(ActivityMain.class, AppSession.nextStarted());
    }

    @Test
    public void syncStoresThePlaceAsTheAppReadsItBack() {
        AppSession.launch();
        // from the table, as after a restart, not the copy cached by save
        assertEquals(Arrays.asList(21, 22, 31), GuideInfo.query(null).get(0).getFlashCategoryIds());
        // Article 1101's audio guide must come back with the language and sync values the launch
        // stored.
        AudioGuide audio = AudioGuide.findByArticle(1101);
        assertEquals("es", audio.language);
        assertEquals(1, audio.sync);
        // every level below a category: 2 > 21 holds 1103; 2 > 22 > 221 now holds 1104
        new Category(221, "Vías verdes", null, null, 22, null, null, null, 0, 0, null).save(null);
        // Moves 1104 into the new category with raw SQL on the articulo table.
        DatabaseHelper.getDatabase(true).execSQL("UPDATE articulo SET categoria=? WHERE articulo=?", new Object[]{221, 1104});
        // an article with no second description is read like the others
        DatabaseHelper.getDatabase(true).execSQL("UPDATE articulo SET descripcion2=NULL WHERE articulo=?", new Object[]{1103});
        // Category 2 has to count both 1103 (through 21) and 1104 (through 22 and 221), so the
        // lookup must walk every level and also read the row with a null descripcion2.
        assertEquals(2, Article.getArticlesByCategory(2, null).size());
    }

    @Test
    public void homeCachesTheSyncedImagesThenClearsTheFlag() {
        AppSession.launch();
        // Idles up to 40 rounds until download.images reads false; the default of true keeps the
        // loop going while the flag is unset.
        for (int i = 0; i < 40 && Prefs.getBoolean("download.images", true); i++) AppSession.idle();
        assertFalse(Prefs.getBoolean("download.images", true));
        // The first image record of article 1101 gives the URL whose file must be in the image
        // loader's disk cache.
        String url = ImageRecord.listByWhere("i.articulo=1101").get(0).articleImageUrl();
        assertNotNull(DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache()));
    }

    @Test
    public void favouriteTrackIsKeptOnceAcrossCodeChanges() {
        ActivityMain main = AppSession.launch();
        // Article 1104 is toggled once from the default place, before any code change.
        Article.getArticles("a.articulo=1104").get(0).toggleFavorite(null, null, null);
        // Goes to 3872 and back to 4344, each change run through the helper above.
        changeCode(changeCode(main, "3872"), "4344");
        assertEquals(4344L, Prefs.getLong("lugar.id", 0));
        // After two syncs 1104 has exactly 6 points, so a track stored a second time would show up
        // as a larger count.
        assertEquals(6, GpxPoint.loadByArticle(1104).size());
    }
}
