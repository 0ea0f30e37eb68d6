/*
 * Keeps a local SQLite table of phone numbers, each with a 1/0 flag, through the shared database
 * returned by StartApplication.getDatabase(). insertarTelefono works as an upsert: it asks isNro
 * first, then either inserts a new row and trims old rows, or passes the call to updateTelefono.
 * isEnvia and isNro answer lookups and return false when no row matches or the query throws.
 * borrarTablaTelefonos empties the table by recreating it.
 */
package ar.com.ixmerix.remisandroid.datos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ar.com.ixmerix.remisandroid.main.StartApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DbTelefonos{

    public static final String nroTelefono = "nrotelefono";
    public static final String enviaRecibe = "enviarecibe";
    private static final String DATABASE_TABLE = "telefonos";

    /**
     * Both columns are INTEGER and the boolean flag is stored as 1 or 0. The table has no key, so
     * keeping one row per number depends on insertarTelefono checking isNro before it inserts.
     */
    public static final String DATABASE_CREATE =
            "create table if not exists "+DATABASE_TABLE+" ("+
                    nroTelefono+ " INTEGER,"+
                    enviaRecibe+ " INTEGER"+
                    ");";


    public synchronized boolean borrarTelefono(long nro){
        SQLiteDatabase db = StartApplication.getDatabase();
        return db.delete(DATABASE_TABLE, nroTelefono + "=" + nro, null) > 0;
    }

    /**
     * Dropping the table and running DATABASE_CREATE again removes every row but leaves an empty
     * table, so later queries still find it.
     */
    public synchronized void borrarTablaTelefonos(){
        SQLiteDatabase db = StartApplication.getDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        db.execSQL(DATABASE_CREATE);
    }

    public void insertarTelefono (long nro, boolean enviaRecibe){
        if (!isNro(nro)) {
            SQLiteDatabase db = StartApplication.getDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.put(DbTelefonos.nroTelefono, nro);
            initialValues.put(DbTelefonos.enviaRecibe, (enviaRecibe ? 1 : 0));
            db.insert(DATABASE_TABLE, null, initialValues);
            // Keeps only the newest rows by rowid. For example, with max(rowid) 500 this deletes
            // every rowid below 300, leaving at most 201 rows (300 to 500).
            db.delete(DATABASE_TABLE,"rowid<((SELECT max(rowid) FROM "+DATABASE_TABLE+")-200) ",null);
        }else updateTelefono(nro,enviaRecibe);
    }

    public synchronized boolean updateTelefono (long nro, boolean enviaRecibe){
        SQLiteDatabase db = StartApplication.getDatabase();
        ContentValues args = new ContentValues();
        args.put(DbTelefonos.enviaRecibe, (enviaRecibe) ? 1 : 0);
        return db.update(DATABASE_TABLE, args, nroTelefono + "=" + nro, null) > 0;
    }

    /**
     * Returns true only when the number exists with its flag set to 1. A missing number, a flag of
     * 0 or a query error all give false, and errors are reported to Crashlytics.
     */
    public synchronized boolean isEnvia(long nro){
        String columns [] = {DbTelefonos.nroTelefono};
        String selection = " "+nroTelefono+" = "+nro+" AND "+enviaRecibe+" = 1";
        Cursor cursor = null;
        boolean ret = false;
        try {
            cursor = StartApplication.getDatabase().query(
                    DATABASE_TABLE,
                    columns,
                    selection,
                    null,
                    null,
                    null,
                    null
            );
            cursor.moveToFirst();
            if(cursor.getCount() > 0) ret = true;
            cursor.close();
            cursor = null;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return  ret;
    }

    public synchronized boolean isNro(long nro){
        String columns [] = {DbTelefonos.nroTelefono};
        String selection = " "+nroTelefono+" = "+nro;
        Cursor cursor = null;
        boolean ret = false;
        try {
            cursor = StartApplication.getDatabase().query(
                    DATABASE_TABLE,
                    columns,
                    selection,
                    null,
                    null,
                    null,
                    null
            );
            cursor.moveToFirst();
            if(cursor.getCount() > 0) ret = true;
            cursor.close();
            cursor = null;
        } catch (Exception e) {
           FirebaseCrashlytics.getInstance().recordException(e);
        }
        return  ret;
    }
}
