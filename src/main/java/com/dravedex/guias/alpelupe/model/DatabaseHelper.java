/*
 * Creates and migrates the app's single SQLite database and holds the one helper behind it.
 * openDatabase, run at application start, builds the helper and opens it once, so SQLiteOpenHelper
 * runs onConfigure and then onCreate or onUpgrade. It then closes the helper again. If creation or
 * a late enough upgrade raised reloadRequired, it imports communities, provinces and
 * municipalities from their zip data. Other code gets connections through getDatabase and uses the
 * static helpers to end transactions and to close cursors and connections.
 */
package com.dravedex.guias.alpelupe.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.data.Community;
import app.data.Municipality;
import app.data.Province;

import util.BaseDatabaseHelper;
import app.util.Prefs;

public class DatabaseHelper extends BaseDatabaseHelper {

    /**
     * Raised by createTables and by the 19011915 upgrade step, and read by openDatabase after the
     * first open has finished.
     */
    public static boolean reloadRequired;

    /**
     * The one connection every data class shares (see getDatabase).
     */
    private static SQLiteOpenHelper shared;

    /**
     * Private, so instances come only from openDatabase.
     */
    private DatabaseHelper(Context ctx, String name, SQLiteDatabase.CursorFactory f, int ver) {
        super(ctx, name, f, ver);
    }

    private void createTables(SQLiteDatabase db) {
        // This is the full current schema used on a fresh install. A new install never runs
        // onUpgrade, so every column an upgrade step adds must also appear here.
        db.execSQL("CREATE TABLE provincia (provincia INTEGER,nombre TEXT,id_comunidad_autonoma INTEGER,PRIMARY KEY (provincia))");
        db.execSQL("CREATE TABLE comunidad_autonoma (comunidad_autonoma INTEGER,nombre TEXT,PRIMARY KEY (comunidad_autonoma))");
        db.execSQL("CREATE TABLE municipio (municipio INTEGER,nombre TEXT,provincia INTEGER,PRIMARY KEY (municipio))");
        db.execSQL("CREATE TABLE articulo (articulo INTEGER,directorio INTEGER,nombre TEXT," +
                "descripcion TEXT,descripcion2 TEXT,categoria INTEGER,direccion TEXT,cp TEXT,telefono TEXT,whatsapp TEXT," +
                "email TEXT,web TEXT,facebook TEXT,gmaps TEXT,tripadvisor TEXT,municipio INTEGER,provincia INTEGER,latitud REAL," +
                "longitud REAL,descuento TEXT,orden INTEGER,gpx TEXT,reservadirecta TEXT,codigo_app TEXT,visible INTEGER,codigo_app_padre TEXT," +
                "sector TEXT,titulo_mapa TEXT,instagram TEXT,originalid INTEGER,mapid INTEGER,activo INTEGER,PRIMARY KEY (articulo))");
        // Keyed by article, so an article has at most one favourite row.
        db.execSQL("CREATE TABLE favorito (articulo INTEGER,codigo_app TEXT,PRIMARY KEY (articulo))");
        // padre refers back to categoria, so categories form a tree through their parent ids.
        db.execSQL("CREATE TABLE categoria (categoria INTEGER,nombre TEXT,subtitulo TEXT," +
                "descripcion TEXT,padre INTEGER REFERENCES categoria,imagen TEXT,imagen2 TEXT,imagen3 TEXT,total INTEGER,orden INTEGER,orden_articulos TEXT,PRIMARY KEY (categoria))");
        db.execSQL("CREATE TABLE info (nombre TEXT,sector TEXT,descripcion TEXT,eslogan TEXT,direccion TEXT,cp TEXT," +
                "telefono TEXT,fax TEXT,whatsapp TEXT,email TEXT,facebook TEXT,gmaps TEXT,tripadvisor TEXT,municipio INTEGER," +
                "provincia INTEGER,latitud REAL,longitud REAL,web TEXT,icono TEXT,solicitarCodigos INTEGER,mostrarDescuentos INTEGER," +
                "reservadirecta TEXT,mainscreen TEXT,app_padre TEXT, flash_category INTEGER,flash_categories TEXT,weather TEXT,instagram TEXT,checkin TEXT)");
        db.execSQL("CREATE TABLE imagen (imagen TEXT,articulo INTEGER,texto TEXT,inicio INTEGER DEFAULT 0,recurso INTEGER, sync INTEGER DEFAULT 1)");
        // Keyed by category, so each category id appears here at most once.
        db.execSQL("CREATE TABLE categoriafiltro (categoria INTEGER,PRIMARY KEY (categoria))");
        db.execSQL("CREATE TABLE acercade (titulo TEXT,subtitulo TEXT,web TEXT,descripcion TEXT," +
                "email TEXT,telefono TEXT,whatsapp TEXT,facebook TEXT,tripadvisor TEXT,instagram TEXT)");
        db.execSQL("CREATE TABLE gpxpunto (articulo INTEGER,latitud REAL,longitud REAL)");
        db.execSQL("CREATE TABLE tag (tag_id INTEGER,name TEXT,description TEXT,icon TEXT,id_articulo INTEGER,checked INTEGER)");
        db.execSQL("CREATE TABLE tipo_alojamiento (tipo_alojamiento_id INTEGER,nombre TEXT,id_articulo INTEGER)");
        db.execSQL("CREATE TABLE recurso (recurso INTEGER,nombre TEXT,latitud REAL,longitud REAL," +
                "app_nombre TEXT,app_codigo TEXT,categoria_nombre TEXT,categoria INTEGER,icono TEXT,slug TEXT,originalid INTEGER)");
        db.execSQL("CREATE TABLE audioguia (audioguia INTEGER,id_articulo INTEGER,audio TEXT,sync INTEGER DEFAULT 0,idioma TEXT)");
        // Default notification sound for a new install; onUpgrade writes the same value for
        // databases older than 16090102.
        Prefs.putString("notif.ringtone", "content://settings/system/notification_sound");
        // Tells openDatabase that the reference tables were just created empty and must be
        // imported.
        reloadRequired = true;
    }

