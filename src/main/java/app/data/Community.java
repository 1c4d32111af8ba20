/*
 * Keeps an id and name list of communities in the comunidad_autonoma table, filled on demand from
 * a zip bundled with the app. query calls isPopulated first. When the table is empty or cannot be
 * read, query runs importFromZip, which unpacks the zip and parses comunidades.json with Gson into
 * a CommunityList. That list goes to saveAll, which replaces the table with batched multi-row
 * INSERTs inside a transaction.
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

public class Community {
    @SerializedName("id")
    public int id;
    @SerializedName("nombre")
    public String name;

    public static class CommunityList extends Response {
        @SerializedName("comunidades")
        public List<Community> communities = new ArrayList<>();
    }

    public Community() {}

    public Community(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public static void deleteAll(SQLiteDatabase db) {
        try {
            if (db == null)
                db = DatabaseHelper.getDatabase(true);

            db.delete("comunidad_autonoma", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unpacks the bundled zip, imports its JSON, then deletes the extracted file.
     */
    public static void importFromZip() {
        AssetUnzipper.extractZip("zip/comunidades.zip");
        String json = InternalFileReader.readInternalFile("comunidades.json");

        if (!TextUtils.isEmpty(json)) {
            CommunityList c = new Gson().fromJson(json, Community.CommunityList.class);
            // Passing null makes saveAll open its own writable database.
            saveAll(null, c.communities);
        }

        // The extracted file is removed even when it was empty, so every import unpacks the zip
        // again.
        MyApplication.appContext.deleteFile("comunidades.json");
    }

    /**
     * Results are ordered by nombre and read by position: column 0 is the id and column 1 is the
     * name. An empty list is returned on error.
     */
    public static List<Community> query(String where) {
        if (!isPopulated()) importFromZip();

        ArrayList<Community> communities = new ArrayList<>();
        SQLiteDatabase db;
        Cursor c = null;

        try {
            db = DatabaseHelper.getDatabase(false);
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            String request[] = new String[]{"*"};
            queryBuilder.setTables("comunidad_autonoma");
            c = queryBuilder.query(db, request, where, null, null, null, "nombre ASC");

            if (c.moveToFirst()) {
                do {
                    communities.add(new Community(
                            c.getInt(0),
                            c.getString(1)
                    ));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(c);
        }
        return communities;
    }

    /**
     * True only when the table has at least one row. A failed query also returns false, which
     * makes query import again.
     */
    private static boolean isPopulated() {
        SQLiteDatabase db;
        Cursor c = null;

        try {
            db = DatabaseHelper.getDatabase(false);
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            String request[] = new String[]{"*"};
            queryBuilder.setTables("comunidad_autonoma");
            c = queryBuilder.query(db, request, null, null, null, null, "nombre ASC");
            return (c.getCount() > 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(c);
        }
        return false;
    }

    // Inserts the rows in batches of up to 25 per INSERT statement.
    public static void saveAll(SQLiteDatabase db, List<Community> communities) {
        String sql = "";
        Object[] transBindArgs = null;
        int rowCount;
        int count = 0;
        int i = 0;

        try {
            if (db == null)
                db = DatabaseHelper.getDatabase(true);

            // The delete runs before beginTransaction, so, unlike the inserts, it is not undone if
            // a later step fails. An empty list therefore just empties the table.
            deleteAll(db);
            db.beginTransaction();
            rowCount = communities.size();

            for (Community community : communities) {
                i++;

                if (count == 0 ) {
                    sql = "INSERT INTO comunidad_autonoma (comunidad_autonoma,nombre) VALUES ";
                    // Each row takes two slots. For example, 30 communities give a batch of 25
                    // rows (50 slots) and then one of 5 (10 slots).
                    transBindArgs = new Object[Math.min(25, rowCount - i + 1) * 2];
                    count = 0;
                }

                count++;
                sql = sql + "(?, ?)";
                transBindArgs[count * 2 - 2] = community.id;
                transBindArgs[count * 2 - 1] = community.name;

                // The statement runs at 25 rows or at the last row, then count is reset so the
                // next row opens a new statement.
                if (count < 25 && i < rowCount) {
                    sql = sql + ",";
                } else {
                    db.execSQL(sql, transBindArgs);
                    count = 0;
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closeDatabase also ends the transaction.
            DatabaseHelper.closeDatabase(db);
        }
    }
}
