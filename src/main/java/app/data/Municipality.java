/*
 * Loads the municipality list into the local municipio table. importFromZip unpacks a bundled
 * archive, parses its JSON with Gson and passes the list to insertAll. insertAll clears the table,
 * then inserts the rows in batched parameterized statements inside a transaction.
 */
package app.data;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.dravedex.guias.alpelupe.model.MyApplication;

import java.util.ArrayList;
import java.util.List;

import app.util.AssetUnzipper;
import com.dravedex.guias.alpelupe.model.DatabaseHelper;
import app.util.InternalFileReader;

public class Municipality {

	@SerializedName("id")
	public int code;
	@SerializedName("nombre")
	public String name;
	@SerializedName("id_provincia")
	public int provinceId;

	public static void clearTable(SQLiteDatabase db) {
		try {
			if (db == null) {
				db = DatabaseHelper.getDatabase(true);
			}
			db.delete("municipio", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Inserts rows in multi-value statements of up to 25 rows each
	public static void insertAll(SQLiteDatabase db, List<Municipality> data) {
		try {
			if (db == null) {
				db = DatabaseHelper.getDatabase(true);
			}
			// The delete runs before beginTransaction, so it is outside the transaction that wraps
			// the inserts.
			clearTable(db);
			db.beginTransaction();
			String sql = "";
			Municipality c;
			int count = 0;
			int j = 0;
			int inc = 25;
			Object[] params = null;
			final int paramCount = 3;
			int size = data.size();
			for (int i = 0; i < size; i++) {
				c = data.get(i);
				if (count == 0) {
					sql = "INSERT INTO municipio (municipio,nombre,provincia) VALUES ";
					// The array is sized to the rows left for this batch. With 60 rows the batches
					// hold 25, 25 and 10, and the last needs 30 parameters.
					int noValues = Math.min(inc, (size - i));
					params = new Object[noValues * paramCount];
					j = 0;
				}
				count++;
				sql += "(?, ?, ?)";
				params[j++] = c.code;
				params[j++] = c.name;
				params[j++] = c.provinceId;
				// The statement runs when 25 rows are collected or the last row is added;
				// otherwise a comma is added before the next tuple.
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
			// The database is closed here even when the caller passed it in.
			DatabaseHelper.closeDatabase(db);
		}
	}

	public static class MunicipalityResponse extends Response {
		@SerializedName("municipios")
		public List<Municipality> municipalities = new ArrayList<Municipality>();
	}

	/**
	 * The extracted JSON file is deleted afterwards whether or not it had content. Empty content
	 * skips the insert, so the table is left as it was.
	 */
	public static void importFromZip() {
		AssetUnzipper.extractZip("zip/municipios.zip");
		String content = InternalFileReader.readInternalFile("municipios.json");
		if (!TextUtils.isEmpty(content)) {
			Gson converter = new Gson();
			MunicipalityResponse response = converter.fromJson(content, MunicipalityResponse.class);
			insertAll(null, response.municipalities);
		}
		MyApplication.appContext.deleteFile("municipios.json");
	}

}
