/*
 * Drives the home screen's side menu against the server started before each test; onScreen looks
 * for a text in the view of the fragment shown in the main frame. The tests check the search
 * field's minimum length and its results. They also check that each menu entry shows its screen
 * and back returns home, the privacy dialog and exit, entering a new code through the QR screen,
 * and the home screen's own buttons.
 */
package com.dravedex.guias.alpelupe;

import static com.dravedex.guias.alpelupe.AppSession.shown;
import static com.dravedex.guias.alpelupe.AppSession.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dravedex.guias.descubremurcia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.data.GuideInfo;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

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

    private boolean onScreen(String text) {
        ArrayList<View> found = new ArrayList<>();
        shown(main).getView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void searchNeedsThreeLettersThenListsMatchingArticles() {
        tap(main, R.id.ivMenu);
        ((EditText) main.findViewById(R.id.etSearch)).setText(" mu ");
        tap(main, R.id.ivMenuSearch);
        assertEquals(main.getString(R.string.search_length), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(shown(main) instanceof HomeFragment);

        EditText search = main.findViewById(R.id.etSearch);
        search.setText("museo");
        // The keyboard's search action also runs the search, which lists the matches in
        // ArticleListFragment.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppSession.idle();
        assertTrue(shown(main) instanceof ArticleListFragment);
        assertTrue(onScreen("Museo Salzillo"));
        assertFalse(onScreen("Sierra Espuña"));
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndBackReturnsHome() {
        // The entries and screens arrays run in parallel: tapping entries[i] must show screens[i],
        // and tvHome and tvAppMap both land on HomeFragment.
        int[] entries = {R.id.tvExplora, R.id.tvFavoritos, R.id.tvMapa, R.id.tvResources, R.id.tvCheckin,
                R.id.tvAcercade, R.id.tvNosotros, R.id.tvHome, R.id.tvAppMap};
        Class<?>[] screens = {ExploraFragment.class, ArticleListFragment.class, app.map.MapFragment.class, ResourcesFragment.class,
                FragmentWebview.class, AboutFragment2.class, AboutFragment.class, HomeFragment.class, HomeFragment.class};
        for (int i = 0; i < entries.length; i++) {
            tap(main, R.id.ivMenu);
            tap(main, entries[i]);
            assertEquals(screens[i], shown(main).getClass());
            // Back returns home after each entry, so every entry starts from the same state.
            main.onBackPressed();
            AppSession.idle();
            assertTrue(shown(main) instanceof HomeFragment);
        }

        tap(main, R.id.ivMenu);
        tap(main, R.id.tvPrivacy);
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.closeButton).performClick();
        // The dialog's close button dismisses it.
        assertFalse(privacy.isShowing());

        tap(main, R.id.ivMenu);
        tap(main, R.id.tvSalir);
        assertEquals(ActivityDialogSalir.class.getName(), AppSession.nextStarted().getComponent().getClassName());
        main.onBackPressed();
        // Back on the home screen asks to exit through ActivityDialogSalir, just as the Salir
        // entry does.
        assertEquals(ActivityDialogSalir.class.getName(), AppSession.nextStarted().getComponent().getClassName());
    }

    @Test
    public void codeEntryTypedCodeEndsOnTheNewGuidesHome() {
        tap(main, R.id.ivMenu);
        tap(main, R.id.tvCode);
        // The code entry finishes the main activity and starts ActivityQR.
        assertTrue(main.isFinishing());
        ActivityQR qr = AppSession.start(ActivityQR.class, AppSession.nextStarted());
        AppSession.nextStarted(); // the permission dialog
        ((EditText) qr.findViewById(R.id.etCode)).setText("3872");
        qr.findViewById(R.id.goButton).performClick();
        // The Go button starts ChangeCodeActivity, which starts a new ActivityMain for code 3872;
        // each step is run through AppSession.start.
        AppSession.start(ChangeCodeActivity.class, AppSession.nextStarted());
        main = AppSession.start(ActivityMain.class, AppSession.nextStarted());
        // The new home screen names the guide of the typed code.
        assertEquals("Sierra Espuña", ((TextView) main.findViewById(R.id.tvNombre)).getText().toString());
    }

    @Test
    public void homeShowsTheGuideItsSectionButtonsAndWeatherLink() {
        // These texts come from the guide synced at launch.
        assertEquals("Guía turística", ((TextView) main.findViewById(R.id.tvAlojamiento)).getText().toString());
        assertEquals("Costa, huerta y sierra", ((TextView) main.findViewById(R.id.tvEslogan)).getText().toString());
        tap(main, R.id.bMapaApps);
        assertTrue(shown(main) instanceof app.map.MapFragment);
        main.onBackPressed();
        AppSession.idle();

        tap(main, R.id.ivWeather);
        assertTrue(shown(main) instanceof FragmentWebview);
        // The weather link opens FragmentWebview with the current guide's weather address.
        assertEquals(GuideInfo.getCurrent().weather, shown(main).getArguments().getString("url"));
    }
}
