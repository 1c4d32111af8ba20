/*
 * Shows one Article as a detail screen and handles the actions on it: calling, messaging, opening
 * links, maps, images, booking, audio guide, favorite and sharing. newInstance serializes the
 * Article with Gson into the "articulo" argument, and onCreate turns it back into a private copy,
 * which every later step reads. onCreateView inflates the layout and uses the Article bind*
 * helpers to decide which buttons appear, with this fragment as the shared click listener;
 * onResume sets the header and image and opens any pending link; onDetach stops audio. Link-type
 * actions go through loadContent, which stacks a PDF or web fragment on R.id.frameLayout so the
 * back button returns here.
 */
package com.dravedex.guias.alpelupe;

import app.data.Article;
import app.data.AudioGuide;
import app.data.Category;
import app.data.ImageRecord;
import app.util.AppContext;
import app.util.AudioPlayer;
import app.util.FontUtil;
import app.util.PlayServicesUtil;
import app.util.Prefs;
import app.util.StringUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import com.dravedex.guias.descubremurcia.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ArticleFragment extends Fragment implements View.OnClickListener {

    //region Vars

    private AudioPlayer audioPlayer;

    /**
     * Deserialized copy created in onCreate; changes made through it, such as toggling the
     * favorite, do not touch the caller's Article object.
     */
    private Article article;
    private HtmlTextView description;
    private ImageView image;
    /**
     * Set only for an original article in onResume, and shareArticle needs it to attach a picture;
     * for child articles it stays null.
     */
    private ImageRecord mainImage;
    /**
     * Non-null only when the host is ActivityArticulo, so header updates are skipped under any
     * other host.
     */
    private ActivityArticulo activity;
    private View rootView;
    private ArrayList<ImageRecord> images;
    /**
     * Kept so that startAudio and stopAudio can switch its icon between the playing and stopped
     * drawables.
     */
    private ImageButton audioButton;
    /**
     * Pending link read from the optional "link" argument, which newInstance never sets, and
     * cleared once onResume has opened it.
     */
    private String link;

    //endregion

    //region Helpers

    public void openRoute() {
        // Opens the route map only when checkPlayServices returns 1; any other result leaves the
        // screen unchanged.
        if (PlayServicesUtil.checkPlayServices(getActivity()) == 1) {
            openMapFragment();
        }
    }

    public void openMap() {
        // Same Play Services gate as openRoute, leading to showMap instead.
        if (PlayServicesUtil.checkPlayServices(getActivity()) == 1) {
            showMap();
        }
    }

    /**
     * link must be non-null because toLowerCase is called on it directly. The suffix test ignores
     * case, so "Carta.PDF" becomes "carta.pdf" and opens in PdfFragment, while any other address
     * goes to FragmentWebview.
     */
    private void loadContent(String link) {
        if(activity != null) {
            activity.setHeader(R.drawable.ic_menu_back_nosotros, "", true);
        }
        Fragment fragment;
        FragmentTransaction transaction;
        String tag;

        if (link.toLowerCase().endsWith(".pdf")) {
            fragment = PdfFragment.newInstance(link);
            transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // add rather than replace keeps this fragment under the new one, and the back-stack
            // entry makes Back pop the viewer off again.
            transaction.add(R.id.frameLayout, fragment);
            tag = "FramentPDF";
        } else {
            fragment = FragmentWebview.newInstance(link);
            transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frameLayout, fragment);
            tag = "FramentWebview";
        }

        transaction.addToBackStack(tag);
        transaction.commit();
    }

    private void stopAudio() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            // Clearing the reference makes toggleAudio's null check create a fresh player on the
            // next tap.
            audioPlayer = null;

            audioButton.setImageResource(R.drawable.ic_audioguia_verde);

        }
    }

    private void copyFile(File in, File out) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);
            // Copies in 1 KB chunks; read returns -1 at end of file, which ends the loop, and both
            // streams are closed in finally even if a read or write throws.
            byte[] buf = new byte[1024];
            int i;
            while ((i = fis.read(buf)) > 0) {
                fos.write(buf, 0, i);
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    //endregion

    //region Methods

    public static Fragment newInstance(Article articulo) {
        Fragment fragment = new ArticleFragment();
        Bundle args = new Bundle();

        Gson converter = new Gson();
        // The Article travels as a JSON string in the arguments, so it survives fragment
        // recreation without being Parcelable.
        String json = converter.toJson(articulo);
        args.putString("articulo", json);
        fragment.setArguments(args);

        return fragment;
    }

    private void openImages() {
        FragmentActivity context = getActivity();

        // The last argument is 1 for an original article (id equals originalId) and 0 for a child
        // article.
        startActivity(ActivityFoto.LAUNCHER.newIntent(context, images, 0, article.id == article.originalId ? 1 : 0));
    }

    private void openBooking() {
        loadContent(article.directReservation);

    }
    private void showMap() {

        if (getActivity() != null) {
            // Only the two known host activities get a header update; with any other host the map
            // still opens, just without one.
            if (getActivity() instanceof ActivityMain) {
                ActivityMain main = (ActivityMain) getActivity();
                main.setTitleBar(R.drawable.ic_menu_back_nosotros, "", true);
            } else if (getActivity() instanceof ActivityArticulo) {
                ActivityArticulo main = (ActivityArticulo) getActivity();
                main.setHeader(R.drawable.ic_menu_back_nosotros, "", true);
            }
        }

        // Unlike openMapFragment, this passes whether the article is an original as the seventh
        // flag and false as the last one.
        MapFragment mapFragment = (MapFragment) MapFragment.newInstance(article.id, false, null, false, null, null, article.id == article.originalId, false, false, false);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frameLayout, mapFragment);
        transaction.addToBackStack("FragmentMapa");
        transaction.commit();
    }
    private void openMapFragment() {

        // Passes true as both the seventh and the last flag, regardless of whether the article is
        // a child.
        MapFragment mapFragment = (MapFragment) MapFragment.newInstance(article.id, false, null, false, null, null, true, false, false, true);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frameLayout, mapFragment);
        transaction.addToBackStack("FragmentMapa");
        transaction.commit();
    }
    //endregion

    //region Events

    private void openApp() {
        // The back stack is cleared under ActivityMain before switching to ChangeCodeActivity,
        // with the article's appCode passed as the APP_CODE extra.
        if (getActivity() instanceof ActivityMain) {
            ActivityMain activity = (ActivityMain) getActivity();
            activity.clearBackStack();
        }

        Intent intent = new Intent(requireContext(), ChangeCodeActivity.class);
        intent.putExtra("APP_CODE", article.appCode);
        startActivity(intent);
    }

    private void openGoogleMaps() {
        // Google Maps, TripAdvisor, web, Instagram and Facebook addresses all open inside the app
        // through loadContent, not in external apps.
        loadContent(article.gmaps);

    }

    private void openTripadvisor() {
        loadContent(article.tripadvisor);
    }

    private void openWeb() {
        loadContent(article.web);
    }

    private void openInstagram() {
        loadContent(article.instagram);
    }

    private void openFacebook() {
        loadContent(article.facebook);
    }

    private void sendEmail() {
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + article.email)));
    }

    private void openWhatsapp() {
        // The number is placed in a WhatsApp web send link and opened with ACTION_VIEW, so
        // whichever app handles that address receives it.
        String url = "https://api.whatsapp.com/send?phone=" + article.whatsapp;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void dialPhone() {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + article.phone)));
    }

    private void toggleAudio() {
        // Starts a new player if none exists or the current one is no longer playing, for example
        // after the track has ended; otherwise the tap stops playback.
        if (audioPlayer == null || !audioPlayer.isPlaying()) {
            startAudio();
        } else
            stopAudio();
    }

    private void startAudio() {
        AudioGuide audio = AudioGuide.findByArticle(article.id);

        // When no AudioGuide is stored for this article nothing plays and the icon keeps its
        // stopped state.
        if (audio != null) {
            audioPlayer = new AudioPlayer(getActivity(), audio.getAudioUrl());
            audioPlayer.play();
            audioButton.setImageResource(R.drawable.ic_audioguia_rojo);
        }
    }

    private void share() {
        shareArticle();
    }

    private void toggleFavorite() {
        // The heart button is passed in so that Article can update it after toggling.
        article.toggleFavorite(null, null, (ImageButton) rootView.findViewById(R.id.bFavorito));
    }

    private void showCodeSticker() {
        // The discount fragment is stacked over R.id.frameLayout and removed again with Back.
        Fragment fragment = DiscountFragment.newInstance(article.discount);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frameLayout, fragment);
        transaction.addToBackStack("FragmentCodeSticker");
        transaction.commit();
    }

    //endregion

    //region Fragment Overrides

    @Override
    public void onResume() {
        super.onResume();

        // The lookup is a where-clause string, so with categoryId 7 it queries "categoria=7"; the
        // header shows that category's name only if one is found and the host is ActivityArticulo.
        Category category = Category.findFirst("categoria=" + article.categoryId);

        if (category != null) {

            if(activity != null) {
                activity.setHeader(R.drawable.ic_menu_back_nosotros, category.name, true);
            }
        }

        // A child article shows a random image with a fallback and leaves mainImage unset, while
        // an original stores the image shown so that sharing can attach it.
        if (article.id != article.originalId) {
            ImageRecord childImage = ImageRecord.findRandom("i.articulo=" + article.id);
            if (childImage != null) childImage.showWithFallback(image);
        } else
            mainImage = ImageRecord.showRandom(image, "i.articulo=" + article.id);

        // A pending link is loaded here once, then cleared so that later resumes do not open it
        // again.
        if(link != null) {
            loadContent(link);
            link = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // onAttach runs before onCreate, so on a new instance article is still null and the title
        // is skipped; it applies only when this same instance is attached again.
        if (article != null) {
            Category category = Category.findFirst("categoria=" + article.categoryId);
            // The title is the category name when the category exists, otherwise the article name,
            // and either is parsed as HTML.
            Spanned name = Html.fromHtml(category != null ? category.name : article.name);

            getActivity().setTitle(name);
        }

    }

    @Override
    public void onClick(View v) {
        // bLlamar and bLlamarTop share one action; any other id is ignored.
        switch (v.getId()) {
            case R.id.bAudioguia:
                toggleAudio();
                break;
            case R.id.ivCode:
                showCodeSticker();
                break;
            case R.id.rlApp:
                openApp();
                break;
            case R.id.rlRouteGo:
                openRoute();
                break;
            case R.id.bMapa:
                openMap();
                break;
            case R.id.ibGMaps:
                openGoogleMaps();
                break;
            case R.id.ibFacebook:
                openFacebook();
                break;
            case R.id.ibInstagram:
                openInstagram();
                break;
            case R.id.ibTripadvisor:
                openTripadvisor();
                break;
            case R.id.ibWeb:
                openWeb();
                break;
            case R.id.ibWhatsapp:
                openWhatsapp();
                break;
            case R.id.ibEmail:
                sendEmail();
                break;
            case R.id.bLlamar:
            case R.id.bLlamarTop:
                dialPhone();
                break;
            case R.id.bFavorito:
                toggleFavorite();
                break;
            case R.id.bCompartir:
                share();
                break;
            case R.id.bImagenes:
                openImages();
                break;
            case R.id.rlBooking:
                openBooking();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Gson converter = new Gson();
        // Assumes the "articulo" argument is present, since a fragment created without newInstance
        // would have no arguments to read here.
        article = converter.fromJson(getArguments().getString("articulo"), Article.class);
        String linkValue = getArguments().getString("link");

        // The cast is kept only for ActivityArticulo; under ActivityMain the field stays null.
        if (getActivity() instanceof ActivityArticulo) {
            activity = (ActivityArticulo) getActivity();
        }

        // An empty link is ignored, the same as a missing one. onResume opens it.
        if(linkValue != null && !linkValue.isEmpty())
        {
            link = linkValue;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole screen is configured here and reads article, so onCreate must already have
        // deserialized it.
        rootView = inflater.inflate(R.layout.fragment_articulo, container, false);

        // The gallery button keeps its listener only when this list has at least one image; with a
        // null or empty list it is hidden.
        images = ImageRecord.listByWhere("i.articulo=" + article.id);

        LinearLayout articleActions = (LinearLayout) rootView.findViewById(R.id.rlArticleActions);

        image = rootView.findViewById(R.id.iv);

        //Nombre
        article.bindName(FontUtil.applyTypeface(rootView, R.id.tvNombre, "Anivers.otf"));

        //Descuento
        View ivCode = rootView.findViewById(R.id.ivCode);
        ivCode.setOnClickListener(this);

        // The discount helper receives the text views and the code sticker; ivCode already has its
        // listener, so only the views the helper shows can be tapped.
        article.bindDiscount(FontUtil.applyTypeface(rootView, R.id.tvDiscount, "Anivers.otf"),
                null,
                ivCode,
                FontUtil.applyTypeface(rootView, R.id.tvCode, "Anivers.otf"));

        //Gpx
        article.bindGpxVisibility(
                rootView.findViewById(R.id.rlRouteGo),
                rootView.findViewById(R.id.bMapa))
                .setOnClickListener(this);

        //Booking
        article.bindReservationVisibility(rootView.findViewById(R.id.rlBooking))
                .setOnClickListener(this);

        //App
        article.bindAppVisibility(rootView.findViewById(R.id.rlApp))
                .setOnClickListener(this);

        //Llamar
        if(article.hasPhone() == false){
            // With no phone, both call buttons are hidden here.
            rootView.findViewById(R.id.bLlamarTop).setVisibility(View.GONE);
            rootView.findViewById(R.id.bLlamar).setVisibility(View.GONE);
        }


        //Compartir
        View imageShare = rootView.findViewById(R.id.bCompartir);
        imageShare.setOnClickListener(this);

        //HEART
        ImageButton imageFavorite = (ImageButton) rootView.findViewById(R.id.bFavorito);
        // The heart icon starts from the deserialized favorite flag; toggleFavorite changes it
        // afterwards.
        imageFavorite.setImageResource(article.favorite ? R.drawable.im_verde_favorito_si : R.drawable.im_verde_favorito_no);
        imageFavorite.setOnClickListener(this);

        //Ocultar botones para hijos
        if (article.id != article.originalId) {
            // Favorite and share are hidden for child articles, whose id differs from originalId.
            imageFavorite.setVisibility(View.GONE);
            imageShare.setVisibility(View.GONE);
        }

        //Mapa
        if (article.latitude != 0.0F || article.longitude != 0.0F) {
            // The map listener is set only when a coordinate is nonzero, so an article at (0, 0)
            // gets no map action from this line.
            rootView.findViewById(R.id.bMapa).setOnClickListener(this);
        }

        //Imagenes
        if (images != null && images.size() != 0)
            rootView.findViewById(R.id.bImagenes).setOnClickListener(this);
        else
            rootView.findViewById(R.id.bImagenes).setVisibility(View.GONE);

        //Buttons
        rootView.findViewById(R.id.bLlamar).setOnClickListener(this);
        rootView.findViewById(R.id.bLlamarTop).setOnClickListener(this);

        //Description
        ViewPager textPager = (ViewPager) rootView.findViewById(R.id.pager);

        // The description is drawn in black in the same typeface as the name.
        description = rootView.findViewById(R.id.tvDescripcion);
        description.setTypeface(FontUtil.loadTypeface(null, "Anivers.otf"));
        description.setTextColor(Color.BLACK);

        // Made visible before the contact buttons are bound; bindContactVisibility runs
        // afterwards, so any visibility it sets replaces this one.
        rootView.findViewById(R.id.rlBottom).setVisibility(View.VISIBLE);
        description.bringToFront();
        article.bindHtmlDescription(description);

        // bLlamar is hidden no matter whether there is a phone, so only bLlamarTop can still dial.
        rootView.findViewById(R.id.bLlamar).setVisibility(View.GONE);

        //Botones de Contacto
        article.bindWhatsappVisibility(rootView.findViewById(R.id.ibWhatsapp))
                .setOnClickListener(this);
        article.bindEmailVisibility(rootView.findViewById(R.id.ibEmail))
                .setOnClickListener(this);
        article.bindWebVisibility(rootView.findViewById(R.id.ibWeb))
                .setOnClickListener(this);
        article.bindFacebookVisibility(rootView.findViewById(R.id.ibFacebook))
                .setOnClickListener(this);
        article.bindTripadvisorVisibility(rootView.findViewById(R.id.ibTripadvisor))
                .setOnClickListener(this);

        // Called after every contact button has been bound.
        article.bindContactVisibility(rootView.findViewById(R.id.rlBottom));

        article.bindGmapsVisibility(rootView.findViewById(R.id.ibGMaps))
                .setOnClickListener(this);
        article.bindInstagramVisibility(rootView.findViewById(R.id.ibInstagram))
                .setOnClickListener(this);


        //Audio
        audioButton = (ImageButton) rootView.findViewById(R.id.bAudioguia);
        // The audio button is bound last, and the returned view gets the listener that leads to
        // toggleAudio.
        article.bindSavedVisibility(audioButton)
                .setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops any playing audio guide when the fragment leaves its activity and resets the
        // button icon.
        stopAudio();
    }

    //endregion

    private void shareArticle() {
        File imageFile = null;

        // The image is attached only when mainImage is set (originals only), the image is in the
        // disk cache and external storage is available; on any failure, including an IOException,
        // the share goes out as text only.
        if (mainImage != null) {
            try {
                Context context = getActivity();
                File cache = DiskCacheUtils.findInCache(mainImage.articleImageUrl(), ImageLoader.getInstance().getDiskCache());

                if (cache != null) {
                    File file = context.getExternalFilesDir(null);
                    if (file != null) {
                        // The copy is named after the article, so "Plaza" becomes Plaza.jpg in the
                        // app's external files directory, and a later share overwrites it.
                        imageFile = new File(file.getAbsolutePath() + File.separator + article.name + ".jpg");

                        imageFile.createNewFile();

                        copyFile(cache, imageFile);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                imageFile = null;
            }
        }

        // The HTML description becomes plain text, URLs are removed, then the "Fuente:" label is
        // dropped and whitespace trimmed; for example "<p>Bonito. Fuente:</p>" ends as "Bonito.".
        CharSequence html = TextUtils.isEmpty(article.description2) ? "" : Html.fromHtml(article.description2);
        String description = StringUtil.removeUrls(html.toString());

        description = description.replace("Fuente:", "").trim();

        String type = "text/plain";

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.articulo_share_subject));
        // The share text is filled with the article name, the cleaned description, the default
        // code and the stored "lugar.id" (0 if not set).
        sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.articulo_share_text), Html.fromHtml(article.name), description, AppContext.getDefaultCode(), Prefs.getLong("lugar.id", 0)));

        if (imageFile != null) {
            // The file is exposed through the FileProvider whose authority is the package name
            // plus ".provider", and the read grant lets the receiving app open it.
            Uri screenshotUri = FileProvider.getUriForFile(requireContext(), requireContext().getApplicationContext().getPackageName() + ".provider", imageFile);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);

            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            type = "image/jpg";
        }

        sharingIntent.setType(type);

        // A chooser is always shown, with the MIME type set to text or image depending on whether
        // a file was attached.
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.articulo_share_select)));
    }
}
