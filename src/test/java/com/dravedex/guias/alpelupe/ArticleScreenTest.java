/*
 * Checks a single article screen. The open helper shows an article by id through openArticle and
 * returns the fragment in the main frame once background work has run. The tests cover the
 * gallery's position counter and the hidden gallery button for an article without images. They
 * also cover starting and stopping the audio guide through Robolectric's MediaPlayer shadow, the
 * discount sticker, the map button, and the block that switches to another app's code.
 */
package com.dravedex.guias.alpelupe;

import static com.dravedex.guias.alpelupe.AppSession.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dravedex.guias.descubremurcia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArticleScreenTest {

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

    private Fragment open(long article) {
        main.openArticle(article);
        AppSession.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    @Test
    public void galleryShowsThePositionOverTheTotal() {
        open(1101);
        tap(main, R.id.bImagenes);
        // The gallery is a separate activity, so its started intent goes through AppSession.start
        // to be created and shown like a real launch.
        ActivityFoto gallery = AppSession.start(ActivityFoto.class, AppSession.nextStarted());
        TextView position = gallery.findViewById(R.id.tvPos);
        // The counter reads the page index plus one over the image count, so page 0 of two images
        // shows "1 de 2".
        assertEquals("1 de 2", position.getText().toString());
        ((ViewPager) gallery.findViewById(R.id.viewPager)).setCurrentItem(1);
        // No idle is needed here, so the counter follows the page change directly.
        assertEquals("2 de 2", position.getText().toString());
    }

    @Test
    public void articleWithoutImagesHasNoGalleryButton() {
        open(1106);
        // Article 1106 has no images, so the button is GONE rather than merely disabled.
        assertEquals(View.GONE, main.findViewById(R.id.bImagenes).getVisibility());
    }

    @Test
    public void audioGuidePlaysTheServersAudioAndStops() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is recorded, so the one started by the tap can be
        // found.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Any data source gets a 60000 ms duration and no preparation delay, so the shadow can
        // prepare and start it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        open(1101);
        ImageButton audio = main.findViewById(R.id.bAudioguia);
        tap(main, R.id.bAudioguia);
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.getSourceUri().toString().endsWith("/catedral-murcia-es.wav"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The drawable's source resource shows the state: red while playing and green once
        // stopped.
        assertEquals(R.drawable.ic_audioguia_rojo, shadowOf(audio.getDrawable()).getCreatedFromResId());
        tap(main, R.id.bAudioguia);
        // The second tap releases the player, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(R.drawable.ic_audioguia_verde, shadowOf(audio.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void discountCodeOpensTheStickerWithTheDiscount() {
        open(1102);
        tap(main, R.id.ivCode);
        Fragment sticker = main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        // The code image replaces the main frame with DiscountFragment, which shows the article's
        // discount text.
        assertTrue(sticker instanceof DiscountFragment);
        assertEquals("Ejemplo: 10 % de descuento en la entrada mostrando esta guía",
                ((TextView) sticker.getView().findViewById(R.id.tvDiscount)).getText().toString());
    }

    @Test
    public void mapButtonOpensTheArticleOnTheMap() {
        open(1101);
        tap(main, R.id.bMapa);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof MapFragment);
    }

    @Test
    public void childAppBlockChangesToTheAppsCode() {
        open(1105);
        tap(main, R.id.rlApp);
        Intent change = AppSession.nextStarted();
        assertEquals(ChangeCodeActivity.class.getName(), change.getComponent().getClassName());
        // The child app's code travels to ChangeCodeActivity in the APP_CODE extra.
        assertEquals("3872", change.getStringExtra("APP_CODE"));
    }
}
