/*
 * Maps rows of the tipo_alojamiento table to AccommodationType objects and back, and names each
 * field's JSON key for Gson. find reads the rows that match a raw SQL where clause through the
 * read-only handle. insertAll replaces the whole table in one transaction: it first empties the
 * table through clearAll, then writes the list in multi-row INSERT statements. distinctById
 * reduces a list to one item per id.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.dravedex.guias.alpelupe.model.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class AccommodationType
{
	// Maximum number of rows inserted by a single INSERT statement
	private static final int INSERT_BATCH_SIZE = 25;

	public AccommodationType(long id, String name, long articleId)
	{
		this.id = id;
		this.name = name;
		this.articleId = articleId;
	}

	/**
	 * Deletes every row, and a null db falls back to the writable handle. Errors are printed and
	 * swallowed, so a caller cannot tell a failed delete from a successful one.
	 */
	public static void clearAll(SQLiteDatabase db)
	{
		try
		{
			if (db == null)
			{
				db = DatabaseHelper.getDatabase(true);
			}
			db.delete("tipo_alojamiento", null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * whereClause goes to SQL unchanged, with no bound arguments, and null selects all rows. On an
	 * error the rows read so far are still returned, so the result is never null but may be empty.
	 */
	public static ArrayList<AccommodationType> find(String whereClause)
	{
		ArrayList<AccommodationType> result = new ArrayList<>();

		Cursor oCursor = null;

		try
		{
			SQLiteDatabase db = DatabaseHelper.getDatabase(false);

			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			String[] columns = new String[]{"tipo_alojamiento_id,nombre,id_articulo"};
			queryBuilder.setTables("tipo_alojamiento");
			oCursor = queryBuilder.query(db, columns, whereClause, null, null, null, null);

			if (oCursor.moveToFirst())
			{
				do
				{
					// Columns are read by position in the order of the column list above: id, then
					// name, then article id.
					AccommodationType item = new AccommodationType(oCursor.getLong(0), oCursor.getString(1), oCursor.getLong(2));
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

		return result;
	}

	/**
	 * Keeps the first item seen for each id. The result follows HashMap iteration order, not input
	 * order.
	 */
	public static ArrayList<AccommodationType> distinctById(List<AccommodationType> items)
	{
		Map<Long, AccommodationType> map = new HashMap<Long, AccommodationType>();

		for (AccommodationType item : items)
		{
			if (!map.containsKey(item.id))
			{
				map.put(item.id, item);
			}
		}

		return new ArrayList<>(map.values());
	}

	@SerializedName(value = "id")
	public long id;

	@SerializedName(value = "nombre")
	public String name;

	@SerializedName(value = "id_articulo")
	public long articleId;

	public static void insertAll(SQLiteDatabase db, List<AccommodationType> items)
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

			// The break below makes the body run at most once, so this test only skips the
			// batching for an empty list.
			while (count >= 1)
			{
				String sql = null;
				Object[] elements = null;
				int tot = 0;
				int k = 0;

				for (AccommodationType item : items)
				{
					j++;

					if (i == 0)
					{
						sql = "INSERT INTO tipo_alojamiento (tipo_alojamiento_id,nombre,id_articulo) VALUES ";
						// The batch is sized at its first row as min(25, rows left). For 60 items,
						// batches start at j = 0, 25 and 50, with tot = 25, 25 and 10, so elements
						// holds 75, 75 and 30 values.
						tot = (INSERT_BATCH_SIZE > (count - j)) ? (count - j) : INSERT_BATCH_SIZE;
						elements = new Object[tot * 3];
						k = 0;
					}

					i += 1;

					sql += "(?, ?, ?)";

					elements[k++] = item.id;
					elements[k++] = item.name;
					elements[k++] = item.articleId;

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
