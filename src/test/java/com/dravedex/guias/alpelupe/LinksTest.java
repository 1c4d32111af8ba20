/*
 * Checks what the app does with view links and with pages opened inside its web views. link()
 * builds an ACTION_VIEW intent and first asserts that the package manager resolves it to the
 * expected activity, so each test relies on the manifest's intent filters. A web-guia link is
 * delivered to a running ActivityMain and also to a newly started one. An articulo-guia link goes
 * to ActivityArticulo. The check-in page's pop-up window is followed through to the PDF screen.
 */
package com.dravedex.guias.alpelupe;

import static com.dravedex.guias.alpelupe.AppSession.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dravedex.guias.descubremurcia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.data.GuideInfo;
import config.ServerConfig;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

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

    private Intent link(String uri, Class<?> handler) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Fails the test early if no activity or the wrong activity handles the URI.
        assertEquals(handler.getName(), main.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    @Test
    public void externalLinkOpensTheWebViewWithItsTitle() {
        AppSession.controller(main).pause().newIntent(link("web-guia:Agenda:www.murciaturistica.es/agenda", ActivityMain.class)).resume();
        AppSession.idle();
        WebView web = shown(main).getView().findViewById(R.id.webView);
        assertEquals("http://www.murciaturistica.es/agenda", shadowOf(web).getLastLoadedUrl());
        assertEquals("Agenda", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        // one with no address opens nothing over it
        Fragment page = shown(main);
        AppSession.controller(main).pause().newIntent(link("web-guia:Agenda", ActivityMain.class)).resume();
        AppSession.idle();
        // The same fragment instance is still shown, so the link with no address added no page.
        assertEquals(page, shown(main));
        // and one that starts the app opens its page too
        ActivityMain started = AppSession.start(ActivityMain.class, link("web-guia:Agenda:www.murciaturistica.es/agenda", ActivityMain.class));
        assertEquals("http://www.murciaturistica.es/agenda", shadowOf((WebView) shown(started).getView().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void articleLinkOpensThatArticleUnderTheFixedHeader() {
        // The article link starts ActivityArticulo, which puts an ArticleFragment in its frame.
        ActivityArticulo screen = AppSession.start(ActivityArticulo.class, link("articulo-guia:1102", ActivityArticulo.class));
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof ArticleFragment);
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, "Museo Salzillo", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.size() > 0);
        // The back area and the title, found by the ids held in MapIconResIds, must be visible on
        // this screen.
        assertEquals(View.VISIBLE, screen.findViewById(MapIconResIds.rlBackId).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(MapIconResIds.tvTitleId).getVisibility());
        // A second article link reaching the running screen replaces the shown article.
        AppSession.controller(screen).pause().newIntent(link("articulo-guia:1101", ActivityArticulo.class)).resume();
        AppSession.idle();
        found.clear();
        screen.getWindow().getDecorView().findViewsWithText(found, "Catedral de Santa María", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.size() > 0);
    }

    @Test
    public void checkinPageOpensFromTheDrawerAndItsPdfWindowGoesToTheViewer() {
        main.findViewById(R.id.tvCheckin).performClick();
        AppSession.idle();
        WebView web = shown(main).getView().findViewById(R.id.webView);
        // The drawer's check-in entry loads the current guide's checkin address.
        assertEquals(GuideInfo.getCurrent().checkin, shadowOf(web).getLastLoadedUrl());

        // Simulates the page opening a new window: the chrome client gets a message carrying a
        // WebViewTransport and must put the new WebView into it.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = web.new WebViewTransport();
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message);
        WebView window = ((WebView.WebViewTransport) message.obj).getWebView();
        // A PDF address on the app server, asked for in the new window, must open the app's PDF
        // screen.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, ServerConfig.getServer(null) + "/admin/docs/reservas.pdf");
        AppSession.idle();
        assertTrue(shown(main) instanceof PdfFragment);
    }
}
