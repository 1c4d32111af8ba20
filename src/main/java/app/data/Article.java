/*
 * Models a guide article and moves it between JSON (through Gson field names), the local SQLite
 * tables articulo, favorito and categoria, and Android views. saveArticles first clears article
 * rows through deleteRemovedArticles, keeping only favorited ones, and then bulk-inserts the new
 * list. getArticlesByCategory and getArticles rebuild Article objects row by row, loading tags and
 * accommodation types for each one. Instance methods bind the article to list rows, tooltips,
 * detail screens and map markers. The marker field is shared between addMarker and the
 * image-loader callback onLoadingComplete, which swaps in the marker icon once a bitmap arrives.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.annotations.SerializedName;
import com.dravedex.guias.alpelupe.AppConstants;
import com.dravedex.guias.alpelupe.HtmlImageGetter;
import com.dravedex.guias.alpelupe.LocationTracker;
import com.dravedex.guias.alpelupe.model.MyApplication;
import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

import events.FavoritesNotifier;
import com.nostra13.universalimageloader.core.assist.FailReason;
import app.list.ArticleAdapter;
import app.list.MarkerAdapter;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import app.util.AppContext;
import com.dravedex.guias.alpelupe.model.DatabaseHelper;
import app.util.DeviceInfo;
import app.util.Prefs;

/**
 * Registers itself as an image-loading listener only so that a bitmap loaded for its map marker
 * can become the marker icon; the other three callbacks do nothing.
 */
public class Article implements ImageLoadingListener {
	@SerializedName("id")
	public long id;
	@SerializedName("directorio")
	public byte directory;
	@SerializedName("nombre")
	public String name;
	@SerializedName("descripcion")
	public String description;
	@SerializedName("descripcion2")
	public String description2;
	@SerializedName("categoria")
	public long categoryId;
	@SerializedName("direccion")
	public String address;
	@SerializedName("cp")
	public String postalCode;
	@SerializedName("telefono")
	public String phone;
	@SerializedName("whatsapp")
	public String whatsapp;
	@SerializedName("email")
	public String email;
	@SerializedName("web")
	public String web;
	@SerializedName("facebook")
	public String facebook;
	@SerializedName("gmaps")
	public String gmaps;
	@SerializedName("tripadvisor")
	public String tripadvisor;
	@SerializedName("municipio")
	public int municipalityId;
	@SerializedName("provincia")
	public int provinceId;
	/**
	 * Zero stands for "no position" here: addMarker, bindDistance and bindGpxVisibility all test
	 * these coordinates against 0.
	 */
	@SerializedName("latitud")
	public float latitude = 0;
	@SerializedName("longitud")
	public float longitude = 0;
	@SerializedName("descuento")
	public String discount;
	@SerializedName("favorito")
	public boolean favorite;
	@SerializedName("gpx")
	public String gpx;
	/**
	 * Neither constructor fills this list, so after a database read it stays empty; only Gson
	 * deserialization can set it.
	 */
	@SerializedName("gpx_puntos")
	public List<GpxPoint> gpxPoints = new ArrayList<GpxPoint>();
	@SerializedName("reserva_directa")
	public String directReservation;
	/**
	 * Has no SerializedName, so Gson maps it by its own field name. saveArticles does not store
	 * this value; it writes the article's list position instead.
	 */
	public int order;
	@SerializedName("codigo_app")
	public String appCode;
	@SerializedName("tags")
	public List<Tag> tags = new ArrayList<Tag>();
	@SerializedName("visible")
	public int visible;
	@SerializedName("codigo_app_padre")
	public String appParentCode;
	@SerializedName("sector")
	public String sector;
	@SerializedName("titulo_mapa")
	public String mapTitle;
	@SerializedName("instagram")
	public String instagram;
	@SerializedName("originalid")
	public long originalId;
	@SerializedName("mapid")
	public int mapId;
	@SerializedName("activo")
	public int active;

	/**
	 * Transient, so Gson skips it. It holds the map marker last created by addMarker and is read
	 * by onLoadingComplete.
	 */
	public transient Marker marker = null;

