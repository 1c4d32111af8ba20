package com.dravedex.guias.alpelupe;

import app.util.FontUtil;
import app.util.Prefs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;

import com.dravedex.guias.descubremurcia.R;

import download.ImageDownloader;
import app.data.AboutInfo;
import app.data.Article;
import app.data.GuideInfo;
import app.data.ImageRecord;

import listener.MapItemListener;

/**
 * Landing screen with the guide's header, background image and section buttons.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, MapItemListener {

	/**
	 * Set once the image-download preference is seen as true in onResume; while it stays true, later onResume
	 * calls skip the header reload and the delayed refresh.
	 */
	public boolean downloadStarted = false;
	private ImageRecord backgroundImage = null;

	/** Go to Explore. */
	private void openExplore() {
		mainActivity.openExplore();
	}

	/** Favourites **/
	private void openFavorites() {
		mainActivity.openFavorites();
	}

	/** Open map section. */
	private void openMap() {
		mainActivity.openMapSection();
	}		
	
	public static Fragment newInstance() {
		Fragment fragment= new HomeFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}	
	

	/** Muestra la información de nosotros.
	 * Displays the about-us information.
	 *
	 */
	private void openAboutUs() {          
		mainActivity.showAboutUs();		
	}	
	
	/*
	 * Load the background image: with an image record it is shown on the background
	 * view and the header is hidden, otherwise the header is shown and the default
	 * start image is loaded.
	 */
	private void updateHeader() {
		View header = rootView.findViewById(R.id.llHeader);
		TextView tvNameBottom = (TextView) rootView.findViewById(R.id.tvNombreBottom);
		View viewTrans = rootView.findViewById(R.id.viewTrans);
		// backgroundImage is assigned in onCreate, so this branch depends on onCreate having run before the
		// first updateHeader call.
		if (backgroundImage != null) {
			MainScreenResources mainResources = MainScreenResources.getInstance();
			// hide header and transparent bar
			header.setVisibility(View.GONE);
			viewTrans.setVisibility(View.GONE);				
			tvNameBottom.setVisibility(mainResources.getDefaultBadge(R.id.tvNombreBottom));
			backgroundImage.showWithFallback((ImageView) rootView.findViewById(R.id.imFondo));		
		} else {
			header.setVisibility(View.VISIBLE);				
			tvNameBottom.setVisibility(View.GONE);
			// default start image
			ImageRecord.showInActivity(activity, R.id.imFondo, "i.articulo=0 AND i.inicio=1");		
		}
	}

	/** Opens the current guide's weather link.
	 * Abre el enlace del tiempo de la guía actual.
	 * 
	 */
	private void showWeather() {
		GuideInfo guide = GuideInfo.getCurrent();
		if (guide != null && guide.weather != null) {
			// ocultar el icono del clima
			View ivWeather = rootView.findViewById(R.id.ivWeather);
			// The icon is hidden before the link opens; it stays hidden until setupWeatherClick
			// shows it again.
			if (ivWeather!=null) {	ivWeather.setVisibility(View.GONE); }
			// ir al clima
			mainActivity.openWebLink(guide.weather, getString(R.string.weather_in)+" "+guide.name);
		}
	}

	private void openWebsite() {
		// Make sure we have a browser
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AboutInfo.load().website));
			// Starts the view intent only when some activity can handle it, so a device without a
			// browser does nothing instead of throwing.
			if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
				startActivity(intent);
			}		
	}

	@Override
	protected void setupViews() {
		GuideInfo guide = GuideInfo.getCurrent();
		// With no current guide, fonts, texts and button listeners are all skipped; only the
		// baseline logos and back button are updated.
		if (guide != null) {
			// Cargar fuentes
			guide.bindSector(FontUtil.applyTypeface(rootView, R.id.tvAlojamiento, "Museo500.otf"));
			guide.bindName(FontUtil.applyTypeface(rootView, R.id.tvNombre, "Museo700.otf"));
			guide.bindName(FontUtil.applyTypeface(rootView, R.id.tvNombreBottom, "Museo700.otf"));
			guide.bindSlogan(FontUtil.applyTypeface(rootView, R.id.tvEslogan, "Anivers.otf"));
			// botones
			FontUtil.applyTypeface(rootView, R.id.bExplora, "Anivers.otf").setOnClickListener(this);
			FontUtil.applyTypeface(rootView, R.id.bNosotros, "Anivers.otf").setOnClickListener(this);
			FontUtil.applyTypeface(rootView, R.id.bFavoritos, "Anivers.otf").setOnClickListener(this);
			setupWeatherClick();
			// The optional buttons exist only in some layout variants, so each is looked up before
			// a listener is attached. The layout is chosen by MainScreenResources in onCreateView.
			if (rootView.findViewById(R.id.bMapaApps) != null) {
				FontUtil.applyTypeface(rootView, R.id.bMapaApps, "Anivers.otf").setOnClickListener(this);
			}			
			if (rootView.findViewById(R.id.bZonas) != null) {
				FontUtil.applyTypeface(rootView, R.id.bZonas, "Anivers.otf").setOnClickListener(this);
			}						
			if (rootView.findViewById(R.id.bMapa) != null) {
				FontUtil.applyTypeface(rootView, R.id.bMapa, "Anivers.otf").setOnClickListener(this);
			}			
			if (rootView.findViewById(R.id.bCampings) != null) {
				FontUtil.applyTypeface(rootView, R.id.bCampings, "Anivers.otf").setOnClickListener(this);
			}			
			if (rootView.findViewById(R.id.bComarcas) != null) {
				FontUtil.applyTypeface(rootView, R.id.bComarcas, "Anivers.otf").setOnClickListener(this);
			}						
			if (rootView.findViewById(R.id.bComarca) != null) {
				FontUtil.applyTypeface(rootView, R.id.bComarca, "Anivers.otf").setOnClickListener(this);
			}			
			if (rootView.findViewById(R.id.bMunicipios) != null) {
				FontUtil.applyTypeface(rootView, R.id.bMunicipios, "Anivers.otf").setOnClickListener(this);
			}			
			if (rootView.findViewById(R.id.bMunicipiosComarca) != null) {
				FontUtil.applyTypeface(rootView, R.id.bMunicipiosComarca, "Anivers.otf").setOnClickListener(this);
			}			
			// sobre
			View aboutImage = rootView.findViewById(R.id.ivAcercade);
			if (aboutImage != null) { aboutImage.setOnClickListener(this); }
			if (rootView.findViewById(R.id.bMapaRecursos) != null) {
				FontUtil.applyTypeface(rootView, R.id.bMapaRecursos, "Anivers.otf").setOnClickListener(this);
			}			
			if (rootView.findViewById(R.id.bResources) != null) {
				FontUtil.applyTypeface(rootView, R.id.bResources, "Anivers.otf").setOnClickListener(this);
			}			
		}
		// baseline logos
		ImageView ivBaseline = (ImageView) rootView.findViewById(R.id.ivBaselineLogos);
		if (ivBaseline != null) {
			ivBaseline.setImageResource(MainScreenResources.getInstance().getIconResId());
		}
		mainActivity.updateBackButton();
	}	
	
	/** Setup weather icon and click
	 * Configura el icono del tiempo y su clic.
	 * 
	 */
	public void setupWeatherClick() {
		GuideInfo guide = GuideInfo.getCurrent();
		// updateBackButton calls this from onCreate too, before the view exists: nothing to set then.
		View weatherIcon = rootView == null ? null : rootView.findViewById(R.id.ivWeather);
		if (guide != null && weatherIcon != null) {
			guide.showWeather(weatherIcon);
			weatherIcon.setOnClickListener(this);
		}
	}	

	@Override
	public void onResume() {
		super.onResume();
		// download images
		if (Prefs.getBoolean("download.images", false) && !downloadStarted) {
			downloadStarted = true;
			updateHeader();
			ImageDownloader downloader= new ImageDownloader(activity);
			final Handler handler = new Handler();
			// One second later the screen is refreshed with a fade transition so the images can
			// appear without a hard cut.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					activity.overridePendingTransition(
							android.R.anim.fade_in, 
							android.R.anim.fade_out);
					updateHeader();
				}
			}, 1000);
			// comprobar de nuevo si se han descargado
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Prefs.getBoolean("download.images", false);
				}
			}, 60000); // minuto
		} else {
			// Syncs the flag with the stored preference; the header is reloaded only while
			// downloads are off.
			downloadStarted = Prefs.getBoolean("download.images", false);
			if (!downloadStarted) {
				updateHeader();
			}
		}
		mainActivity.updateBackButton();
	}	
	
	
	@Override
	public void onPageResumed() {
		mainActivity.setTitleBar(0, null, false);
	}
	
	

	/**Click event for buttons
	 * Click listener de los botones
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ivWeather: {
				showWeather();
				break;
			}
			case R.id.ivAcercade: {
				openWebsite();
				break;
			}		
			case R.id.bNosotros: {
				openAboutUs();
				break;
			}
			case R.id.bFavoritos: {
				openFavorites();
				break;
			}		
			case R.id.bExplora: {
				openExplore();
				break;
			}
			case R.id.bZonas: {
				mainActivity.openZoneSelector();
				break;
			}				
			case R.id.bMapa: {
				openMap();
				break;
			}
			// Both buttons lead to the same app map, since layouts may contain either one.
			case R.id.bCampings: case R.id.bMapaApps: {
				mainActivity.showAppMapFragment();
				break;
			}
			case R.id.bComarcas: {
				mainActivity.showMapFiltered(GuideInfo.getCurrent().getFlashCategoryIds(), new ArrayList<Integer>(Arrays.asList(14)), false);
				break;
			}			
			case R.id.bComarca: {
				openExplore();
				break;
			}		
			case R.id.bMunicipios: {
				// con el código padre por defecto, abrir el mapa filtrado por las apps hijas
				String parentAppCode = GuideInfo.getCurrent().parentApp;
				// The parent code is compared as text, so DEFAULT_CODE is turned into a string
				// first. A null parentApp falls through to the plain filtered map.
				if (parentAppCode !=null && parentAppCode.equals(""+AppConstants.DEFAULT_CODE)) {
					ArrayList<Integer> filterList = new ArrayList<Integer>();
					// Child articles are those whose parent app code equals the stored "lugar.id",
					// which defaults to 0 when unset. Each long id is cast to int for the filter
					// list.
					ArrayList<Article> articles = Article.getArticles("a.codigo_app_padre = " + Prefs.getLong("lugar.id", 0L));
					for (Article article : articles) {
                        filterList.add((int) article.id);
                    }
					mainActivity.showMapFragment(GuideInfo.getCurrent().getFlashCategoryIds(),
							new ArrayList<Integer>(Arrays.asList(13)),
							filterList, false, false, false, false);
				} else {
					mainActivity.showMapFiltered(GuideInfo.getCurrent().getFlashCategoryIds(), new ArrayList<Integer>(Arrays.asList(13)), false);					
				}
				break;		
			}						
			case R.id.bMunicipiosComarca: {
				ArrayList<Integer> filterList = new ArrayList<Integer>();
				ArrayList<Article> articles = Article.getArticles("a.codigo_app_padre = " + Prefs.getLong("lugar.id", 0L));
				for (Article article : articles) {
                    filterList.add((int) article.id);
                }
				mainActivity.showMapFragment(GuideInfo.getCurrent().getFlashCategoryIds(),
						new ArrayList<Integer>(Arrays.asList(13)),
						filterList, false, false, false, false);
				break;		
			}				
			
			// capas de recursos
			case R.id.bMapaRecursos: {
				mainActivity.resetAppMap();
				break;
			}
			case R.id.bResources: {
				mainActivity.showResources();
				break;
			}			
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GuideInfo guide = GuideInfo.getCurrent();
		if (guide != null) {
			String mainScreen = guide.mainScreen;
			if (mainScreen != null && !mainScreen.isEmpty()) {
				// Built only when the guide names a non-empty main screen; while this stays null,
				// updateHeader shows the text header and the default start image instead.
				backgroundImage = new ImageRecord(guide.mainScreen);
			}
		}
		mainActivity.updateBackButton();
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// layoutId must be set before the superclass inflates the view, because the main-screen
		// resources decide which layout is used.
		layoutId = MainScreenResources.getInstance().getLayoutResId();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

}