    static void openDatabase() {
        // The last argument is the schema version. Raising it makes SQLiteOpenHelper call
        // onUpgrade with the stored version as oldVersion. 19011929 matches the last step in
        // onUpgrade.
        SQLiteOpenHelper helper = shared = new DatabaseHelper(MyApplication.appContext, "AppRuralDB", null, 19011929);
        // Opening here makes SQLiteOpenHelper create or upgrade the file now, synchronously,
        // instead of on the first query. Closing afterwards leaves shared ready to open again.
        helper.getReadableDatabase();
        helper.close();
        if (reloadRequired) { // Tras crear la base de datos o actualizar desde antes de 19011915
            // Imported in the order the tables refer to each other: communities, then the
            // provinces that carry a community id, then the municipalities that carry a province
            // id.
            Community.importFromZip();
            Province.importFromZip();
            Municipality.importFromZip();
        }
    }

    /**
     * Both flags give the one shared writable connection; it is reopened after closeDatabase.
     */
    public static SQLiteDatabase getDatabase(boolean writable) {
        return shared.getWritableDatabase();
    }

    public static void closeCursor(Cursor cursor) {
        // Accepts null, so callers can close in a finally block even when no cursor was obtained.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Ends a pending transaction (committing it if it was marked successful), then closes.
     */
    public static void closeDatabase(SQLiteDatabase db) {
        if (db != null) {
            endTransaction(db);
            db.close();
        }
    }

    public static void endTransaction(SQLiteDatabase db) {
        // The guard makes this a no-op when no transaction is open, since
        // SQLiteDatabase.endTransaction throws IllegalStateException in that case. Without
        // setTransactionSuccessful, the transaction is rolled back.
        if (db != null && db.inTransaction()) {
            db.endTransaction();
        }
    }

    // Lets the trigger that fills the category Path table fire for the rows it inserts itself, so
    // every level of subcategories is collected.
    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.execSQL("PRAGMA recursive_triggers = ON");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file has no version yet; onUpgrade is not called on that
        // same open.
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block runs when the stored version is below its number, so the blocks apply in
        // order and add up. For example, a database at 19011920 runs every step from 19011921
        // through 19011929. This oldest case drops the tables and rebuilds them with createTables.
        if (oldVersion < 16041304) {
            execute(db, "DROP TABLE IF EXISTS provincia");
            execute(db, "DROP TABLE IF EXISTS municipio");
            execute(db, "DROP TABLE IF EXISTS articulo");
            execute(db, "DROP TABLE IF EXISTS favorito");
            execute(db, "DROP TABLE IF EXISTS categoria");
            execute(db, "DROP TABLE IF EXISTS info");
            execute(db, "DROP TABLE IF EXISTS imagen");
            execute(db, "DROP TABLE IF EXISTS categoriafiltro");
            execute(db, "DROP TABLE IF EXISTS acercade");
            // Wipes every stored preference along with the dropped tables; createTables then
            // writes the ringtone default back.
            Prefs.clear();
            createTables(db);
        }
        if (oldVersion < 16082601) {
            execute(db, "ALTER TABLE imagen ADD COLUMN inicio INTEGER DEFAULT 1");
        }
        if (oldVersion < 16082901) {
            execute(db, "ALTER TABLE articulo ADD COLUMN descuento TEXT");
        }
        if (oldVersion < 16090102) {
            Prefs.putString("notif.ringtone", "content://settings/system/notification_sound");
        }
        if (oldVersion < 16090501) {
            execute(db, "ALTER TABLE info ADD COLUMN solicitarCodigos INTEGER");
        }
        if (oldVersion < 16112102) {
            execute(db, "ALTER TABLE acercade ADD COLUMN telefono TEXT");
            execute(db, "ALTER TABLE acercade ADD COLUMN whatsapp TEXT");
        }
        if (oldVersion < 16112201) {
            execute(db, "ALTER TABLE acercade ADD COLUMN facebook TEXT");
        }
        if (oldVersion < 17061603) {
            execute(db, "ALTER TABLE acercade ADD COLUMN tripadvisor TEXT");
            execute(db, "ALTER TABLE articulo ADD COLUMN whatsapp TEXT");
            execute(db, "ALTER TABLE articulo ADD COLUMN email TEXT");
            execute(db, "ALTER TABLE articulo ADD COLUMN web TEXT");
            execute(db, "ALTER TABLE articulo ADD COLUMN facebook TEXT");
            execute(db, "ALTER TABLE articulo ADD COLUMN tripadvisor TEXT");
            execute(db, "ALTER TABLE info ADD COLUMN tripadvisor TEXT");
            execute(db, "ALTER TABLE info ADD COLUMN mostrarDescuentos INTEGER");
        }
        if (oldVersion < 17061901) {
            execute(db, "ALTER TABLE articulo ADD COLUMN gmaps TEXT");
            execute(db, "ALTER TABLE info ADD COLUMN gmaps TEXT");
        }
        if (oldVersion < 17070301) {
            execute(db, "ALTER TABLE articulo ADD COLUMN orden INTEGER");
        }
        if (oldVersion < 17090401) {
            execute(db, "ALTER TABLE articulo ADD COLUMN directorio INTEGER");
        }
        if (oldVersion < 17090403) {
            execute(db, "ALTER TABLE articulo ADD COLUMN gpx INTEGER");
        }
        if (oldVersion < 18112101) {
            execute(db, "CREATE TABLE gpxpunto (articulo INTEGER,latitud REAL,longitud REAL)");
        }
        if (oldVersion < 19011901) {
            execute(db, "ALTER TABLE categoria ADD COLUMN orden INTEGER");
        }
        if (oldVersion < 19011902) {
            execute(db, "ALTER TABLE articulo ADD COLUMN reservadirecta TEXT");
        }
        if (oldVersion < 19011903) {
            execute(db, "ALTER TABLE info ADD COLUMN reservadirecta TEXT");
        }
        if (oldVersion < 19011904) {
            execute(db, "ALTER TABLE info ADD COLUMN mainscreen TEXT");
        }
        if (oldVersion < 19011905) {
            // These tables start small, and later steps add columns to them: tag gets id_articulo
            // at 19011906 and checked at 19011910.
            execute(db, "CREATE TABLE tag (tag_id INTEGER,name TEXT,description TEXT,icon TEXT)");
            execute(db, "CREATE TABLE tipo_alojamiento (tipo_alojamiento_id INTEGER,nombre TEXT)");
        }
        if (oldVersion < 19011906) {
            execute(db, "ALTER TABLE articulo ADD COLUMN codigo_app TEXT");
            execute(db, "ALTER TABLE tag ADD COLUMN id_articulo INTEGER");
            execute(db, "ALTER TABLE info ADD COLUMN app_padre TEXT");
        }
        if (oldVersion < 19011907) {
            execute(db, "ALTER TABLE articulo ADD COLUMN visible INTEGER");
            execute(db, "ALTER TABLE info ADD COLUMN flash_category INTEGER");
        }
        if (oldVersion < 19011908) {
            execute(db, "ALTER TABLE info ADD COLUMN flash_categories TEXT");
        }
        if (oldVersion < 19011909) {
            execute(db, "ALTER TABLE articulo ADD COLUMN codigo_app_padre TEXT");
        }
        if (oldVersion < 19011910) {
            execute(db, "ALTER TABLE tag ADD COLUMN checked INTEGER");
        }
        if (oldVersion < 19011911) {
            execute(db, "ALTER TABLE info ADD COLUMN weather TEXT");
        }
        if (oldVersion < 19011912) {
            execute(db, "ALTER TABLE tipo_alojamiento ADD COLUMN id_articulo INTEGER");
        }
        if (oldVersion < 19011913) {
            execute(db, "ALTER TABLE articulo ADD COLUMN sector TEXT");
        }
        if (oldVersion < 19011914) {
            execute(db, "CREATE TABLE recurso (recurso INTEGER,nombre TEXT,latitud REAL,longitud REAL," +
                    "app_nombre TEXT,app_codigo TEXT,categoria_nombre TEXT,categoria INTEGER,icono TEXT,slug TEXT)");
        }
        if (oldVersion < 19011915) {
            execute(db, "ALTER TABLE articulo ADD COLUMN titulo_mapa TEXT");
            execute(db, "CREATE TABLE comunidad_autonoma (comunidad_autonoma INTEGER,nombre TEXT,PRIMARY KEY (comunidad_autonoma))");
            execute(db, "ALTER TABLE provincia ADD COLUMN id_comunidad_autonoma INTEGER");
            execute(db, "ALTER TABLE articulo ADD COLUMN instagram TEXT");
            execute(db, "ALTER TABLE info ADD COLUMN instagram TEXT");
            // The new community table starts empty, so openDatabase reimports communities,
            // provinces and municipalities once this upgrade finishes.
            reloadRequired = true;
        }
        if (oldVersion < 19011917) {
            execute(db, "ALTER TABLE categoria ADD COLUMN orden_articulos TEXT");
        }
        if (oldVersion < 19011918) {
            execute(db, "ALTER TABLE articulo ADD COLUMN originalid INTEGER");
        }
        if (oldVersion < 19011920) {
            execute(db, "ALTER TABLE imagen ADD COLUMN recurso INTEGER");
        }
        if (oldVersion < 19011921) {
            execute(db, "ALTER TABLE imagen ADD COLUMN sync INTEGER DEFAULT 1");
        }
        if (oldVersion < 19011922) {
            execute(db, "ALTER TABLE recurso ADD COLUMN originalid INTEGER");
        }
        if (oldVersion < 19011923) {
            execute(db, "ALTER TABLE favorito ADD COLUMN codigo_app TEXT");
        }
        if (oldVersion < 19011924) {
            execute(db, "ALTER TABLE acercade ADD COLUMN instagram TEXT");
        }
        if (oldVersion < 19011925) {
            execute(db, "ALTER TABLE articulo ADD COLUMN mapid INTEGER");
        }
        if (oldVersion < 19011926) {
            execute(db, "ALTER TABLE articulo ADD COLUMN activo INTEGER");
        }
        if (oldVersion < 19011927) {
            execute(db, "CREATE TABLE audioguia (audioguia INTEGER,id_articulo INTEGER,audio TEXT,sync INTEGER DEFAULT 0,idioma TEXT)");
        }
        if (oldVersion < 19011928) {
            execute(db, "ALTER TABLE info ADD COLUMN checkin TEXT");
        }
        if (oldVersion < 19011929) {
            // Renames existing community rows by id. An id with no row simply matches nothing.
            execute(db, "UPDATE comunidad_autonoma SET nombre='Comunidad Valenciana' WHERE comunidad_autonoma=10");
            execute(db, "UPDATE comunidad_autonoma SET nombre='Asturias' WHERE comunidad_autonoma=3");
            execute(db, "UPDATE comunidad_autonoma SET nombre='Murcia' WHERE comunidad_autonoma=14");
            execute(db, "UPDATE comunidad_autonoma SET nombre='Baleares' WHERE comunidad_autonoma=4");
            execute(db, "UPDATE comunidad_autonoma SET nombre='Navarra' WHERE comunidad_autonoma=15");
            execute(db, "UPDATE comunidad_autonoma SET nombre='Madrid' WHERE comunidad_autonoma=13");
        }
    }
}
