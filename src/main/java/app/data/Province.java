/*
 * Keeps the province list in the local provincia table. Writing follows the municipality pipeline:
 * importFromZip unpacks the bundled JSON, Gson parses it, and insertAll replaces the table in
 * batches of up to 25 rows. Reading goes through findAll, which checks hasData first and imports
 * the bundled list the first time the table is empty. Results are returned sorted by name.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.dravedex.guias.alpelupe.model.MyApplication;

import java.util.ArrayList;
import java.util.List;

import app.util.AssetUnzipper;
import com.dravedex.guias.alpelupe.model.DatabaseHelper;
import app.util.InternalFileReader;

public class Province {
	@SerializedName("id")
	public int code;
	@SerializedName("nombre")
	public String name;
	@SerializedName("id_comunidad_autonoma")
	public int autonomousCommunityId;

	/**
	 * A no-argument constructor that Gson can use before filling fields from the JSON keys.
	 */
	public Province() {
	}

	public Province(int code, String name, int autonomousCommunityId) {
		this.code = code;
		this.name = name;
		this.autonomousCommunityId = autonomousCommunityId;
	}

	public static void clearTable(SQLiteDatabase db) {
		try {
			if (db == null) {
				db = DatabaseHelper.getDatabase(true);
			}
			db.delete("provincia", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Inserts rows in multi-value statements of up to 25 rows each
	public static void insertAll(SQLiteDatabase db, List<Province> provinces) {
		try {
			if (db == null) {
				db = DatabaseHelper.getDatabase(true);
			}
			// The table is cleared before the transaction begins, so the delete is not part of it.
			clearTable(db);
			db.beginTransaction();
			String sql = "";
			Province c;
			int count = 0;
			int j = 0;
			final int inc = 25;
			int size = provinces.size();
			Object[] params = null;
			final int paramCount = 3;
			for (int i = 0; i < size; i++) {
				c = provinces.get(i);
				if (count == 0) {
					sql = "INSERT INTO provincia (provincia,nombre,id_comunidad_autonoma) VALUES ";
					// Sizes the parameter array to the rows left in this batch. With 30 provinces
					// the first batch binds 75 values and the second, holding 5 rows, binds 15.
					int noValues = Math.min(inc, (size - i));
					params = new Object[noValues * paramCount];
					j = 0;
				}
				count++;
				sql += "(?, ?, ?)";
				params[j++] = c.code;
				params[j++] = c.name;
				params[j++] = c.autonomousCommunityId;
				// Flushes a full batch of 25 or the final partial one; otherwise a comma joins the
				// next tuple.
				if (count >= inc || i >= size - 1) {
					count = 0;
					db.execSQL(sql, params);
				} else {
					sql += ",";
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the database even when the caller supplied it.
			DatabaseHelper.closeDatabase(db);
		}
	}

	public static class ProvinceResponse extends Response {
		@SerializedName("provincias")
		public List<Province> provinces = new ArrayList<Province>();
	}

	/**
	 * The temporary JSON file is deleted whether or not parsing and inserting took place.
	 */
	public static void importFromZip() {
		AssetUnzipper.extractZip("zip/provincias.zip");
		String content = InternalFileReader.readInternalFile("provincias.json");
		if (!TextUtils.isEmpty(content)) {
			Gson converter = new Gson();
			ProvinceResponse response = converter.fromJson(content, ProvinceResponse.class);
			insertAll(null, response.provinces);
		}
		MyApplication.appContext.deleteFile("provincias.json");
	}

	/**
	 * where is raw SQL selection text. On failure the error is logged and a possibly partial list
	 * is returned.
	 */
	public static List<Province> findAll(String where) {
		if (!hasData()) {
			importFromZip();
		}
		Cursor c = null;
		ArrayList<Province> data = new ArrayList<>();
		try {
			SQLiteDatabase db = DatabaseHelper.getDatabase(false);
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			String[] sqlSelect = { "*" };
			qb.setTables("provincia");
			c = qb.query(db, sqlSelect, where, null, null, null, "nombre ASC");
			if (c.moveToFirst()) {
				do {
					// Columns are read by position from select *, so the table must list code,
					// name and community id first, in that order.
					Province item = new Province(c.getInt(0), c.getString(1), c.getInt(2));
					data.add(item);
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		return data;
	}

	/**
	 * Queries all rows only to count them. Any error yields false, which makes findAll attempt an
	 * import.
	 */
	private static boolean hasData() {
		Cursor c = null;
		boolean r = false;
		try {
			SQLiteDatabase db = DatabaseHelper.getDatabase(false);
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			String[] sqlSelect = { "*" };
			qb.setTables("provincia");
			c = qb.query(db, sqlSelect, null, null, null, null, "nombre ASC");
			if (c.getCount() > 0) {
				r = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		return r;
	}
}
