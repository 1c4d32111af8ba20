/*
 * Checks that the database opened at the app's start reaches version 19011929 with its region
 * tables filled, both on a fresh start and after being turned back into older versions. schema
 * maps each table to its sorted column names, so the layout captured before a downgrade can be
 * compared with the layout after reopening. Each upgrade test edits the installed database, sets
 * an old version, closes it, reopens it through DatabaseHelper, and then compares.
 */
package com.dravedex.guias.alpelupe.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import app.util.InternalFileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The app's start (MyApplication.onCreate) creates or upgrades the database and imports the regions.
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class DatabaseHelperTest {

    private static Map<String, TreeSet<String>> schema(SQLiteDatabase db) {
        Map<String, TreeSet<String>> tables = new TreeMap<>();
        try (Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name<>'android_metadata'", null)) {
            while (t.moveToNext()) {
                TreeSet<String> columns = new TreeSet<>();
                try (Cursor c = db.rawQuery("PRAGMA table_info(" + t.getString(0) + ")", null)) {
                    while (c.moveToNext()) columns.add(c.getString(1));
                }
                tables.put(t.getString(0), columns);
            }
        }
        return tables;
    }

    /**
     * A null argument skips the schema comparison, since the fresh start test has nothing to
     * compare against.
     */
    private static void assertFreshWithRegions(Map<String, TreeSet<String>> fresh) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(false);
        assertEquals(19011929, db.getVersion());
        if (fresh != null) assertEquals(fresh, schema(db));
        for (String table : new String[]{"comunidad_autonoma", "provincia", "municipio"}) {
            // Each of the three region tables must hold at least one row.
            assertTrue(table, DatabaseUtils.queryNumEntries(db, table) > 0);
        }
    }

    // Turns the installed database into an old one, then starts the app's database again.
    private static void upgradeFrom(int version, String... sql) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(true);
        // The layout is captured before the SQL runs, so it is the target the reopened database
        // must match.
        Map<String, TreeSet<String>> fresh = schema(db);
        for (String s : sql) db.execSQL(s);
        // The old version is written before closing, so openDatabase meets that number when it
        // opens the file again.
        db.setVersion(version);
        DatabaseHelper.closeDatabase(db);
        DatabaseHelper.openDatabase();
        assertFreshWithRegions(fresh);
    }

    @Test
    public void freshStartCreatesSchemaAndImportsRegions() throws Exception {
        assertFreshWithRegions(null);
        // the region files are read in 1 KB chunks; a letter split between two is read whole
        String json = "x".repeat(1023) + "Águilas";
        // Mode 0 is MODE_PRIVATE, which replaces any existing file of that name.
        try (OutputStream out = MyApplication.appContext.openFileOutput("municipios.json", 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(json, InternalFileReader.readInternalFile("municipios.json"));
    }

    @Test
    public void upgradeFromBefore16041304RecreatesSchema() {
        StringBuilder drops = new StringBuilder();
        for (String table : schema(DatabaseHelper.getDatabase(true)).keySet()) drops.append(table).append(' ');
        // The table names joined with spaces plus a trailing X are split, so that each name gets a
        // DROP TABLE and the last slot goes to a bare articulo table. For tables a and b, "a b X"
        // becomes DROP TABLE a, DROP TABLE b, CREATE TABLE articulo.
        String[] sql = (drops + "X").split(" ");
        for (int i = 0; i < sql.length - 1; i++) sql[i] = "DROP TABLE " + sql[i];
        sql[sql.length - 1] = "CREATE TABLE articulo (articulo INTEGER,nombre TEXT)";
        upgradeFrom(16041303, sql);
    }

    @Test
    public void upgradeFrom19011914AddsLaterTablesAndColumns() {
        // Removes two tables and a dozen columns and empties provincia and municipio, so the
        // upgrade must add all of them back and import the regions again.
        upgradeFrom(19011914, "DROP TABLE comunidad_autonoma", "DROP TABLE audioguia",
                "ALTER TABLE articulo DROP COLUMN titulo_mapa", "ALTER TABLE articulo DROP COLUMN instagram",
                "ALTER TABLE articulo DROP COLUMN originalid", "ALTER TABLE articulo DROP COLUMN mapid",
                "ALTER TABLE articulo DROP COLUMN activo", "ALTER TABLE provincia DROP COLUMN id_comunidad_autonoma",
                "ALTER TABLE info DROP COLUMN instagram", "ALTER TABLE info DROP COLUMN checkin",
                "ALTER TABLE categoria DROP COLUMN orden_articulos", "ALTER TABLE imagen DROP COLUMN recurso",
                "ALTER TABLE imagen DROP COLUMN sync", "ALTER TABLE recurso DROP COLUMN originalid",
                "ALTER TABLE favorito DROP COLUMN codigo_app", "ALTER TABLE acercade DROP COLUMN instagram",
                "DELETE FROM provincia", "DELETE FROM municipio");
    }
}
