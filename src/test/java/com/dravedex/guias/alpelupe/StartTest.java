/*
 * Robolectric tests of the first launch and of code changes: launching ActivityMain must leave
 * place 4344 in Prefs "lugar.id" and show its home, a change to "3872" must swap the stored place
 * and its articles, and an unknown code must be refused with a message while 4344 stays. Each step
 * feeds the intent the app just started, taken from AppSession.nextStarted(), into
 * AppSession.start, so the order launch, changeCode, ChangeCodeActivity, ActivityMain has to be
 * kept.
 */
package com.dravedex.guias.alpelupe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.TextView;

import com.dravedex.guias.descubremurcia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.Article;
import app.data.GuideInfo;
import app.util.Prefs;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppSession.startServer();
    }

    @After
    public void tearDown() {
        AppSession.stopServer();
    }

    @Test
    public void firstLaunchSyncsTheDefaultPlaceAndShowsItsHome() {
        ActivityMain main = AppSession.launch();
        // With a default of 0 the assertion fails when no place id was stored at all.
        assertEquals(4344L, Prefs.getLong("lugar.id", 0));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof HomeFragment);
        assertEquals("Región de Murcia", ((TextView) main.findViewById(R.id.tvNombre)).getText().toString());
    }

    @Test
    public void codeChangeToTheChildPlaceReplacesTheStoredContent() {
        AppSession.launch().changeCode("3872");
        // changeCode only starts an intent; running it here is what makes ChangeCodeActivity work,
        // and that activity in turn starts the ActivityMain taken on the next line.
        AppSession.start(ChangeCodeActivity.class, AppSession.nextStarted());
        ActivityMain main = AppSession.start(ActivityMain.class, AppSession.nextStarted());
        assertEquals(3872L, Prefs.getLong("lugar.id", 0));
        assertEquals("Sierra Espuña", ((TextView) main.findViewById(R.id.tvNombre)).getText().toString());
        ArrayList<String> names = new ArrayList<>();
        // With a null argument getArticles gives the stored articles, whose names are compared in
        // the order it returns them.
        for (Article article : Article.getArticles(null)) names.add(article.name);
        assertEquals("[Centro de Visitantes Ricardo Codorníu, Morrón de Espuña, Pozos de la Nieve, Región de Murcia, Sierra Espuña]", names.toString());
        // The child place's screen has no bZonas view at all, while bMunicipiosComarca is on
        // screen.
        assertNull(main.findViewById(R.id.bZonas));
        assertTrue(main.findViewById(R.id.bMunicipiosComarca).isShown());

        // the drawer's app map entry goes back to the default place
        main.findViewById(R.id.ivMenu).performClick();
        // The drawer is opened first so its app map entry can be clicked; that entry starts an
        // intent whose APP_CODE is the default code 4344.
        main.findViewById(R.id.tvAppMap).performClick();
        assertEquals("4344", AppSession.nextStarted().getStringExtra("APP_CODE"));
    }

    @Test
    public void anUnknownCodeIsRefusedAndTheStoredPlaceKept() {
        AppSession.launch().changeCode("9999");
        AppSession.start(ChangeCodeActivity.class, AppSession.nextStarted());
        // Idles up to 100 rounds while the latest dialog is still a ProgressDialog, so the message
        // checked below is the one shown after the code was looked up.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) AppSession.idle();
        // No activity was started from the application for the refused code.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("El código no corresponde a ninguna guía.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(4344L, Prefs.getLong("lugar.id", 0));
        // The current guide info still names the default place.
        assertEquals("Región de Murcia", GuideInfo.getCurrent().name);
    }
}
