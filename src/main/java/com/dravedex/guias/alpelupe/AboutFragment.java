/*
 * Builds the guide's about screen: an image pager with one dot per image, the name, slogan and
 * HTML description, and contact and social buttons, all fed from GuideInfo.getCurrent().
 * setupViews loads the images, creates the dots, attaches ImagePagerAdapter and registers this
 * fragment as page-change and click listener. From then on onPageSelected recolours the dots and
 * onClick dispatches on the view id. Link actions add a PdfFragment, FragmentWebview or
 * MapFragment into R.id.frameLayout on the back stack, while phone, mail and messaging go to other
 * apps by intent. shareContent copies the cached image of the visible page to app storage and
 * offers it, with text, through a FileProvider URI.
 */
package com.dravedex.guias.alpelupe;

import app.data.GuideInfo;
import app.data.ImageRecord;
import app.links.AppLinks;
import listener.MapItemListener;
import app.util.DimenUtils;
import app.util.FontUtil;
import app.util.PlayServicesUtil;
import app.util.Prefs;
import app.util.StringUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dravedex.guias.descubremurcia.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.sufficientlysecure.htmltextview.HtmlTextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

public class AboutFragment extends BaseFragment implements MapItemListener, View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * The current item of this pager decides which image share() sends.
	 */
	private ViewPager pager;
	/**
	 * Image records loaded in setupViews. The adapter, the dots, the gallery and share all index
	 * into this one list, so its size is both the page count and the dot count.
	 */
	private ArrayList<ImageRecord> images;
	/**
	 * Holds one dot per image. Each dot's view id is its index, so highlightDot can match a dot to
	 * the selected page.
	 */
	private ArrayList<Button> dotButtons;

	public static Fragment newInstance() {
		return new AboutFragment();
	}

	private void share() {
		// Shares the image of the page the pager is showing, or only the text when the guide has no
		// images; images and pager are only set once setupViews has run.
		shareContent(activity, images.isEmpty() ? "" : images.get(pager.getCurrentItem()).imageUrl());
	}

	/**
	 * Copies the source to the destination in 1 KB chunks; FileOutputStream truncates any existing
	 * destination first. Both streams are closed in finally. An IOException propagates to
	 * shareContent, which then shares text only.
	 */
	private static void copyFile(File sourceFile, File destFile) throws IOException {

		InputStream in = null;
		OutputStream out = null;
		byte[] buf = new byte[1024];
		int len;

		try {
			in = new FileInputStream(sourceFile);
			out = new FileOutputStream(destFile);

			// read returns -1 at the end of the stream, and the > 0 test stops the loop there.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}

	private void openBooking() {
		// openContent sends this to PdfFragment when it ends in .pdf and to the web view
		// otherwise.
		openContent(GuideInfo.getCurrent().directBooking);
	}

	private void sendEmail() {
		// ACTION_SENDTO with a mailto: URI is answered only by mail apps. The address is appended
		// as stored.
		startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + GuideInfo.getCurrent().email)));
	}

	private void openFacebook() {
		openContent(GuideInfo.getCurrent().facebook);
	}

	private void openGoogleMaps() {
		openContent(GuideInfo.getCurrent().gmaps);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private void openImages() {
		// Hands the whole images list to the gallery activity.
		startActivity(ActivityFoto.LAUNCHER.newIntent(activity, images, 0, 0));
	}

	private void openInstagram() {
		openContent(GuideInfo.getCurrent().instagram);
	}

	@Override
	public void onPageResumed() {
		mainActivity.setTitleBar(R.drawable.ic_menu_back_nosotros, getString(R.string.main_conocenos), true);
	}

	private void callPhone() {
		// ACTION_DIAL only fills in the dialer, so the user still places the call.
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + GuideInfo.getCurrent().phone)));
	}

	public void showMapIfAllowed() {
		// Only a result of exactly 1 opens the map; any other value does nothing here.
		if (PlayServicesUtil.checkPlayServices(activity) == 1) {
			showMap();
		}
	}
	private void showMap() {
		MapFragment fragmentMap = (MapFragment) MapFragment.newInstance(0L, true, null, false, null, null, true, false, false, false);

		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		// The map is added, not replaced, so this fragment stays underneath it. The back-stack
		// entry lets Back remove the map and return here.
		transaction.add(R.id.frameLayout, fragmentMap);
		transaction.addToBackStack("FragmentMapa");
		transaction.commit();
	}

	private void openMunicipalityMap() {

		mainActivity.showMunicipalityMap();
	}

	private void openTripAdvisor() {
		openContent(GuideInfo.getCurrent().tripadvisor);
	}

	private void openWeb() {
		openContent(GuideInfo.getCurrent().web);
	}

	private void openWhatsApp() {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + GuideInfo.getCurrent().whatsapp));
		// setPackage limits the smsto: intent to that single app.
		intent.setPackage("com.whatsapp");
		startActivity(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutId = R.layout.fragment_nosotros;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	// PDF links open in the PDF viewer, everything else in the web view
	private void openContent(String url) {
		Fragment fragment = null;
		FragmentTransaction transaction;
		String tag = "";

		// The check is case-insensitive and looks only at the end of the string, so "a.pdf?x=1"
		// goes to the web view. url must be non-null here.
		if (url.toLowerCase().endsWith(".pdf")) {
			fragment = PdfFragment.newInstance(url);
			transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.frameLayout, fragment);
			tag = "FramentPDF";
		} else {
			fragment = FragmentWebview.newInstance(url);
			transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.frameLayout, fragment);
			tag = "FramentWebview";
		}
		// Both branches share the back-stack push and the commit; the tag only names the kind of
		// screen that was added.
		transaction.addToBackStack(tag);
		transaction.commit();
	}

	@Override
	public void onPageSelected(int position) {
		highlightDot(position);
	}

	@Override
	public void onClick(View v) {
		// Every id listed here gets this listener in setupViews, bLlamar and bMapa only under a
		// condition. Any other id falls to default and does nothing.
		switch (v.getId()) {
			case R.id.bCompartir:
				share();
				break;
			case R.id.bImagenes:
				openImages();
				break;
			case R.id.rlBooking:
				openBooking();
				break;
			case R.id.bLlamar:
				callPhone();
				break;
			case R.id.bMapa:
				showMapIfAllowed();
				break;
			case R.id.bMapaMunicipios:
				openMunicipalityMap();
				break;
			case R.id.ibWeb:
				openWeb();
				break;
			case R.id.ibFacebook:
				openFacebook();
				break;
			case R.id.ibTripadvisor:
				openTripAdvisor();
				break;
			case R.id.ibEmail:
				sendEmail();
				break;
			case R.id.ibInstagram:
				openInstagram();
				break;
			case R.id.ibWhatsapp:
				openWhatsApp();
				break;
			case R.id.ibGMaps:
				openGoogleMaps();
				break;
			default:
				break;
		}
	}

	@Override
	protected void setupViews() {
		// Loads the image records whose i.articulo is 0, using a raw where clause.
		images = ImageRecord.listByWhere("i.articulo=0");

		dotButtons = new ArrayList<Button>();
		LinearLayout llBotones = rootView.findViewById(R.id.llBotones);

		int sizeButton = DimenUtils.dpToPx(activity, 8);
		int sideMargin = DimenUtils.dpToPx(activity, 5);

		// A single LayoutParams object, sized in pixels from the dp values above, is shared by
		// every dot.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeButton, sizeButton);
		params.setMargins(sideMargin, 0, sideMargin, 0);
		for (int i = 0; i < images.size(); i++) {
			Button boton = new Button(this.activity);
			// The id is the image index, which highlightDot compares against the pager position.
			boton.setId(i);
			boton.setLayoutParams(params);
			// The pager starts on page 0, so only the first dot begins white.
			boton.setBackgroundResource(i == 0 ? R.drawable.shape_circle_white : R.drawable.shape_circle_trans);
			llBotones.addView(boton);

			dotButtons.add(boton);
		}

		pager = rootView.findViewById(R.id.viewPager);
		// Keeps up to 3 pages on each side of the current one alive, so nearby images are not
		// inflated again when swiping back.
		pager.setOffscreenPageLimit(3);
		pager.setAdapter(new ImagePagerAdapter(this.activity));
		// Registered after the adapter is set; each page change then reaches highlightDot through
		// onPageSelected.
		pager.addOnPageChangeListener(this);

		GuideInfo current = GuideInfo.getCurrent();

		current.bindName(FontUtil.applyTypeface(rootView, R.id.tvNombre, "Anivers.otf"));
		current.bindSlogan(FontUtil.applyTypeface(rootView, R.id.tvEslogan, "Anivers.otf"));

		View v = rootView.findViewById(R.id.bLlamar);
		if (v != null) {
			// showPhone returns the view that receives the listener. The null check covers layouts
			// that lack this button.
			current.showPhone(v).setOnClickListener(this);
		}

		View btnMap = rootView.findViewById(R.id.bMapa);
		// Coordinates of exactly 0,0 count as no location, so the map button is hidden and never
		// gets a listener.
		if (current.latitude == 0f && current.longitude == 0f) {
			btnMap.setVisibility(View.GONE);
		} else {
			btnMap.setOnClickListener(this);
		}

		rootView.findViewById(R.id.bImagenes).setOnClickListener(this);
		rootView.findViewById(R.id.bCompartir).setOnClickListener(this);

		rootView.findViewById(R.id.rlBottom).setVisibility(View.VISIBLE);

		HtmlTextView tvDesc = rootView.findViewById(R.id.tvDescripcion);
		tvDesc.setTypeface(FontUtil.loadTypeface(null, "Anivers.otf"));

		current.bindDescription(tvDesc);

		// The bottom bar's final visibility is decided here by hasContactInfo, overriding the
		// VISIBLE set above.
		if (!current.hasContactInfo()) {
			rootView.findViewById(R.id.rlBottom).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.rlBottom).setVisibility(View.VISIBLE);
		}

		// Each showX call takes a view and returns one that gets this fragment as click listener,
		// so every contact button routes through onClick.
		current.showForSubbetica(rootView.findViewById(R.id.bMapaMunicipios)).setOnClickListener(this);

		current.showWhatsapp(rootView.findViewById(R.id.ibWhatsapp)).setOnClickListener(this);
		current.showEmail(rootView.findViewById(R.id.ibEmail)).setOnClickListener(this);
		current.showWeb(rootView.findViewById(R.id.ibWeb)).setOnClickListener(this);
		current.showFacebook(rootView.findViewById(R.id.ibFacebook)).setOnClickListener(this);
		current.showGmaps(rootView.findViewById(R.id.ibGMaps)).setOnClickListener(this);
		current.showInstagram(rootView.findViewById(R.id.ibInstagram)).setOnClickListener(this);
		current.showTripadvisor(rootView.findViewById(R.id.ibTripadvisor)).setOnClickListener(this);
		current.showDirectBooking(rootView.findViewById(R.id.rlBooking)).setOnClickListener(this);

	}

	/**
	 * Walks every dot, whitening the one whose id equals pos and clearing the rest. For example,
	 * pos 2 whitens the third dot.
	 */
	private void highlightDot(int pos) {
		for (Button btn : dotButtons) {
			btn.setBackgroundResource(btn.getId() == pos ? R.drawable.shape_circle_white : R.drawable.shape_circle_trans);
		}
	}

	/**
	 * Static, so it needs only an activity. The guide's name and description come from
	 * GuideInfo.getCurrent().
	 */
	public static void shareContent(Activity activity, String url) {
		File imagePath = null;

		GuideInfo current = GuideInfo.getCurrent();
		try {
			// Copies the cached image to external storage so it can be attached
			File diskCacheFile = DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());
			// A null result means there is no cached copy, and the share goes out text-only.
			if (diskCacheFile != null) {
				File externalPath = activity.getExternalFilesDir(null);
				// getExternalFilesDir returns null when shared storage is unavailable; the share
				// then also goes out without an image.
				if (externalPath != null) {
					// The file is named after the guide, so each share writes over the previous
					// copy.
					imagePath = new File(externalPath.getAbsolutePath() + File.separator + current.name + ".jpg");
					imagePath.createNewFile();
					copyFile(diskCacheFile, imagePath);
				}
			}
		} catch (IOException e) {
			// A failed copy is logged and the share goes without the image.
			e.printStackTrace();
			imagePath = null;
		}

		// Converts the HTML description to plain text, strips URLs, removes the literal "Fuente:"
		// and trims. An empty description gives an empty string.
		CharSequence description = StringUtil.removeUrls(
				(!TextUtils.isEmpty(current.description) ? Html.fromHtml(current.description) : "").toString()).replace(
				"Fuente:", "").trim();

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.nosotros_share_subject));
		// The format string receives four values in order: the guide name, the cleaned
		// description, the share link, and the stored lugar.id (0 when unset).
		shareIntent.putExtra(
				Intent.EXTRA_TEXT,
				String.format(activity.getString(R.string.nosotros_share_text), current.name, description,
						AppLinks.shareLink(activity), Prefs.getLong("lugar.id", 0L)));

		final String type;
		if (imagePath != null) {
			// The file is exposed under the package name + ".provider" authority. The read-grant
			// flag lets the receiving app open it.
			shareIntent.putExtra(
					Intent.EXTRA_STREAM,
					FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", imagePath));
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The MIME type depends only on whether an image was attached.
			type = "image/jpg";
		} else {
			type = "text/plain";
		}
		shareIntent.setType(type);

		// A chooser is always shown, even when only one app can handle the intent.
		activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.nosotros_share_select)));

	}

	/**
	 * Inner, non-static class, so it reads the fragment's images list directly.
	 */
	public class ImagePagerAdapter extends PagerAdapter {

		private Context context;

		public ImagePagerAdapter(Context ctx) {
			this.context = ctx;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem returned as this page's key.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// The page count follows the images list loaded in setupViews.
			return images.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return images.get(position).imageId;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated with attachToRoot false and then added to the container by hand before
			// being returned as the page key.
			ImageView imgView = (ImageView) LayoutInflater.from(context).inflate(R.layout.item_image, container, false);

			images.get(position).showWithFallback(imgView);

			container.addView(imgView);
			return imgView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page key is the view itself, so comparing identity is enough.
			return view == object;
		}
	}
}
