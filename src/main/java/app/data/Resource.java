/*
 * Maps rows of the recurso table to Resource objects and back, and names each field's JSON key for
 * Gson. find and findFiltered read rows through the read-only handle; findFiltered can sort them
 * and reduce them to one item per resourceId. insertAll empties the table through clearAll, then
 * writes the list in batched multi-row INSERT statements inside one transaction. Two Resource
 * objects are equal when their resourceId values match.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.dravedex.guias.alpelupe.model.DatabaseHelper;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Resource
{
	// Maximum number of rows inserted by a single INSERT statement
	private static final int INSERT_BATCH_SIZE = 25;

	public Resource(long resourceId, String name, float latitude, float longitude, String appName, String appCode, String categoryName, long categoryId, String icon, String slug, long originalId)
	{
		this.resourceId = resourceId;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.appName = appName;
		this.appCode = appCode;
		this.categoryName = categoryName;
		this.categoryId = categoryId;
		this.icon = icon;
		this.slug = slug;
		this.originalId = originalId;
	}

	/**
	 * Deletes every row, and a null db falls back to the writable handle. Errors are printed and
	 * swallowed.
	 */
	public static void clearAll(SQLiteDatabase db)
	{
		try
		{
			if (db == null)
			{
				db = DatabaseHelper.getDatabase(true);
			}
			db.delete("recurso", null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Unsorted, and repeated resourceId values are kept.
	 */
	public static LinkedList<Resource> find(String whereClause)
	{
		return findFiltered(whereClause, false, null);
	}

	/**
	 * whereClause and sortOrder go to SQL unchanged; null means all rows and the default order.
	 * Each row is added both to the list and to the map keyed by resourceId, and distinct chooses
	 * which of the two is returned. On an error the rows read so far are still returned.
	 */
	public static LinkedList<Resource> findFiltered(String whereClause, boolean distinct, String sortOrder)
	{
		LinkedHashMap<Long, Resource> map = new LinkedHashMap<>();
		LinkedList<Resource> result = new LinkedList<>();

		Cursor oCursor = null;

		try
		{
			SQLiteDatabase db = DatabaseHelper.getDatabase(false);

			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			String[] columns = new String[]{"*"};
			queryBuilder.setTables("recurso");
			oCursor = queryBuilder.query(db, columns, whereClause, null, null, null, sortOrder);

			if (oCursor.moveToFirst())
			{
				do
				{
					Resource item = fromCursor(oCursor);
					map.put(item.resourceId, item);
					result.add(item);
				}
				while (oCursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DatabaseHelper.closeCursor(oCursor);
		}

		if (distinct)
		{
			// Keeps the last row seen per resourceId, in the place of its first row, so the sort
			// order holds.
			return new LinkedList<>(map.values());
		}
		return result;
	}

	/**
	 * Reads all eleven values by position. Because findFiltered selects *, the result depends on
	 * the recurso table's columns being in this order.
	 */
	private static Resource fromCursor(Cursor cursor)
	{
		return new Resource(
			cursor.getLong(0),      // recurso
			cursor.getString(1),    // nombre
			cursor.getFloat(2),     // latitud
			cursor.getFloat(3),     // longitud
			cursor.getString(4),    // app_nombre
			cursor.getString(5),    // app_codigo
			cursor.getString(6),    // categoria_nombre
			cursor.getLong(7),      // categoria
			cursor.getString(8),    // icono
			cursor.getString(9),    // slug
			cursor.getLong(10));    // originalid
	}

	@Override
	public boolean equals(Object o)
	{
		// instanceof also rejects null.
		if (!(o instanceof Resource))
		{
			return false;
		}
		Resource other = (Resource) o;
		return other.resourceId == resourceId;
	}

	@SerializedName("recurso")
	public long resourceId;

	@SerializedName("nombre")
	public String name;

	@SerializedName("latitud")
	public float latitude = 0f;

	@SerializedName("longitud")
	public float longitude = 0f;

	@SerializedName("app_nombre")
	public String appName;

	@SerializedName("app_codigo")
	public String appCode;

	@SerializedName("categoria_nombre")
	public String categoryName;

	@SerializedName("categoria")
	public long categoryId;

	@SerializedName("icono")
	public String icon;

	@SerializedName("slug")
	public String slug;

	@SerializedName("originalid")
	public long originalId;

	public static void insertAll(SQLiteDatabase db, List<Resource> items)
	{
		try
		{
			if (db == null)
				db = DatabaseHelper.getDatabase(true);

			// The old rows are deleted inside the transaction, so a failed insert keeps them.
			db.beginTransaction();
			clearAll(db);

			int count = items.size();

			int i = 0;
			int j = -1;

			// The break below makes the body run at most once, so an empty list skips the batching
			// entirely.
			while (count >= 1)
			{
				String sql = null;
				Object[] elements = null;
				int tot = 0;
				int k = 0;

				for (Resource item : items)
				{
					j++;

					if (i == 0)
					{
						sql = "INSERT INTO recurso (recurso,nombre,latitud,longitud,app_nombre,app_codigo,categoria_nombre,categoria,icono,slug,originalid) VALUES ";
						// The batch is sized at its first row as min(25, rows left). With 30
						// resources, the first statement carries 25 rows and 275 bound values, and
						// the second carries 5 rows and 55 values.
						tot = (INSERT_BATCH_SIZE > (count - j)) ? (count - j) : INSERT_BATCH_SIZE;
						elements = new Object[tot * 11];
						k = 0;
					}

					i += 1;

					sql += "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

					elements[k++] = item.resourceId;
					elements[k++] = item.name;
					elements[k++] = item.latitude;
					elements[k++] = item.longitude;
					elements[k++] = item.appName;
					elements[k++] = item.appCode;
					elements[k++] = item.categoryName;
					elements[k++] = item.categoryId;
					elements[k++] = item.icon;
					elements[k++] = item.slug;
					elements[k++] = item.originalId;

					// A statement runs once it holds 25 rows or the last item has been added;
					// until then a comma separates the value groups.
					if (i < INSERT_BATCH_SIZE && j < count - 1)
						sql += ",";
					else
					{
						db.execSQL(sql, elements);
						i = 0;
					}
				}

				break;
			}

			// Reached only when every batch ran, or at once for an empty list, which only clears the
			// table; an exception makes the finally block end the transaction without commit.
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DatabaseHelper.endTransaction(db);
		}
	}
}
