/*
 * Holds the single guide record. Gson fills it from the server's JSON keys, save writes it as the
 * only row of the local info table, and query and getCurrent read it back. getCurrent caches that
 * row in a static field that save also sets. Some table column names differ from the JSON keys, so
 * the save keys, the query column list and the constructor's argument order must stay aligned. The
 * instance methods drive the UI: they place a map marker, bind text views and hide views whose
 * matching field is empty.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.annotations.SerializedName;
import com.dravedex.guias.alpelupe.HtmlImageGetter;
import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

import app.util.AppContext;
import com.dravedex.guias.alpelupe.model.DatabaseHelper;
import app.util.DeviceInfo;
import app.util.Prefs;

public class GuideInfo {
	/**
	 * Process-wide copy of the stored row. It is set by getCurrent when exactly one row exists and
	 * by save, and nothing here clears it.
	 */
	private static GuideInfo cachedInfo;
	/**
	 * transient keeps Gson from writing or filling it. It remembers the marker this object added,
	 * so later calls reuse it instead of adding another.
	 */
	public transient Marker mapMarker = null;
	@SerializedName("nombre")
	public String name;
	@SerializedName("sector")
	public String sector;
	@SerializedName("descripcion2")
	public String description;
	@SerializedName("eslogan")
	public String slogan;
	@SerializedName("direccion")
	public String address;
	@SerializedName("cp")
	public String postalCode;
	@SerializedName("telefono")
	public String phone;
	@SerializedName("fax")
	public String fax;
	@SerializedName("telefono_ws")
	public String whatsapp;
	@SerializedName("email")
	public String email;
	@SerializedName("facebook")
	public String facebook;
	@SerializedName("tripadvisor")
	public String tripadvisor;
	@SerializedName("municipio")
	public int municipalityId;
	@SerializedName("provincia")
	public int provinceId;
	/**
	 * When latitude and longitude are both 0, getOrCreateMarker treats the guide as having no
	 * location.
	 */
	@SerializedName("latitud")
	public float latitude;
	@SerializedName("longitud")
	public float longitude;
	@SerializedName("web")
	public String web;
	@SerializedName("icono_mapa")
	public String iconUrl;
	/**
	 * Stored in the solicitarCodigos column as a number and read back through getInt cast to byte.
	 */
	@SerializedName("solicitar_codigos")
	public byte requestCodes;
	@SerializedName("mostrar_descuentos")
	public byte showDiscounts;
	@SerializedName("gmaps")
	public String gmaps;
	@SerializedName("reserva_directa")
	public String directBooking;
	@SerializedName("mainscreen")
	public String mainScreen;
	@SerializedName("app_padre")
	public String parentApp;
	@SerializedName("flash_categories")
	public String flashCategories;
	@SerializedName("weather")
	public String weather;
	@SerializedName("instagram")
	public String instagram;
	@SerializedName("checkin")
	public String checkin;

	/**
	 * Argument order matches the column order in query's select list.
	 */
	public GuideInfo(String name, String sector, String description, String slogan, String address, String postalCode, String phone, String fax, String whatsapp, String email, String facebook, String tripadvisor, int municipalityId, int provinceId, float latitude, float longitude, String web, String iconUrl, byte requestCodes, byte showDiscounts, String gmaps, String directBooking, String mainScreen, String parentApp, String flashCategories, String weather, String instagram, String checkin) {
		this.name = name;
		this.sector = sector;
		this.description = description;
		this.slogan = slogan;
		this.address = address;
		this.postalCode = postalCode;
		this.phone = phone;
		this.fax = fax;
		this.whatsapp = whatsapp;
		this.email = email;
		this.facebook = facebook;
		this.tripadvisor = tripadvisor;
		this.municipalityId = municipalityId;
		this.provinceId = provinceId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.web = web;
		this.iconUrl = iconUrl;
		this.requestCodes = requestCodes;
		this.showDiscounts = showDiscounts;
		this.gmaps = gmaps;
		this.directBooking = directBooking;
		this.mainScreen = mainScreen;
		this.parentApp = parentApp;
		this.flashCategories = flashCategories;
		this.weather = weather;
		this.instagram=instagram;
		this.checkin=checkin;
	}

	/**
	 * A null db opens a writable one. Errors are logged and swallowed, which leaves the rows in
	 * place.
	 */
	public static void clearTable(SQLiteDatabase db) {
		try {
			if (db == null) {
				db = DatabaseHelper.getDatabase(true);
			}
			db.delete("info", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * where is raw SQL selection text with no bound arguments, and null reads every row. On any
	 * failure the error is logged and the rows read so far are returned, possibly none. The cursor
	 * is closed here but the database is not.
	 */
	public static ArrayList<GuideInfo> query(String where) {
		ArrayList<GuideInfo> result = new ArrayList<GuideInfo>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = DatabaseHelper.getDatabase(false);
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			// The index order here is the constructor's argument order. Several names differ from
			// the JSON keys, for example descripcion against descripcion2 and icono against
			// icono_mapa.
			String[] sqlSelect = { "nombre", "sector", "descripcion", "eslogan", "direccion", "cp", "telefono",
					"fax", "whatsapp", "email", "facebook", "tripadvisor", "municipio", "provincia", "latitud",
					"longitud", "web", "icono", "solicitarCodigos", "mostrarDescuentos", "gmaps", "reservadirecta",
					"mainscreen", "app_padre", "flash_categories", "weather","instagram", "checkin"};
			qb.setTables("info");
			c = qb.query(db, sqlSelect, where, null, null, null, null);
			if (c.moveToFirst()) {
				do {
					GuideInfo info = new GuideInfo(
							c.getString(0), c.getString(1), c.getString(2), c.getString(3),
							c.getString(4), c.getString(5), c.getString(6), c.getString(7),
							c.getString(8), c.getString(9), c.getString(10), c.getString(11),
							c.getInt(12), c.getInt(13), c.getFloat(14), c.getFloat(15),
							c.getString(16), c.getString(17), (byte) c.getInt(18), (byte) c.getInt(19),
							c.getString(20), c.getString(21), c.getString(22), c.getString(23),
							c.getString(24), c.getString(25),c.getString(26),c.getString(27)
					);
					result.add(info);
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		return result;
	}

	/**
	 * Synchronized, so concurrent callers share one cached object. With zero or several rows
	 * nothing is cached and null is returned, so the next call queries again.
	 */
	public static synchronized GuideInfo getCurrent() {
		if (cachedInfo == null) {
			ArrayList<GuideInfo> info = query(null);
			if (info.size() == 1) {
				cachedInfo = info.get(0);
			}
		}
		return cachedInfo;
	}

	/**
	 * Creates the marker once and afterwards only repositions it, so isSelected sets the z-index
	 * only on the first call. At 0,0 an existing marker is removed from the map and null is
	 * returned.
	 */
	public Marker getOrCreateMarker(Context context, GoogleMap map, boolean isSelected) {
		if (latitude == 0 && longitude == 0) {
			if (mapMarker != null) {
				mapMarker.remove();
				return null;
			}
		}
		// Reached at 0,0 when no marker exists yet, so nothing is drawn.
		if (latitude == 0 && longitude == 0) return null;
		if (mapMarker == null) {
			MarkerOptions options = new MarkerOptions();
			options.anchor(0.5f, 1f);
			options.draggable(false);
			options.flat(false);
			options.position(new LatLng(latitude, longitude));
			options.title(name + "\n" + slogan);
			options.snippet(name);
			options.visible(true);
			// The higher z-index draws a selected marker above unselected ones.
			options.zIndex(isSelected ? 1.9f : 0.5f);
			// The icon is loaded at 50 by 50. If loading yields null, the map's default pin is
			// used.
			BitmapDescriptor iconHandle = ImageRecord.loadBitmap(context, ImageRecord.clientImageUrl(iconUrl), 50, 50, false);
			if (iconHandle != null) {
				options.icon(iconHandle);
			}
			mapMarker = map.addMarker(options);
		}
		if (mapMarker!=null) {
			// Moves the marker to the current coordinates, so a reused marker follows changed
			// latitude and longitude.
			mapMarker.setPosition(new LatLng(latitude, longitude));
		}
		return mapMarker;
	}

	/**
	 * The name is rendered as HTML and the slogan as plain text. The description view is only
	 * emptied here; the full description is set through bindDescription.
	 */
	public void bindHeader(View parent) {
		{
			TextView nameView = parent.findViewById(R.id.tvTitle);
			nameView.setText(TextUtils.isEmpty(name) ? "" : Html.fromHtml(name));
		}
		{
			TextView sloganView = parent.findViewById(R.id.tvCategoria);
			bindSlogan(sloganView);
		}
		{
			TextView descriptionView = parent.findViewById(R.id.tvDescripcion);
			descriptionView.setText("");
		}
	}

	/**
	 * Follows the same rule as the other show methods: the view is hidden when its field is null
	 * or empty, shown otherwise, and returned for chaining.
	 */
	public View showDirectBooking(View parent) {
		parent.setVisibility(TextUtils.isEmpty(directBooking) ? View.GONE : View.VISIBLE);
		return parent;
	}

	public View showCheckin(View parent) {
		parent.setVisibility(TextUtils.isEmpty(checkin) ? View.GONE : View.VISIBLE);
		return parent;
	}

	public View showEmail(View parent) {
		parent.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
		return parent;
	}

	public View showFacebook(View parent) {
		parent.setVisibility(TextUtils.isEmpty(facebook) ? View.GONE : View.VISIBLE);
		return parent;
	}

	public View showGmaps(View parent) {
		parent.setVisibility(TextUtils.isEmpty(gmaps) ? View.GONE : View.VISIBLE);
		return parent;
	}

	public View showInstagram(View parent) {
		parent.setVisibility(TextUtils.isEmpty(instagram) ? View.GONE : View.VISIBLE);
		return parent;
	}

	/**
	 * Depends only on whether the app's package name ends in "subbetica", not on any field of the
	 * record.
	 */
	public View showForSubbetica(View parent) {
		boolean isSubbetica = AppContext.getContext().getPackageName().endsWith("subbetica");

		parent.setVisibility(isSubbetica ? View.VISIBLE : View.GONE);
		return parent;
	}

	public View showPhone(View parent) {
		parent.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
		return parent;
	}

	public View showTripadvisor(View parent) {
		parent.setVisibility(TextUtils.isEmpty(tripadvisor) ? View.GONE : View.VISIBLE);
		return parent;
	}

	public View showWeather(View parent) {
		// Hidden unless weather is non-empty and begins with "http", so a value in any other form
		// also hides the view.
		parent.setVisibility(TextUtils.isEmpty(weather)||!weather.startsWith("http") ? View.GONE : View.VISIBLE);
		return parent;
	}

	public View showWeb(View parent) {
		parent.setVisibility(TextUtils.isEmpty(web) ? View.GONE : View.VISIBLE);
		return parent;
	}

	public View showWhatsapp(View parent) {
		// Shown only when a number is present and at least one of the two WhatsApp packages is
		// installed on the device.
		boolean show = !TextUtils.isEmpty(whatsapp) && (DeviceInfo.getPackageInfo(parent.getContext(), "com.whatsapp") != null
				|| DeviceInfo.getPackageInfo(parent.getContext(), "com.whatsapp.w4b") != null);
		parent.setVisibility(show ? View.VISIBLE : View.GONE);
		return parent;
	}

	// Rewrites article links to the in-app scheme and other links to the app's external handler
	public String getDescriptionWithLinks() {
		// A null description becomes an empty string and is stored back in the field.
		if (description == null) {
			description = "";
		}
		description = description
				.replace("<a href=\"https://guides.example/articulo/", "<a href=\"https://www.guides.example/articulo/")
				.replace("<a href=\"https://www.guides.example/articulo/", "<a href=\"" + AppContext.getArticleLinkScheme() + ":")
				.replace("<a href=\"http://", "<a href=\"" + AppContext.getExternalLinkScheme() + ":" + name + ":")
				.replace("<a href=\"https://", "<a href=\"" + AppContext.getExternalLinkScheme() + ":" + name + ":");
		return description;
	}

	/**
	 * Splits on commas with no trimming, and tokens that fail to parse are logged and skipped. For
	 * example, "3,x, 7" yields only [3], because " 7" fails parseInt. A null or empty value gives
	 * an empty list.
	 */
	public List<Integer> getFlashCategoryIds() {
		List<Integer> ids = new ArrayList<>();
		if (flashCategories != null && !flashCategories.isEmpty()) {
			for (String id : flashCategories.split(",")) {
				try {
					ids.add(Integer.parseInt(id));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return ids;
	}

	public List<Article> getArticles() {
		// The parent code comes from the "lugar.id" preference, default 0, and is concatenated
		// into the SQL filter.
		return Article.getArticles("a.codigo_app_padre = " + Prefs.getLong("lugar.id", 0));
	}

	/**
	 * Phone and WhatsApp do not count as contact info in this check.
	 */
	public boolean hasContactInfo() {
		return !TextUtils.isEmpty(email) || !TextUtils.isEmpty(web)
				|| !TextUtils.isEmpty(facebook) || !TextUtils.isEmpty(gmaps)
				|| !TextUtils.isEmpty(tripadvisor);
	}

	/**
	 * Deletes all rows first, so the table keeps only this record, and CONFLICT_REPLACE covers any
	 * remaining key clash. On success the static cache points at this object, so getCurrent
	 * returns it without reading the table. If anything throws, the error is logged and the cache
	 * keeps its previous value.
	 */
	public void save(SQLiteDatabase db) {
		try {
			if (db == null) {
				db = DatabaseHelper.getDatabase(true);
			}
			GuideInfo.clearTable(db);
			ContentValues values = new ContentValues();
			values.put("nombre", name);
			values.put("sector", sector);
			values.put("descripcion", description);
			values.put("eslogan", slogan);
			values.put("direccion", address);
			values.put("cp", postalCode);
			values.put("telefono", phone);
			values.put("fax", fax);
			values.put("whatsapp", whatsapp);
			values.put("email", email);
			values.put("facebook", facebook);
			values.put("tripadvisor", tripadvisor);
			values.put("municipio", municipalityId);
			values.put("provincia", provinceId);
			values.put("latitud", latitude);
			values.put("longitud", longitude);
			values.put("web", web);
			values.put("icono", iconUrl);
			values.put("solicitarCodigos", requestCodes);
			values.put("mostrarDescuentos", showDiscounts);
			values.put("gmaps", gmaps);
			values.put("reservadirecta", directBooking);
			values.put("mainscreen", mainScreen);
			values.put("app_padre", parentApp);
			values.put("flash_categories", flashCategories);
			values.put("weather", weather);
			values.put("instagram",instagram);
			values.put("checkin", checkin);
			db.insertWithOnConflict("info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			cachedInfo = this;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites links through getDescriptionWithLinks, which also changes the field, before
	 * rendering, so tapped links use the app's schemes. Images load through HtmlImageGetter and
	 * links take the accent color. An empty description clears the view.
	 */
	public void bindDescription(HtmlTextView descriptionView) {
		description = getDescriptionWithLinks();
		if (!TextUtils.isEmpty(description)) {
			descriptionView.setRemoveFromHtmlSpace(true);
			descriptionView.setLinkTextColor(descriptionView.getContext().getResources().getColor(R.color.accent));
			HtmlImageGetter imageGetter = new HtmlImageGetter(descriptionView);
			descriptionView.setHtml(description, imageGetter);
		} else {
			descriptionView.setText("");
		}
	}

	/**
	 * A null or empty value becomes "", so the view is cleared rather than keeping its old text.
	 */
	public void bindSlogan(TextView sloganView) {
		sloganView.setText(!TextUtils.isEmpty(slogan) ? slogan : "");
	}

	public void bindName(TextView nameView) {
		nameView.setText(!TextUtils.isEmpty(name) ? name : "");
	}

	public void bindSector(TextView sectorView) {
		sectorView.setText(!TextUtils.isEmpty(sector) ? sector : "");
	}

}
