/*
 * Stores and reads the track points of articles in the gpxpunto table. loadByArticle reads one
 * article's points in the order SQLite returns them. saveAll first calls deleteUnused to drop the
 * rows of non-favourite articles, then reads which article ids still have rows, then inserts the
 * points of the other articles inside one transaction, using multi-row INSERT statements of up to
 * 25 rows each. Errors are printed and swallowed, so callers get an empty list or an unfinished
 * save instead of an exception.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.google.gson.annotations.SerializedName;
import com.dravedex.guias.alpelupe.model.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class GpxPoint {

    public long articleId;
    /**
     * Gson maps the JSON names lat and lon onto these two fields; articleId has no annotation, so
     * Gson matches it by its own name.
     */
    @SerializedName("lat")
    public double latitude;
    @SerializedName("lon")
    public double longitude;

    public GpxPoint(long articleId, double latitude, double longitude) {
        this.articleId = articleId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Passing null opens a writable database. With no favourite ids the clause is empty, and
     * SQLiteDatabase.delete then adds no WHERE, so every point row is removed; otherwise only the
     * points of favourite articles remain.
     */
    public static void deleteUnused(SQLiteDatabase db) {
        try {
            if (db == null) {
                db = DatabaseHelper.getDatabase(true);
            }
            String favoriteIds = Article.getFavoriteIdsCsv();
            db.delete("gpxpunto", favoriteIds.isEmpty() ? "" : "articulo NOT IN (" + favoriteIds + ")", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<GpxPoint> loadByArticle(long articleId) {
        ArrayList<GpxPoint> array = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getDatabase(false);
            SQLiteQueryBuilder q = new SQLiteQueryBuilder();
            // The one projection string names all three columns, which are read back by index 0, 1
            // and 2 below.
            String[] projectionIn = {"articulo,latitud,longitud"};
            q.setTables("gpxpunto");
            // articleId is a long, so the concatenation always gives a plain numeric comparison.
            String selection = "articulo=" + articleId;
            c = q.query(db, projectionIn, selection, null, null, null, null);
            GpxPoint item;
            if (c.moveToFirst()) {
                do {
                    item = new GpxPoint(c.getLong(0), c.getDouble(1), c.getDouble(2));
                    array.add(item);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(c);
        }
        return array;
    }

    /**
     * 25 rows of 3 values puts 75 bind arguments in each full INSERT statement.
     */
    private static final int INSERT_BATCH_SIZE = 25;

    public static void saveAll(SQLiteDatabase db, List<Article> array) {
        try {
            if (null == db) {
                db = DatabaseHelper.getDatabase(true);
            }
            deleteUnused(db);
            Cursor c = null;
            List<Long> ids = new ArrayList<Long>();
            try {
                db = DatabaseHelper.getDatabase(false);
                // These ids are the articles whose points survived deleteUnused. An id is listed
                // once per stored point, and their incoming points are skipped below so they are
                // not stored twice.
                c = db.rawQuery("SELECT a.articulo FROM gpxpunto a WHERE a.articulo>0", null);
                if (c.moveToFirst()) {
                    do {
                        long id = c.getLong(0);
                        ids.add(id);
                    } while (c.moveToNext());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                DatabaseHelper.closeCursor(c);
            }
            // The total counts the points to insert, and it sizes the batches and marks the last
            // insert.
            int total = 0;
            for (Article item : array) {
                // Example: three articles with 10 points, null points and 30 points, where the
                // third is already in ids, give a total of 10.
                total += item.gpxPoints == null || ids.contains(item.id) ? 0 : item.gpxPoints.size();
            }
            if (total < 1) {
                return;
            }
            db.beginTransaction();
            StringBuilder sql = new StringBuilder();
            Object[] bindArgs = null;
            int index = -1;
            int batchCount = 0;
            int argOffset = 0;
            for (Article article : array) {
                if (null != article.gpxPoints) {
                    for (GpxPoint item : article.gpxPoints) {
                        // Points of articles already stored (favourites) are kept, not added again.
                        if (ids.contains(article.id)) {
                            continue;
                        }
                        // index counts only the points actually inserted, so its last value is
                        // total - 1.
                        index++;
                        if (batchCount == 0) {
                            sql.setLength(0);
                            sql.append("INSERT INTO gpxpunto ");
                            sql.append("(articulo,latitud,longitud) VALUES ");
                            // With a total of 60, batches start at index 0, 25 and 50. remaining
                            // is then 60, 35 and 10, so the arrays hold 75, 75 and 30 arguments
                            // and each one is filled exactly.
                            int remaining = total - index;
                            bindArgs = new Object[Math.min(INSERT_BATCH_SIZE, remaining) * 3];
                            argOffset = 0;
                        }
                        batchCount++;
                        sql.append("(?, ?, ?)");
                        bindArgs[argOffset++] = article.id;
                        bindArgs[argOffset++] = item.latitude;
                        bindArgs[argOffset++] = item.longitude;
                        boolean lastInBatch = batchCount >= INSERT_BATCH_SIZE;
                        // This flag flushes the final short batch; without it, the rows after the
                        // last full batch of 25 would never be executed.
                        boolean lastOverall = index >= (total - 1);
                        if (lastInBatch || lastOverall) {
                            db.execSQL(sql.toString(), bindArgs);
                            batchCount = 0;
                        } else {
                            // The comma separates value tuples and is left out after the last
                            // tuple of a statement.
                            sql.append(",");
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception el) {
            el.printStackTrace();
        } finally {
            DatabaseHelper.closeDatabase(db);
        }
    }
}
