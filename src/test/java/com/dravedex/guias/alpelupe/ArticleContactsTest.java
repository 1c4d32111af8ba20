/*
 * Checks the article screen's description links and contact actions against the guide server,
 * which is started on a loopback port before each test and stopped after it. Each test opens an
 * article by id on the home screen returned by AppSession.launch and idles so the server requests
 * finish. It then taps a view and reads either the intent the app started, through nextStarted, or
 * the fragment now in the main frame. The WhatsApp test installs the package before openArticle,
 * since without it the button is GONE.
 */
package com.dravedex.guias.alpelupe;

import static com.dravedex.guias.alpelupe.AppSession.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dravedex.guias.descubremurcia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleContactsTest {

    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        // The server must be up before launch, because the launcher's first run syncs the default
        // place from it.
        AppSession.startServer();
        main = AppSession.launch();
    }

    @After
    public void tearDown() {
        // Each test gets its own server, and stopping it here lets the next setUp bind a new free
        // port.
        AppSession.stopServer();
    }

    @Test
    public void descriptionLinksUseTheAppsSchemes() {
        main.openArticle(1102);
        // The article's content arrives through background work, so idling runs the looper and
        // waits until the description is set.
        AppSession.idle();
        Spanned description = (Spanned) ((TextView) main.findViewById(R.id.tvDescripcion)).getText();
        // The spans come in text order: the first link points to another article by id, and the
        // second to a web page by title and host, both in the app's own schemes.
        URLSpan[] links = description.getSpans(0, description.length(), URLSpan.class);
        assertEquals("articulo-guia:1101", links[0].getURL());
        assertEquals("web-guia:Museo Salzillo:salzillo.guides.example", links[1].getURL());
    }

    @Test
    public void contactButtonsCallMailAndOpenTheWeb() {
        main.openArticle(1102);
        AppSession.idle();
        // The call button starts a dial intent, which nextStarted picks up; the spaces of the
        // number stay in the tel URI.
        tap(main, R.id.bLlamarTop);
        Intent call = AppSession.nextStarted();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:+34 968 000 001"), call.getData());
        assertEquals(View.GONE, main.findViewById(R.id.ibWhatsapp).getVisibility()); // WhatsApp is not installed
        tap(main, R.id.ibEmail);
        Intent mail = AppSession.nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:museo@guides.example"), mail.getData());
        // The web button starts no activity: it replaces the main frame with FragmentWebview,
        // whose url argument carries the article's web address.
        tap(main, R.id.ibWeb);
        Fragment web = main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertTrue(web instanceof FragmentWebview);
        assertEquals("https://salzillo.guides.example", web.getArguments().getString("url"));
    }

    @Test
    public void whatsappButtonOpensAChatWithTheArticlesNumber() {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // The shadow package manager now reports com.whatsapp as installed, which is what keeps
        // the WhatsApp button shown for this article.
        shadowOf(main.getPackageManager()).installPackage(whatsapp);
        main.openArticle(1102);
        AppSession.idle();
        tap(main, R.id.ibWhatsapp);
        Intent chat = AppSession.nextStarted();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The phone number in the chat link is digits only, with no plus sign and no spaces.
        assertEquals(Uri.parse("https://api.whatsapp.com/send?phone=34600000001"), chat.getData());
    }

    @Test
    public void shareSendsTheTextAndTheCachedImage() {
        main.openArticle(1101);
        AppSession.idle();
        tap(main, R.id.bCompartir);
        // The started intent wraps the real share intent in EXTRA_INTENT, as a chooser does, so
        // the share is read from inside it.
        Intent share = AppSession.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpg", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Catedral de Santa María\n\nSe levantó"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("Código de la guía: 4344 (4344)"));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is a content URI under the app's provider authority, named after the
        // percent-encoded article title, so the cached image must already exist here.
        assertEquals("content://com.dravedex.guias.descubremurcia.provider/files/Catedral%20de%20Santa%20Mar%C3%ADa.jpg", image.toString());
    }
}
