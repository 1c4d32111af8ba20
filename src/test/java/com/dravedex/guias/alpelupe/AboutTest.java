/*
 * Drives the about-app and about-us screens of ActivityMain under Robolectric, with a local server
 * running for each test. Each test clicks a drawer entry, runs the main looper, then inspects the
 * fragment that is shown. Taps on buttons are checked through the intent they start instead of
 * running the target. The tests cover the version and the visible contacts, the image pager's
 * dots, sharing with and without images, and the booking PDF loaded from the server.
 */
package com.dravedex.guias.alpelupe;

import static com.dravedex.guias.alpelupe.AppSession.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.dravedex.guias.descubremurcia.R;
import com.github.barteksc.pdfviewer.PDFView;

import com.dravedex.guias.alpelupe.model.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        // Paired with stopServer in tearDown, so no server outlives a test.
        AppSession.startServer();
        // FileProvider keeps the roots it read in an earlier test, whose files folder is gone.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        main = AppSession.launch();
    }

    @After
    public void tearDown() {
        AppSession.stopServer();
    }

    /**
     * Clicks a drawer entry and runs the pending main-looper work so the fragment transaction
     * completes. It returns the root view of the fragment then shown.
     */
    private View open(int drawerEntry) {
        main.findViewById(drawerEntry).performClick();
        AppSession.idle();
        return shown(main).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the intent that the click started, so a test checks where a button leads without
     * launching it.
     */
    private Intent tap(View root, int id) {
        root.findViewById(id).performClick();
        return AppSession.nextStarted();
    }

    @Test
    public void aboutAppShowsVersionDescriptionAndOnlyTheContactsItHas() {
        View about = open(R.id.tvAcercade);
        assertEquals("v1.0", text(about, R.id.tvVersion));
        assertTrue(text(about, R.id.tvDescripcion).startsWith("Guía de viaje de la Región de Murcia"));
        // Only the web and email contacts show; the social buttons stay hidden.
        assertEquals(View.VISIBLE, about.findViewById(R.id.ibWeb).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.ibFacebook).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.ibWhatsapp).getVisibility());
        assertEquals("tel:+34 968 000 000", tap(about, R.id.bLlamar).getDataString());
        assertEquals("mailto:turismo@guides.example", tap(about, R.id.ibEmail).getDataString());
    }

    @Test
    public void aboutUsPagesImagesWithDotsAndOffersGalleryShareCallAndContacts() {
        View about = open(R.id.tvNosotros);
        LinearLayout dots = about.findViewById(R.id.llBotones);
        // One dot per image in the about-us pager.
        assertEquals(2, dots.getChildCount());
        ((ViewPager) about.findViewById(R.id.viewPager)).setCurrentItem(1);
        // After paging to the second image, its dot is filled and the first dot is hollow.
        // Drawables are compared by constant state because two loads of the same resource are
        // distinct objects.
        assertEquals(main.getDrawable(R.drawable.shape_circle_white).getConstantState(), dots.getChildAt(1).getBackground().getConstantState());
        assertEquals(main.getDrawable(R.drawable.shape_circle_trans).getConstantState(), dots.getChildAt(0).getBackground().getConstantState());

        assertEquals(ActivityFoto.class.getName(), tap(about, R.id.bImagenes).getComponent().getClassName());
        // Sharing goes through a chooser, so the share intent itself is the chooser's
        // EXTRA_INTENT.
        Intent share = tap(about, R.id.bCompartir).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Región de Murcia"));
        assertEquals("tel:+34 968 000 000", tap(about, R.id.bLlamar).getDataString());
        assertEquals(View.GONE, about.findViewById(R.id.ibInstagram).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.ibGMaps).getVisibility());
        // The map button replaces the screen with MapFragment.
        about.findViewById(R.id.bMapa).performClick();
        AppSession.idle();
        assertTrue(shown(main) instanceof MapFragment);
    }

    @Test
    public void aboutUsWithoutImagesSharesTheTextAlone() {
        // Deletes the image rows with articulo=0 before the screen opens, so about-us has no
        // images.
        DatabaseHelper.getDatabase(true).delete("imagen", "articulo=0", null);
        Intent share = tap(open(R.id.tvNosotros), R.id.bCompartir).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Región de Murcia"));
        // With no image, no file stream is attached to the share.
        assertEquals(null, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void bookingPdfComesFromTheServerIntoTheViewerAndBackRestoresTheTitle() {
        View about = open(R.id.tvNosotros);
        about.findViewById(R.id.rlBooking).performClick();
        AppSession.idle();
        PDFView viewer = shown(main).getView().findViewById(R.id.pdfView);
        // The PDF arrives asynchronously, so the looper runs up to 50 times until the viewer's
        // private document field is set.
        for (int i = 0; i < 50 && ReflectionHelpers.getField(viewer, "document") == null; i++) AppSession.idle();
        byte[] document = ReflectionHelpers.getField(viewer, "document");
        assertNotNull(document);
        // Every PDF file begins with these four bytes.
        assertEquals("%PDF", new String(document, 0, 4));

        // Going back pops the viewer, and about-us must restore its own title in the header.
        main.onBackPressed();
        AppSession.idle();
        assertTrue(shown(main) instanceof AboutFragment);
        assertEquals(main.getString(R.string.main_conocenos), ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
    }
}
