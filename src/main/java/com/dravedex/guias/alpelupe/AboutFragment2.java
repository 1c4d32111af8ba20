/*
 * Builds an "about" screen from AboutInfo: it shows the app version and an HTML description, then
 * passes each contact button through an AboutInfo helper and registers this fragment as its click
 * listener. A tap reaches onClick, which matches the view id to one private action. Each action
 * calls AboutInfo.load() again to read the value it needs and starts an Android intent with it.
 * The layout to inflate is handed to BaseFragment through layoutId in onCreateView, and setupViews
 * fills the views in that layout.
 */
package com.dravedex.guias.alpelupe;

import app.data.AboutInfo;
import app.util.AppContext;
import app.util.FontUtil;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dravedex.guias.descubremurcia.R;

import org.sufficientlysecure.htmltextview.HtmlTextView;

import listener.MapItemListener;

public class AboutFragment2 extends BaseFragment implements MapItemListener, View.OnClickListener {

    /**
     * The mailto: URI with ACTION_SENDTO limits the chooser to apps that handle email addresses.
     */
    private void sendEmail() {
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AboutInfo.load().email)));
    }

    private void openFacebook() {
        Intent intentFacebook;
        Uri uri;
        try {
            // getPackageInfo throws when the Facebook app is not installed, so control jumps to
            // the catch and the plain page URL is opened. When the app is present, the page URL is
            // appended to the href prefix so that the app opens it.
            activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            String scheme = "fb://facewebmodal/f?href=";

            uri = Uri.parse(scheme + AboutInfo.load().facebook);

        } catch (Exception e) {
            uri = Uri.parse(AboutInfo.load().facebook);

        }
        intentFacebook = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intentFacebook);
    }

    private void openInstagram() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AboutInfo.load().instagram));
        // Starts the intent only if some installed activity resolves it, so with no handler the
        // tap does nothing instead of startActivity throwing.
        if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            startActivity(intent);
        }
    }

    private void dialPhone() {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + AboutInfo.load().phone)));
    }

    public static Fragment newInstance() {
        return new AboutFragment2();
    }

    private void openTripadvisor() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AboutInfo.load().tripadvisor));
        // Same guard as openInstagram: nothing happens if no app can open the address.
        if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
            startActivity(intent);
    }


    private void openWeb() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AboutInfo.load().website));
        // Same resolve check before opening the website address.
        if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
            startActivity(intent);

    }

    private void openWhatsapp() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + AboutInfo.load().whatsapp));
        // The smsto: URI carries the number, and setPackage restricts the intent to that one
        // package, so no chooser is shown.
        intent.setPackage("com.whatsapp");
        startActivity(intent);
    }

    @Override
    protected void setupViews() {

        // Version name gets a "v" prefix, so "2.3" is shown as "v2.3".
        TextView tvVersion = rootView.findViewById(R.id.tvVersion);
        tvVersion.setText("v" + AppContext.getVersionName());

        // Loaded once here for binding the views; the click actions load AboutInfo again at tap
        // time.
        final AboutInfo info = AboutInfo.load();

        final HtmlTextView tvDescriptionAbout = rootView.findViewById(R.id.tvDescripcion);
        tvDescriptionAbout.setTypeface(FontUtil.loadTypeface(null, "Anivers.otf"));
        info.displayText(tvDescriptionAbout);

        // Each AboutInfo helper receives a button and returns a view, and this fragment becomes
        // that view's listener so onClick can route by id.
        info.showPhone(rootView.findViewById(R.id.bLlamar)).setOnClickListener(this);
        info.showWhatsapp(rootView.findViewById(R.id.ibWhatsapp)).setOnClickListener(this);
        info.showEmail(rootView.findViewById(R.id.ibEmail)).setOnClickListener(this);
        info.showWebsite(rootView.findViewById(R.id.ibWeb)).setOnClickListener(this);
        info.showFacebook(rootView.findViewById(R.id.ibFacebook)).setOnClickListener(this);
        info.hideView(rootView.findViewById(R.id.ibGMaps)).setOnClickListener(this);
        info.showTripadvisor(rootView.findViewById(R.id.ibTripadvisor)).setOnClickListener(this);
        info.showInstagram(rootView.findViewById(R.id.ibInstagram)).setOnClickListener(this);

    }

    //region Event Listeners

    @Override
    public void onPageResumed() {
        mainActivity.setTitleBar(R.drawable.ic_menu_back_nosotros, getString(R.string.main_acercade), true);
    }

    @Override
    public void onClick(View v) {

        // Dispatch by view id; an id with no case here is ignored.
        switch (v.getId()) {
            case R.id.bLlamar:
                dialPhone();
                break;
            case R.id.ibFacebook:
                openFacebook();
                break;
            case R.id.ibInstagram:
                openInstagram();
                break;
            case R.id.ibEmail:
                sendEmail();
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
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before delegating so that the base class's onCreateView has the layout in place when
        // it runs.
        layoutId = R.layout.fragment_acercade;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    //endregion
}
