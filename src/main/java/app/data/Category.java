/*
 * Category records with parent links, images, counts and ordering, stored in the categoria table
 * and bound to list rows. query and findFirst return categories sorted by orden and then nombre.
 * getVisibleIds finds the categories that hold matching articles and adds their direct parents.
 * saveAll replaces the table but keeps the categories on the favorite path from Article. bindView
 * and bindCheckbox fill the two adapters' holders, and bindView also refreshes total from the
 * current article count.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.Html;
import android.util.Log;

import com.dravedex.guias.alpelupe.AppConstants;
import com.dravedex.guias.alpelupe.IconResIds;
import com.dravedex.guias.descubremurcia.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.list.CategoryAdapter;
import app.list.CheckedCategoryAdapter;
import com.dravedex.guias.alpelupe.model.DatabaseHelper;
import app.util.Prefs;
import com.google.gson.annotations.SerializedName;

public class Category {
    @SerializedName("cat_id")
    public long id;
    @SerializedName("cat_name")
    public String name;
    @SerializedName("cat_subtitulo")
    public String subtitle;
    @SerializedName("cat_description")
    public String description;
    @SerializedName("cat_padre")
    public long parentId;
    @SerializedName("cat_image")
    public String image;
    @SerializedName("cat_image2")
    public String image2;
    @SerializedName("cat_image3")
    public String image3;
    @SerializedName("total")
    public int total;
    @SerializedName("orden")
    public int order;
    @SerializedName("orden_articulos")
    public String articleOrder;

    public Category(long id, String name, String subtitle, String description, long parentId, String image, String image2, String image3, int total, int order, String articleOrder) {
        this.id = id;
        this.name = name;
        this.subtitle = subtitle;
        this.description = description;
        this.parentId = parentId;
        this.image = image;
        this.image2 = image2;
        this.image3 = image3;
        this.total = total;
        this.order = order;
        this.articleOrder = articleOrder;
    }

    public static ArrayList<Category> query(String where) {
        ArrayList<Category> categories = new ArrayList<>();
        SQLiteDatabase db;
        Cursor c = null;

        try {
            db = DatabaseHelper.getDatabase(false);
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            // The projection is one comma-separated string, which SQLiteQueryBuilder places in the
            // SELECT as written. The cursor indices below follow this list.
            String request[] = new String[]{"categoria,nombre,subtitulo,descripcion,padre,imagen,imagen2,imagen3,total,orden,orden_articulos"};
            queryBuilder.setTables("categoria");
            // Returns an empty list when nothing matches or on error.
            c = queryBuilder.query(db, request, where, null, null, null, "orden ASC, nombre ASC");

            if (c.moveToFirst()) {
                do {
                    categories.add(new Category(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4), c.getString(5), c.getString(6), c.getString(7), c.getInt(8), c.getInt(9), c.getString(10)));
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(c);
        }
        return categories;
    }

    public static ArrayList<Long> getVisibleIds() {
        long placeId = Prefs.getLong("lugar.id", -1L);
        // The "lugar.id" preference is compared to the default app code. For any other place,
        // articles whose app code matches it are left out; for the default place the condition is
        // AND a.categoria=-1.
        String condition = (AppConstants.DEFAULT_CODE.intValue() != placeId ? " AND (f.codigo_app not like '" + placeId + "') " : "AND a.categoria=-1");
        ArrayList<String> categories = new ArrayList<String>();
        ArrayList<Article> articles = Article.getArticles("a.categoria>0 " + condition);

        // Collects the distinct category ids as strings, in the order they are first seen.
        for (Article article : articles) {
            if (!categories.contains("" + article.categoryId))
                categories.add("" + article.categoryId);
        }

        final String arrayValorCompleto = categories.toString();
        // List.toString gives "[1, 2]", which becomes the SQL list "(1, 2)". With no categories it
        // gives "()", an empty list that matches nothing.
        final String arrayCategoriasIds = arrayValorCompleto.replace("[", "(").replace("]", ")");
        // Keyed by id so duplicates collapse. Each matched category and the value in its padre
        // column are added. For example, articles in 5 and 7, both under 2, give {5, 7, 2}. Only
        // one level of parents is added, and the returned order follows the HashMap, not the
        // query.
        HashMap<Long, Long> rv = new HashMap<Long, Long>();

        SQLiteDatabase db;
        Cursor c = null;

        try {
            db = DatabaseHelper.getDatabase(false);
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            String request[] = new String[]{"categoria,padre"};
            queryBuilder.setTables("categoria");
            c = queryBuilder.query(db, request, "categoria IN " + arrayCategoriasIds, null, null, null, null);

            if (c.moveToFirst()) {
                do {
                    long id = c.getLong(0);
                    rv.put(id, id);
                    long parentId = c.getLong(1);
                    rv.put(parentId, parentId);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(c);
        }
        return new ArrayList<Long>(rv.values());
    }

    /**
     * Returns the first category in the orden/nombre order, or null when none match.
     */
    public static Category findFirst(String where) {
        ArrayList<Category> s = query(where);

        if (s.size() > 0) {
            return s.get(0);
        } else {
            return null;
        }
    }

    /**
     * Deletes every category not on Article.getFavoriteCategoryPath, then saves the new list row
     * by row with replace. For example, a path of [3, 9] gives "categoria NOT IN (3,9)". With no
     * favorites the clause becomes NOT IN (), which SQLite treats as true for every row, so the
     * table is cleared. No transaction wraps the delete and the saves.
     */
    public static void saveAll(SQLiteDatabase db, List<Category> categories) {
        try {
            if (db == null)
                db = DatabaseHelper.getDatabase(true);

            String ids = "";
            for (long fav : Article.getFavoriteCategoryPath()) {
                ids+=fav+",";
            }
            if (ids.length()>0) ids=ids.substring(0,ids.length()-1);

            if (db == null)
                db = DatabaseHelper.getDatabase(true);

            db.delete("categoria", "categoria NOT IN (" + ids + ")", null);
            // A null list leaves only the kept favorite rows.
            if (categories != null) for (Category category : categories) category.save(db);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindView(CategoryAdapter.CategoryHolder holder, Context context) {
        // Positive ids load image through ImageRecord. Other ids read the static int iconResId of
        // IconResIds by reflection, and keep the current image if that value is zero or less or
        // the lookup fails.
        if (id > 0) {
            ImageRecord.loadInto(holder.image, image);
        } else {
            try {
                final Class<IconResIds> res = IconResIds.class;
                final Field field = res.getField("iconResId");
                final int drawableId = field.getInt(null);

                if(drawableId > 0) {
                    // get the drawable from drawable-xhdpi
                    holder.image.setImageResource(drawableId);
                }
            } catch (Exception ex) { //Skip
                Log.e("MyTag", "Failure to get drawable-xhdpi id.", ex);
            }
        }
        holder.title.setText(Html.fromHtml(name));

        // When a subtitle exists, total is recomputed from the visible directory articles in this
        // category and shown in front of it: 12 articles and subtitle "places" give "12 places".
        // Without a subtitle, the holder's subtitle text is left unchanged.
        if (subtitle != null && !subtitle.isEmpty()) {
            ArrayList<Article> a = Article.getArticlesByCategory(id, "a.visible=1 AND a.directorio=1");
            total = a.size();
            holder.subtitle.setText(total + " " + subtitle);
        }
    }

    public void bindCheckbox(CheckedCategoryAdapter.CheckedCategoryHolder holder, HashMap<Category, Boolean> marked, Context context) {
        // marked must hold an entry for this category, because a missing entry returns null and
        // unboxing it throws. The checkbox row uses image2, while the list row uses image.
        holder.check.setImageResource(marked.get(this) ? R.drawable.cb_categoria_sel_si : R.drawable.cb_categoria_sel_no);
        ImageRecord.loadInto(holder.image, image2);
        holder.title.setText(Html.fromHtml(name));
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on id alone.
        if (!(o instanceof Category)) return false;
        return (((Category)o).id == id);
    }

    /**
     * Writes one row, replacing any existing row that conflicts on its key. The fields map to the
     * column names listed below.
     */
    public void save(SQLiteDatabase db) {
        try {
            if(db == null)
                db = DatabaseHelper.getDatabase(true);

            ContentValues contentValues = new ContentValues();
            contentValues.put("categoria", id);
            contentValues.put("nombre", name);
            contentValues.put("subtitulo", subtitle);
            contentValues.put("descripcion", description);
            contentValues.put("padre", parentId);
            contentValues.put("imagen", image);
            contentValues.put("imagen2", image2);
            contentValues.put("imagen3", image3);
            contentValues.put("total", total);
            contentValues.put("orden", order);
            contentValues.put("orden_articulos", articleOrder);

            db.insertWithOnConflict("categoria", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
