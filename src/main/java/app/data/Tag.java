/*
 * Maps rows of the tag table to Tag objects and back, names each field's JSON key for Gson, and
 * fills a list row view for one tag. find and findAll read rows through the read-only handle.
 * insertAll replaces the table in one transaction, using clearAll and batched INSERT statements,
 * and distinctById reduces a list to one tag per id. equals and hashCode both use only id, so a
 * tag can serve as a map key, as it does in bindView.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.Html;

import com.dravedex.guias.descubremurcia.R;

import app.list.TagAdapter;
import app.util.AppContext;
import com.dravedex.guias.alpelupe.model.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class Tag
{
	// Maximum number of rows inserted by a single INSERT statement
	private static final int INSERT_BATCH_SIZE = 25;

	public Tag(long id, String name, String description, String icon, long articleId, int checked)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.icon = icon;
		this.articleId = articleId;
		this.checked = checked;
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
			db.delete("tag", null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * whereClause goes to SQL unchanged, and null selects all rows. On an error the rows read so
	 * far are returned, so the list may be empty but is never null.
	 */
	public static ArrayList<Tag> find(String whereClause)
	{
		ArrayList<Tag> result = new ArrayList<>();

		Cursor oCursor = null;

		try
		{
			SQLiteDatabase db = DatabaseHelper.getDatabase(false);

			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

			String[] columns = new String[]{"tag_id,name,description,icon,id_articulo,checked"};
			queryBuilder.setTables("tag");

			oCursor = queryBuilder.query(db, columns, whereClause, null, null, null, null);

			if (oCursor.moveToFirst())
			{
				do
				{
					// Reads by position in the order of the column list above: id, name,
					// description, icon, article id, checked.
					Tag item = new Tag(
						oCursor.getLong(0),
						oCursor.getString(1),
						oCursor.getString(2),
						oCursor.getString(3),
						oCursor.getLong(4),
						oCursor.getInt(5));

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
	 * Selects * sorted by name, so reading positions 0 to 5 depends on the tag table's column
	 * order matching the constructor's parameter order.
	 */
	public static ArrayList<Tag> findAll()
	{
		ArrayList<Tag> result = new ArrayList<>();

		Cursor oCursor = null;

		try
		{
			SQLiteDatabase db = DatabaseHelper.getDatabase(false);

			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

			String[] columns = new String[]{"*"};
			queryBuilder.setTables("tag");

			oCursor = queryBuilder.query(db, columns, null, null, null, null, "name ASC");

			if (oCursor.moveToFirst())
			{
				do
				{
					Tag item = new Tag(
						oCursor.getLong(0),
						oCursor.getString(1),
						oCursor.getString(2),
						oCursor.getString(3),
						oCursor.getLong(4),
						oCursor.getInt(5));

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
	 * Builds a drawable name from the lowercased tag name, so a tag named Playa looks up tag_playa
	 * in the app package. Resources.getIdentifier returns 0 when no such drawable exists, and a
	 * null name throws.
	 */
	public static int getIconResId(Tag tag)
	{
		String name = "tag_" + tag.name.toLowerCase();
		Context context = AppContext.getContext();
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public void bindView(TagAdapter.CheckedTagHolder holder, HashMap<Tag, Boolean> tagsChecked, Context context)
	{
		// The tag must be a key in tagsChecked; a missing key unboxes null and throws. Lookup
		// relies on equals and hashCode, both by id.
		holder.check.setImageResource((tagsChecked.get(this)) ? R.drawable.cb_categoria_sel_si : R.drawable.cb_categoria_sel_no);
		ImageRecord.showClient(holder.image, this);
		// The description is rendered as HTML, not shown as plain text.
		holder.subtitle.setText(Html.fromHtml(description));
	}

	/**
	 * Keeps the first tag seen for each id. The result follows HashMap iteration order, not input
	 * order.
	 */
	public static ArrayList<Tag> distinctById(List<Tag> items)
	{
		Map<Long, Tag> map = new HashMap<>();

		for (Tag item : items)
		{
			if (!map.containsKey(item.id))
			{
				map.put(item.id, item);
			}
		}

		return new ArrayList<>(map.values());
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Tag))
		{
			return false;
		}
		Tag other = (Tag) o;
		// Equality uses only id, as does hashCode.
		return other.id == id;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(id);
	}

	@SerializedName(value = "id")
	public long id;

	@SerializedName(value = "name")
	public String name;

	@SerializedName(value = "id_articulo")
	public long articleId;

	@SerializedName(value = "description")
	public String description;

	@SerializedName(value = "icon")
	public String icon;

	@SerializedName(value = "checked")
	public int checked;

	public static void insertAll(SQLiteDatabase db, List<Tag> items)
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

				for (Tag item : items)
				{
					j++;

					if (i == 0)
					{
						sql = "INSERT INTO tag (tag_id,name,description,icon,id_articulo, checked) VALUES ";
						// The batch is sized at its first row as min(25, rows left). For 40 tags,
						// the first statement binds 25 rows and 150 values, and the second binds
						// 15 rows and 90 values.
						tot = (INSERT_BATCH_SIZE > (count - j)) ? (count - j) : INSERT_BATCH_SIZE;
						elements = new Object[tot * 6];
						k = 0;
					}

					i += 1;

					sql += "(?, ?, ?, ?, ?, ?)";

					elements[k++] = item.id;
					elements[k++] = item.name;
					elements[k++] = item.description;
					elements[k++] = item.icon;
					elements[k++] = item.articleId;
					elements[k++] = item.checked;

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
