package util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base for helpers whose upgrade steps may run against a schema that already holds their changes.
 */
public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

    public BaseDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Runs one upgrade statement. Upgrade steps may meet a column or table that is already there
     * (after the full schema was recreated); that error is logged and the step skipped.
     */
    protected void execute(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            // Only SQLException is caught; the upgrade goes on with its next statement.
            e.printStackTrace();
        }
    }
}