	/**
	 * description2 may be null. Any '¤' in it is turned into the euro sign. directory is
	 * narrowed to a byte.
	 */
	public Article(
			long id, int directory, String name, String description, String description2, long categoryId, String address, String postalCode, String phone, String whatsapp, String email,
			String web, String facebook, String gmaps, String tripadvisor, int municipalityId, int provinceId, float latitude, float longitude, String discount, boolean favorite, String gpx, String reservation, int order, String appCode, List<Tag> tags, int visible, String appParentCode,
			List<AccommodationType> accommodationTypes, String sector, String mapTitle, String instagram, long originalId, int mapId, int active
	) {
		this.id = id;
		this.directory = (byte) directory;
		this.name = name;
		this.description = description;
		this.description2 = description2 == null ? null : description2.replace('¤', '\u20AC');
		this.categoryId = categoryId;
		this.address = address;
		this.postalCode = postalCode;
		this.phone = phone;
		this.whatsapp = whatsapp;
		this.email = email;
		this.web = web;
		this.facebook = facebook;
		this.gmaps = gmaps;
		this.tripadvisor = tripadvisor;
		this.municipalityId = municipalityId;
		this.provinceId = provinceId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.discount = discount;
		this.favorite = favorite;
		this.gpx = gpx;
		this.directReservation = reservation;
		this.order = order;
		this.appCode = appCode;
		this.tags = tags;
		this.visible = visible;
		this.appParentCode = appParentCode;
		this.sector = sector;
		this.mapTitle = mapTitle;
		this.instagram = instagram;
		this.originalId = originalId;
		this.mapId = mapId;
		this.active = active;
	}

