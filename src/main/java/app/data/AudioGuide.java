/*
 * Represents audio guide entries tied to articles, cached in the audioguia table. query maps rows
 * by column position, and findByArticle returns the first match for an article. saveAll replaces
 * the whole table inside one transaction, using multi-row INSERT statements. getAudioUrl joins the
 * server from ServerConfig with the stored file name.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.List;

import com.dravedex.guias.alpelupe.model.DatabaseHelper;
import config.ServerConfig;
import com.google.gson.annotations.SerializedName;

public class AudioGuide {
    @SerializedName("audioguiaid")
    public long audioGuideId;
    @SerializedName("id_articulo")
    public long articleId;
    @SerializedName("audio")
    public String audioFile;
    @SerializedName("idioma")
    public String language;
    @SerializedName("sync")
    public int sync;

    public AudioGuide(long audioGuideId, long articleId, String audioFile, String language, int sync) {
        this.audioGuideId = audioGuideId;
        this.articleId = articleId;
        this.audioFile = audioFile;
        this.language = language;
        this.sync = sync;
    }

    /**
     * Deletes all audioguia rows. A null db falls back to a writable handle, and errors are
     * printed and swallowed.
     */
    public static void deleteAll(SQLiteDatabase db) {
        try {
            if (db == null)
                db = DatabaseHelper.getDatabase(true);

            db.delete("audioguia", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The where string is inserted into the SQL as it is. Columns are read by position, in the
     * table's order audioguia, id_articulo, audio, sync, idioma.
     */
    public static ArrayList<AudioGuide> query(String where) {
        // Returns an empty list, never null, when nothing matches or the query throws.
        ArrayList<AudioGuide> audioGuides = new ArrayList<>();
        SQLiteDatabase db;
        Cursor c = null;

        try {
            db = DatabaseHelper.getDatabase(false);
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            String request[] = new String[]{"*"};
            queryBuilder.setTables("audioguia");
            c = queryBuilder.query(db, request, where, null, null, null, null);

            if (c.moveToFirst()) {
                do {
                    // The constructor takes language before sync, so index 4 is read before index
                    // 3.
                    audioGuides.add(new AudioGuide(
                            c.getLong(0),
                            c.getLong(1),
                            c.getString(2),
                            c.getString(4),
                            c.getInt(3)
                    ));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(c);
        }
        return audioGuides;
    }

    /**
     * Returns the first row for the article, or null when there is none: get(0) on the empty list
     * throws, and that is caught here.
     */
    public static AudioGuide findByArticle(long articleId) {
        AudioGuide audioGuide = null;

        try {
            audioGuide = query("id_articulo=" + articleId).get(0);
        } catch (IndexOutOfBoundsException iob) {
        }

        return audioGuide;
    }

    // Inserts the rows in batches of up to 25 per INSERT statement.
    public static void saveAll(SQLiteDatabase db, List<AudioGuide> audioGuides) {
        String sql = "";
        Object[] transBindArgs = null;
        int count = 0;
        int rowCount;
        int i = 0;

        try {
            if (db == null)
                db = DatabaseHelper.getDatabase(true);

            // Old rows are deleted inside the transaction, so a failed insert keeps them.
            db.beginTransaction();
            deleteAll(db);
            // An empty list still commits the delete and leaves the table empty. A null list
            // throws before the commit.
            rowCount = audioGuides.size();

            if (rowCount >= 1) {
                for (AudioGuide audioGuide : audioGuides) {
                    i++;

                    if (count == 0) {
                        sql = "INSERT INTO audioguia (audioguia, id_articulo, audio, idioma, sync) VALUES ";
                        // Each batch array is sized for the rows it will actually hold. With 60
                        // rows the batches hold 25, 25 and 10, so at i=51 the size is min(25,
                        // 10)*5 = 50 slots. Each row takes five slots, in column order.
                        transBindArgs = new Object[Math.min(25, rowCount - i + 1) * 5];
                        count = 0;
                    }

                    count++;
                    sql = sql + "(?, ?, ?, ?, ?)";
                    transBindArgs[count * 5 - 5] = audioGuide.audioGuideId;
                    transBindArgs[count * 5 - 4] = audioGuide.articleId;
                    transBindArgs[count * 5 - 3] = audioGuide.audioFile;
                    transBindArgs[count * 5 - 2] = audioGuide.language;
                    transBindArgs[count * 5 - 1] = audioGuide.sync;

                    // The statement runs when the batch reaches 25 rows or at the last row;
                    // otherwise a comma is added for the next tuple. Resetting count makes the
                    // next row open a new statement.
                    if (count < 25 && i < rowCount) {
                        sql = sql + ",";
                    } else {
                        db.execSQL(sql, transBindArgs);
                        count = 0;
                    }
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

    public String getAudioUrl() {
        // For example, audioFile "g.mp3" gives server + "/admin/audioguias/g.mp3". The name is
        // appended without encoding.
        return ServerConfig.getServer("http://admin.media.example") + "/admin/audioguias/" + audioFile;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioGuide)) return false;
        // Equality depends on audioGuideId alone.
        return (((AudioGuide)o).audioGuideId == audioGuideId);
    }
}