	/**
	 * Light constructor: every field other than id and name keeps its default, so the tags list is
	 * empty and both coordinates are 0.
	 */
	public Article(long id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Returns three ids per favorited article, in this order: its category, that category's
	 * parent, and the grandparent. Rows are not deduplicated, so two favorites in one category add
	 * the same three ids twice. On any failure the list built so far is returned.
	 */
	public static List<Long> getFavoriteCategoryPath() {
		List<Long> ids = new ArrayList<Long>();
		Cursor cursor = null;
		// The LEFT JOINs keep favorites whose category or parent row is missing. Those rows still
		// yield three values, with the missing columns null.
		String sql = "SELECT a.categoria, f.categoria, f.padre FROM articulo a INNER JOIN favorito fav ON fav.articulo = a.articulo LEFT JOIN categoria c ON a.categoria = c.categoria LEFT JOIN categoria f ON f.categoria = c.padre";
		try {
			cursor = DatabaseHelper.getDatabase(false).rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				do {
					ids.add(cursor.getLong(0));
					ids.add(cursor.getLong(1));
					ids.add(cursor.getLong(2));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return ids;
	}

	/**
	 * Lists every article id in the favorito table, whatever its codigo_app; errors are logged and
	 * give a partial or empty list.
	 */
	public static List<Long> getFavoriteArticleIds() {
		List<Long> ids = new ArrayList<Long>();
		Cursor cursor = null;
		try {
			cursor = DatabaseHelper.getDatabase(false).rawQuery("SELECT fav.articulo FROM favorito fav", null);
			if (cursor.moveToFirst()) {
				do {
					ids.add(cursor.getLong(0));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return ids;
	}

	/**
	 * Builds the category tabs under parentId. A parentId of 0 or less selects every category
	 * whose padre is greater than 1. With favorites set, only categories holding a favorite from
	 * the current app code (or from no code) are kept. extraWhere must not be null, because its
	 * length is read.
	 */
	public static ArrayList<Category> getSubcategories(long parentId, boolean favorites, String extraWhere) {
		String filter = "(f.codigo_app IS NULL";
		if (favorites) {
			long currentId = Prefs.getLong("lugar.id", -1);
			// When the stored place id equals the default code, only favorites with a null
			// codigo_app match.
			if (AppConstants.DEFAULT_CODE.intValue() != currentId) {
				filter = "(f.codigo_app IS NULL OR f.codigo_app = " + currentId;
			}
			filter += ")";
		}
		ArrayList<Category> categories = new ArrayList<Category>();
		// The first two entries are always present: a blank spacer with id -1, then an "all" tab
		// that reuses parentId with order -10. Callers can rely on index 1 being the whole-parent
		// tab.
		categories.add(new Category(-1, "  ", "", "  ", 1, null, null, null, 0, 0, ""));
		String allTitle = MyApplication.appContext.getString(R.string.tab_all);
		categories.add(new Category(parentId, allTitle, "", allTitle, -10, null, null, null, 0, 0, ""));
		String where = parentId > 0 ? "c.padre=" + parentId : "c.padre>1";
		if (extraWhere.length() > 0) {
			where += " AND " + extraWhere;
		}
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseHelper.getDatabase(false);
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			String[] columns = {"c.categoria,c.nombre,c.subtitulo,c.descripcion,c.padre,c.imagen,c.imagen2,c.imagen3,c.total,c.orden,c.orden_articulos"};
			builder.setTables(
					favorites
							? "categoria c INNER JOIN articulo a ON a.categoria = c.categoria AND a.articulo>0 INNER JOIN favorito f ON f.articulo=a.articulo AND " + filter
							: "categoria c INNER JOIN articulo a ON a.categoria = c.categoria AND a.articulo>0"
			);
			// Only directory-1 articles count, and tabs follow c.orden. The join gives one row per
			// matching article, so one category can come back many times.
			cursor = builder.query(db, columns, where + " AND a.directorio=1", null, null, null, "c.orden ASC");
			if (cursor.moveToFirst()) {
				do {
					Category category = new Category(
							cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
							cursor.getInt(8), cursor.getInt(9), cursor.getString(10)
					);
					// Runs a full per-category article query (which rebuilds the Path temp table)
					// for each returned row. A category is added only if it holds articles and
					// contains, through Category.equals, finds no copy already in the list.
					long total = getArticlesByCategory(category.id, null).size();
					if (!categories.contains(category) && total > 0) {
						categories.add(category);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return categories;
	}

	/**
	 * Replaces the stored articles with the given list inside a single transaction. A null db
	 * falls back to the writable database. Because deleteRemovedArticles runs first, only
	 * favorited rows survive; INSERT OR IGNORE then keeps those rows unchanged and skips any
	 * incoming article with the same id.
	 */
	public static void saveArticles(SQLiteDatabase db, List<Article> articles) {
		if (db == null) {
			db = DatabaseHelper.getDatabase(true);
		}
		try {
			db.beginTransaction();
			// Has to run inside the transaction, so that a failed insert rolls back the delete as
			// well.
			deleteRemovedArticles(db);
			List<Long> ids = new ArrayList<Long>();
			Cursor cursor = null;
			try {
				db = DatabaseHelper.getDatabase(false);
				cursor = db.rawQuery("SELECT a.articulo FROM articulo a WHERE a.articulo>0", null);
				if (cursor.moveToFirst()) {
					do {
						ids.add(cursor.getLong(0));
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseHelper.closeCursor(cursor);
			}
			String table = "articulo";
			String columns = "articulo,directorio,nombre,descripcion,descripcion2,categoria,direccion,cp,telefono,whatsapp,email,web,facebook,gmaps,tripadvisor,municipio,provincia,latitud,longitud,descuento,orden,gpx,reservadirecta, codigo_app, visible, codigo_app_padre, sector, titulo_mapa, instagram, originalid, mapid, activo";
			String values = "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// Rows are inserted in multi-row statements of up to this many articles
			int maxArticlesPerStatement = 25;
			int count = 0;
			int index = 0;
			String sql = null;
			Object[] bindArgs = null;
			for (int i = 0, size = articles.size(); i < size; i++) {
				Article item = articles.get(i);
				if (count == 0) {
					sql = "INSERT OR IGNORE INTO " + table + " (" + columns + ") VALUES ";
					// Each batch gets an array sized to its own row count: 32 columns times
					// min(25, articles left). With 60 articles, for example, the batches hold 25,
					// 25 and 10 rows, so their arrays hold 800, 800 and 320 values.
					bindArgs = new Object[columns.split(",").length * Math.min(maxArticlesPerStatement, size - i)];
					index = 0;
				}
				count++;
				sql += values;
				// The order of these 32 binds must match the columns string exactly. A value added
				// or moved here shifts every following column.
				bindArgs[index++] = item.id;
				bindArgs[index++] = item.directory;
				bindArgs[index++] = item.name;
				bindArgs[index++] = item.description;
				bindArgs[index++] = item.description2;
				bindArgs[index++] = item.categoryId;
				bindArgs[index++] = item.address;
				bindArgs[index++] = item.postalCode;
				bindArgs[index++] = item.phone;
				bindArgs[index++] = item.whatsapp;
				bindArgs[index++] = item.email;
				bindArgs[index++] = item.web;
				bindArgs[index++] = item.facebook;
				bindArgs[index++] = item.gmaps;
				bindArgs[index++] = item.tripadvisor;
				bindArgs[index++] = item.municipalityId;
				bindArgs[index++] = item.provinceId;
				bindArgs[index++] = item.latitude;
				bindArgs[index++] = item.longitude;
				bindArgs[index++] = item.discount;
				// Stores the 1-based position in the incoming list as orden, which
				// getArticlesByCategory later sorts on. The article's own order field is not used.
				bindArgs[index++] = i + 1;
				bindArgs[index++] = item.gpx;
				bindArgs[index++] = item.directReservation;
				bindArgs[index++] = item.appCode;
				bindArgs[index++] = item.visible;
				bindArgs[index++] = item.appParentCode;
				bindArgs[index++] = item.sector;
				bindArgs[index++] = item.mapTitle;
				bindArgs[index++] = item.instagram;
				bindArgs[index++] = item.originalId;
				bindArgs[index++] = item.mapId;
				bindArgs[index++] = item.active;
				// Runs the statement once 25 rows are queued or the last article is reached;
				// otherwise a comma is added before the next row's value group. An empty list runs
				// nothing, and the transaction still commits the delete.
				if (count >= maxArticlesPerStatement || i >= size - 1) {
					db.execSQL(sql, bindArgs);
					count = 0;
				} else {
					sql += ",";
				}
			}
			// Reached only if every batch ran. After an exception the transaction is ended without
			// this call, so SQLite rolls it back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.endTransaction(db);
		}
	}

	/**
	 * Deletes every article that is not a favorite. With no favorites the where clause is empty,
	 * and Android's delete then removes all rows of the table.
	 */
	public static void deleteRemovedArticles(SQLiteDatabase db) {
		try {
			if (db == null) {
				db = DatabaseHelper.getDatabase(true);
			}
			String favorites = getFavoriteIdsCsv();
			String where = favorites.isEmpty() ? "" : "articulo NOT IN (" + favorites + ")";
			db.delete("articulo", where, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the articles of a category and its Path subcategories, ordered by orden. extraWhere is
	 * appended raw after AND, and null skips it.
	 */
	public static ArrayList<Article> getArticlesByCategory(long categoryId, String extraWhere) {
		long currentId = Prefs.getLong("lugar.id", -1);
		// When the place id is not the default code, this text joins the ON clause of the favorito
		// LEFT JOIN, not the WHERE. A favorite saved under another app code then fails to join,
		// and the article comes back with favorite false rather than being dropped.
		String filter = AppConstants.DEFAULT_CODE.intValue() != currentId ? " AND (f.codigo_app IS NULL OR f.codigo_app = " + currentId + ") " : "";
		ArrayList<Article> articles = new ArrayList<Article>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseHelper.getDatabase(false);
			// Fills the temp table Path with the category and all of its descendants
			db.execSQL("DROP TABLE IF EXISTS Path;");
			db.execSQL("CREATE TEMP TABLE Path (categoria INTEGER, PRIMARY KEY (categoria));");
			db.execSQL(
					"CREATE TRIGGER find_path AFTER INSERT ON Path " +
							"BEGIN " +
							"    INSERT INTO Path SELECT categoria FROM categoria WHERE padre = new.categoria; END;"
			);
			db.execSQL("INSERT INTO Path SELECT categoria FROM categoria WHERE categoria = " + categoryId);
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT a.articulo,a.directorio,a.nombre,a.descripcion,a.descripcion2,a.categoria,a.direccion,a.cp,a.telefono,a.whatsapp,a.email,a.web,a.facebook,a.gmaps,a.tripadvisor,a.municipio,a.provincia,a.latitud,a.longitud,a.descuento,f.articulo,a.gpx,a.reservadirecta,a.orden,a.codigo_app,a.visible,a.codigo_app_padre,a.sector,a.titulo_mapa,instagram,originalid,mapid,activo FROM categoria c INNER JOIN articulo a ON a.categoria=c.categoria LEFT JOIN favorito f ON f.articulo=a.articulo ");
			sql.append(filter);
			sql.append("WHERE c.categoria IN (SELECT categoria FROM Path)  ");
			sql.append(extraWhere != null ? " AND " + extraWhere : "");
			sql.append(" ORDER BY a.orden ASC");

			cursor = db.rawQuery(sql.toString(), null);
			if (cursor.moveToFirst()) {
				do {
					long itemId = cursor.getLong(0);
					// Tags and accommodation types are fetched by separate queries for each row,
					// so the cost grows with the number of articles.
					List<Tag> tags = Tag.find("id_articulo=" + itemId);
					List<AccommodationType> types = AccommodationType.find("id_articulo=" + itemId);
					// Column 20 is the joined favorito id: it is null when there is no matching
					// favorite, and it sets favorite only when greater than 0.
					Article item = new Article(
							itemId, cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getLong(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10),
							cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getInt(15), cursor.getInt(16), cursor.getFloat(17), cursor.getFloat(18), cursor.getString(19),
							cursor.getLong(20) > 0, cursor.getString(21), cursor.getString(22), cursor.getInt(23), cursor.getString(24), tags, cursor.getInt(25), cursor.getString(26), types, cursor.getString(27),
							cursor.getString(28), cursor.getString(29), cursor.getLong(30), cursor.getInt(31), cursor.getInt(32)
					);
					articles.add(item);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return articles;
	}

	/**
	 * Runs a raw where clause over articles joined to favorites and categories, so the condition
	 * may use the aliases a, f and c. Results are sorted by name. A null where returns every
	 * article.
	 */
	public static ArrayList<Article> getArticles(String where) {
		ArrayList<Article> articles = new ArrayList<Article>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseHelper.getDatabase(false);
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			String[] columns = {"a.articulo,a.directorio,a.nombre,a.descripcion,a.descripcion2,a.categoria,a.direccion,a.cp,a.telefono,a.whatsapp,a.email,a.web,a.facebook,a.gmaps,a.tripadvisor,a.municipio,a.provincia,a.latitud,a.longitud,a.descuento,f.articulo,a.gpx, a.reservadirecta, a.orden, a.codigo_app, a.visible, a.codigo_app_padre, a.sector, a.titulo_mapa, a.instagram, a.originalid, a.mapid, a.activo"};
			builder.setTables("articulo a LEFT JOIN favorito f ON f.articulo=a.articulo LEFT JOIN categoria c ON c.categoria=a.categoria");
			cursor = builder.query(db, columns, where, null, null, null, "a.nombre ASC");
			if (cursor.moveToFirst()) {
				do {
					long itemId = cursor.getLong(0);
					List<Tag> tags = Tag.find("id_articulo=" + itemId);
					List<AccommodationType> types = AccommodationType.find("id_articulo=" + itemId);
					Article item = new Article(
							itemId, cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getLong(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10),
							cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getInt(15), cursor.getInt(16), cursor.getFloat(17), cursor.getFloat(18), cursor.getString(19),
							cursor.getInt(20) > 0, cursor.getString(21), cursor.getString(22), cursor.getInt(23), cursor.getString(24), tags, cursor.getInt(25), cursor.getString(26), types, cursor.getString(27),
							cursor.getString(28), cursor.getString(29), cursor.getLong(30), cursor.getInt(31), cursor.getInt(32)
					);
					articles.add(item);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return articles;
	}

	/**
	 * Runs one category query for each id and joins the results in order. An article reached
	 * through two ids appears twice.
	 */
	public static ArrayList<Article> getArticlesByCategories(List<Integer> ids, String extraWhere) {
		ArrayList<Article> articles = new ArrayList<Article>();
		for (int id : ids) {
			articles.addAll(getArticlesByCategory(id, extraWhere));
		}
		return articles;
	}

	/**
	 * Joins the favorite ids with commas, for example ids 4 and 9 give "4,9". With no favorites
	 * the result is an empty string, which deleteRemovedArticles treats as no filter at all.
	 */
	public static String getFavoriteIdsCsv() {
		List<Long> ids = getFavoriteArticleIds();
		String favorites = "";
		for (long id : ids) {
			favorites += id + ",";
		}
		if (favorites.length() > 0) {
			favorites = favorites.substring(0, favorites.length() - 1);
		}
		return favorites;
	}

	/**
	 * Rewrites the links in description2 and stores the result back in the field, turning a null
	 * into "". Guide links must be handled before the general http and https rewrites; otherwise
	 * they would be caught by those rewrites and turned into external links.
	 */
	public String getFormattedDescription() {
		if (description2 == null) {
			description2 = "";
		}

		String guideDomain = "<a href=\"https://guides.example/articulo/";
		String fullGuideDomain = "<a href=\"https://www.guides.example/articulo/";
		String replacement = "<a href=\"" + AppContext.getArticleLinkScheme() + ":";
		description2 = description2.replace(guideDomain, fullGuideDomain);
		description2 = description2.replace(fullGuideDomain, replacement);
		description2 = description2.replace("<a href=\"http://", "<a href=\"" + AppContext.getExternalLinkScheme() + ":" + name + ":");
		description2 = description2.replace("<a href=\"https://", "<a href=\"" + AppContext.getExternalLinkScheme() + ":" + name + ":");
		return description2;
	}

	/**
	 * Either view may be null. When the category is missing, the views become INVISIBLE, not GONE,
	 * so they still take up their layout space.
	 */
	public void bindCategory(ImageView ivCategoryImage, TextView tvCategoryName) {
		Category category = Category.findFirst("categoria=" + categoryId);
		if (category == null) {
			if (ivCategoryImage != null) {
				ivCategoryImage.setVisibility(View.INVISIBLE);
			}
			if (tvCategoryName != null) {
				tvCategoryName.setVisibility(View.INVISIBLE);
			}
		} else {
			if (ivCategoryImage != null) {
				ivCategoryImage.setVisibility(View.VISIBLE);
				ImageRecord.loadInto(ivCategoryImage, category.image);
			}
			if (tvCategoryName != null) {
				tvCategoryName.setVisibility(View.VISIBLE);
				tvCategoryName.setText(TextUtils.isEmpty(category.name) ? "" : Html.fromHtml(category.name));
			}
		}
	}

	public void bindDescription(TextView tvDescription) {
		tvDescription.setText(!TextUtils.isEmpty(description) ? Html.fromHtml(description) : "");
	}

	public void bindHtmlDescription(final HtmlTextView htvDescription) {
		String description = getFormattedDescription();
		if (!TextUtils.isEmpty(description)) {
			htvDescription.setRemoveFromHtmlSpace(true);
			htvDescription.setLinkTextColor(htvDescription.getContext().getResources().getColor(R.color.accent));
			htvDescription.setHtml(description, new HtmlImageGetter(htvDescription));
		} else {
			htvDescription.setText("");
		}
	}

	/**
	 * The discount is shown only when the current guide has showDiscounts equal to 1 and the text
	 * is not empty. tvDiscountPercent is only ever hidden here, never shown.
	 */
	public void bindDiscount(TextView tvDiscount, TextView tvDiscountLabel, View llDiscount, TextView tvDiscountPercent) {
		tvDiscount.setText(discount);
		tvDiscount.setVisibility(GuideInfo.getCurrent().showDiscounts == 1 && !TextUtils.isEmpty(discount) ? View.VISIBLE : View.GONE);
		if (!TextUtils.isEmpty(discount) && GuideInfo.getCurrent().showDiscounts == 1) {
			tvDiscount.setTextColor(tvDiscount.getContext().getResources().getColor(R.color.code_on));
			tvDiscount.setVisibility(View.VISIBLE);
			if (tvDiscountLabel != null) {
				tvDiscountLabel.setVisibility(View.VISIBLE);
			}
			if (llDiscount != null) {
				llDiscount.setVisibility(View.VISIBLE);
			}
		} else {
			if (tvDiscountLabel != null) {
				tvDiscountLabel.setVisibility(View.GONE);
			}
			if (llDiscount != null) {
				llDiscount.setVisibility(View.GONE);
			}
			if (tvDiscountPercent != null) {
				tvDiscountPercent.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Which location is used depends on the article sort preference: 3 uses the saved location, 4
	 * the live one, and any other value hides the distance. An article with either coordinate
	 * equal to 0 is hidden too.
	 */
	public void bindDistance(TextView tvDistance) {
		LocationTracker tracker = LocationTracker.getInstance();
		Location location = null;
		int locationTrigger = Prefs.getArticlesOrder();
		if (locationTrigger == 3) {
			location = tracker.getSavedLocation();
		} else if (locationTrigger == 4) {
			location = tracker.getCurrentLocation();
		}
		if (location != null && latitude != 0 && longitude != 0) {
			tvDistance.setVisibility(View.VISIBLE);
			Location shop = new Location("article");
			shop.setLatitude(latitude);
			shop.setLongitude(longitude);
			// Kilometres rounded to one decimal
			double distance = Math.round(location.distanceTo(shop) / 1000.0 * 10.0) / 10.0;
			tvDistance.setText(distance + " Km");
			tvDistance.bringToFront();
		} else {
			tvDistance.setVisibility(View.GONE);
		}
	}

	public void bindName(TextView tvName) {
		tvName.setText(!TextUtils.isEmpty(name) ? Html.fromHtml(name) : "");
	}

	/**
	 * Flips the favorite state in the database and on any given icons. A null db means the
	 * writable database. If the database call throws, the exception is caught before the flag
	 * changes, so the object keeps matching the table.
	 */
	public void toggleFavorite(SQLiteDatabase db, ImageView iv_Favorito, ImageButton b_Favorito) {
		try {
			if (db == null) {
				db = DatabaseHelper.getDatabase(true);
			}
			boolean wasFavorite = this.favorite;
			if (this.favorite) {
				db.delete("favorito", "articulo=" + id, null);
			} else {
				ContentValues values = new ContentValues();
				values.put("articulo", id);
				// Saves the favorite under the current place id, stored as text. The codigo_app
				// filters in getArticlesByCategory and getSubcategories later compare against this
				// value.
				values.put("codigo_app", "" + Prefs.getLong("lugar.id", 0));
				db.insertWithOnConflict("favorito", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			this.favorite = !wasFavorite;
			if (iv_Favorito != null) {
				iv_Favorito.setImageResource(this.favorite ? R.drawable.b_favorito : R.drawable.b_favorito_no);
			}
			if (b_Favorito != null) {
				b_Favorito.setImageResource(this.favorite ? R.drawable.im_verde_favorito_si : R.drawable.im_verde_favorito_no);
			}
			FavoritesNotifier.notifyChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	/**
	 * Expects marker to have been set by addMarker before the image loader calls back here.
	 */
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		marker.setIcon(BitmapDescriptorFactory.fromBitmap(loadedImage));
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

	/**
	 * Builds a fresh map marker on each call, removing any earlier one. With both coordinates 0 it
	 * removes an existing marker and returns null. The default-icon case uses 0.9 as its z-index;
	 * otherwise active markers get 0.5 and inactive ones 0.75. If no bitmap loads, the map's
	 * standard marker icon is used.
	 */
	public Marker addMarker(Context context, GoogleMap map, boolean defaultIcon, boolean active, boolean preview) {
		if (latitude == 0 && longitude == 0) {
			if (marker != null) {
				marker.remove();
				return null;
			}
		}
		if (latitude == 0 && longitude == 0) {
			return null;
		}
		if (marker != null) {
			marker.remove();
			marker = null;
		}
		if (marker == null) {
			Category category = Category.findFirst("categoria=" + categoryId);
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.anchor(0.5f, 1);
			markerOptions.draggable(false);
			markerOptions.flat(false);
			markerOptions.position(new LatLng(latitude, longitude));
			// The snippet is the category name (or an empty string), a newline, and the raw
			// description.
			markerOptions.snippet(((category != null ? category.name : "") + "\n" + description));
			markerOptions.title(name);
			markerOptions.visible(true);
			markerOptions.zIndex(active ? 0.5f : 0.75f);
			// Preview markers use 60x60 icons; all others use 50x50.
			int defaultIconWidth = preview ? 60 : 50;
			int defaultIconHeight = preview ? 60 : 50;
			BitmapDescriptor image = null;
			if (defaultIcon) {
				image = ImageRecord.loadResourceBitmap(context, R.drawable.logo_exploravia_nuevo, defaultIconWidth, defaultIconHeight, false);
				if (image != null) {
					markerOptions.icon(image);
				}
				markerOptions.zIndex(0.9f);
			} else if (category != null) {
				image = ImageRecord.loadBitmap(context, ImageRecord.categoryImageUrl(category.image3), defaultIconWidth, defaultIconHeight, active);
				if (image != null) {
					markerOptions.icon(image);
				}
			}
			marker = map.addMarker(markerOptions);
		}
		if (marker != null) {
			marker.setPosition(new LatLng(latitude, longitude));
		}
		return marker;
	}

	/**
	 * Fills a map tooltip layout that must contain the tvTitle, tvCategoria, tvDescripcion,
	 * llMapTooltip and llTags views. The category image is not shown here.
	 */
	public void bindTooltip(View rootView) {
		TextView tvTitle = rootView.findViewById(R.id.tvTitle);
		tvTitle.setText(TextUtils.isEmpty(name) ? "" : Html.fromHtml(name));
		TextView tvCategoria = rootView.findViewById(R.id.tvCategoria);
		bindCategory(null, tvCategoria);
		TextView tvDescripcion = rootView.findViewById(R.id.tvDescripcion);
		bindDescription(tvDescripcion);
		LinearLayout llMapTooltip = rootView.findViewById(R.id.llMapTooltip);
		LinearLayout llTags = rootView.findViewById(R.id.llTags);
		llTags.removeAllViews();
		// Tags are laid out in rows of five
		int tagIndex = 0;
		for (final Tag tag : tags) {
			// A new row starts for the first tag and after every five. For example, seven tags
			// give a row of five and then a row of two.
			if (llTags.getChildCount() == 0 || tagIndex >= 5) {
				LinearLayout llTagRow = new LinearLayout(rootView.getContext());
				llTagRow.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 5, 0, 0);
				llTagRow.setLayoutParams(lp);
				llTags.addView(llTagRow);
				tagIndex = 0;
			}
			// Tags always go into the newest row, at position tagIndex, which counts up from 0
			// within that row.
			View llLastRow = llTags.getChildAt(llTags.getChildCount() - 1);
			if (llLastRow != null && (llLastRow instanceof LinearLayout)) {
				ImageView iTag = new ImageView(rootView.getContext());
				iTag.setLayoutParams(new ViewGroup.LayoutParams(130, 110));
				ImageRecord.showClient(iTag, tag);
				((LinearLayout) llLastRow).addView(iTag, tagIndex);
				llLastRow.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				llLastRow.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				tagIndex++;
			}
		}
		if (tags.size() > 0) {
			llTags.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			llTags.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			llTags.setVisibility(View.VISIBLE);
		} else {
			llTags.setVisibility(View.GONE);
		}
		llMapTooltip.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Binds an article list row: first image, title, category, discount (without its label views),
	 * distance and favorite icon.
	 */
	public void bindListItem(ArticleAdapter.ArticleHolder holder) {
		String where = "i.articulo=" + id;
		ImageRecord.showFirst(holder.image, where);
		holder.title.setText(TextUtils.isEmpty(name) ? "" : Html.fromHtml(name));
		bindCategory(holder.categoryImage, holder.categoryText);
		bindDiscount(holder.discount, null, null, null);
		bindDistance(holder.distance);
		holder.favoriteButton.setImageResource(favorite ? R.drawable.b_favorito : R.drawable.b_favorito_no);
	}

	public void bindCategoryItem(MarkerAdapter.MarkerHolder holder) {
		Category category = Category.findFirst("categoria=" + categoryId);
		holder.title.setText(TextUtils.isEmpty(name) ? "" : Html.fromHtml(name));
		if (category != null) {
			ImageRecord.loadInto(holder.image, category.image);
		}
	}

	/**
	 * Shown only when an app code is set and active equals 1.
	 */
	public View bindAppVisibility(View view) {
		int visibility = (!TextUtils.isEmpty(appCode) && active == 1) ? View.VISIBLE : View.GONE;
		view.setVisibility(visibility);
		return view;
	}

	/**
	 * Shown only when an audio guide is stored for this article id.
	 */
	public View bindSavedVisibility(View view) {
		AudioGuide audioGuide = AudioGuide.findByArticle(id);
		int visibility = audioGuide != null ? View.VISIBLE : View.GONE;
		view.setVisibility(visibility);
		return view;
	}

	public View bindReservationVisibility(View view) {
		int visibility = TextUtils.isEmpty(directReservation) ? View.GONE : View.VISIBLE;
		view.setVisibility(visibility);
		return view;
	}

	public View bindEmailVisibility(View view) {
		int visibility = TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE;
		view.setVisibility(visibility);
		return view;
	}

	public View bindFacebookVisibility(View view) {
		int visibility = TextUtils.isEmpty(facebook) ? View.GONE : View.VISIBLE;
		view.setVisibility(visibility);
		return view;
	}

	public View bindGmapsVisibility(View view) {
		int visibility = TextUtils.isEmpty(gmaps) ? View.GONE : View.VISIBLE;
		view.setVisibility(visibility);
		return view;
	}

	public View bindInstagramVisibility(View view) {
		int visibility = TextUtils.isEmpty(instagram) ? View.GONE : View.VISIBLE;
		view.setVisibility(visibility);
		return view;
	}

	/**
	 * Hidden only when WhatsApp, email, Facebook, web, Google Maps and TripAdvisor are all empty.
	 * The phone field is not checked here.
	 */
	public View bindContactVisibility(View view) {
		int visibility = TextUtils.isEmpty(whatsapp) && TextUtils.isEmpty(email) && TextUtils.isEmpty(facebook) && TextUtils.isEmpty(web) && TextUtils.isEmpty(gmaps) && TextUtils.isEmpty(tripadvisor) ? View.GONE : View.VISIBLE;
		view.setVisibility(visibility);
		return view;
	}

	/**
	 * The map button needs only one non-zero coordinate, while bindDistance needs both. Only the
	 * gpx view is returned.
	 */
	public View bindGpxVisibility(View gpx, View gmaps) {
		gpx.setVisibility(TextUtils.isEmpty(this.gpx) ? View.GONE : View.VISIBLE);
		gmaps.setVisibility(latitude != 0 || longitude != 0 ? View.VISIBLE : View.GONE);
		return gpx;
	}

	public boolean hasPhone() {
		return !TextUtils.isEmpty(phone);
	}

	public View bindTripadvisorVisibility(View view) {
		int visibility = TextUtils.isEmpty(tripadvisor) ? View.GONE : View.VISIBLE;
		view.setVisibility(visibility);
		return view;
	}

	public View bindWebVisibility(View view) {
		int visibility = TextUtils.isEmpty(web) ? View.GONE : View.VISIBLE;
		view.setVisibility(visibility);
		return view;
	}

	/**
	 * Needs a WhatsApp number and at least one of the two WhatsApp package names installed on the
	 * device, as checked through DeviceInfo.getPackageInfo.
	 */
	public View bindWhatsappVisibility(View view) {
		boolean hasWhatsapp = !TextUtils.isEmpty(whatsapp) && (DeviceInfo.getPackageInfo(view.getContext(), "com.whatsapp") != null || DeviceInfo.getPackageInfo(view.getContext(), "com.whatsapp.w4b") != null);
		view.setVisibility(hasWhatsapp ? View.VISIBLE : View.GONE);
		return view;
	}
}
