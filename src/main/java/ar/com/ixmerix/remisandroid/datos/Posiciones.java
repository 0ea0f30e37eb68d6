/*
 * Queues location fixes in a local SQLite table named Posiciones. insertarPosicion appends a
 * Posicion, and getNextPosicion returns the oldest stored row as a Posicion carrying its rowid.
 * Calling borrarPosicion with that rowid removes the row, so reading and then deleting in that
 * order drains the table first in, first out. createTable builds the schema from the same
 * column-name fields that the reads and writes use.
 */
package ar.com.ixmerix.remisandroid.datos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ar.com.ixmerix.remisandroid.main.StartApplication;

public class Posiciones extends Db {

    String latitud = "latitud";
    String longitud = "longitud";
    String velocidad = "velocidad";
    String angulo = "angulo";
    String altitud = "altitud";
    String precision = "precision";
    String fecha = "fecha";
    String ROWID = "rowid";
    String bateria = "bateria";

    /**
     * rowid is declared integer primary key autoincrement, so each insert gets a larger id than
     * any earlier one. This is what lets getNextPosicion find the oldest row by ordering on rowid.
     */
    public String createTable() {
        return "create table if not exists " + getTabla() + " (" + ROWID +
                " integer primary key autoincrement," + latitud + " FLOAT," +
                longitud + " FLOAT," + velocidad + " FLOAT," +
                angulo + " FLOAT," + altitud + " FLOAT," +
                precision + " FLOAT," + fecha + " FLOAT," + bateria + " INTEGER);";
    }

     /**
      * Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails. The time is
      * stored in a FLOAT column and read back with getLong.
      */
     public long insertarPosicion(Posicion p, int idviaje) {
        SQLiteDatabase db = StartApplication.getDatabase();
        ContentValues values = new ContentValues();
        values.put(latitud, p.getLatitude());
        values.put(longitud, p.getLongitude());
        values.put(velocidad, p.getSpeed());
        values.put(angulo, p.getBearing());
        values.put(altitud, p.getAltitude());
        values.put(precision, p.getAccuracy());
        values.put(fecha, p.getTime());
        values.put(bateria, p.getBateria());
        return db.insert(getTabla(), null, values);
    }

    public synchronized Posicion getNextPosicion() {
        Posicion ret = null;
        Cursor cursor = null;
        try {
            // Passing null for the columns selects all of them, and ordering by rowid with limit
            // "1" returns only the oldest row.
            cursor = StartApplication.getDatabase().query(
                    getTabla(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    ROWID,
                    "1"
            );
            if (cursor.moveToFirst()) {
                ret = new Posicion("currenPosition");
                ret.setRowId(cursor.getLong(cursor.getColumnIndexOrThrow(ROWID)));
                ret.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(latitud)));
                ret.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(longitud)));
                ret.setSpeed(cursor.getFloat(cursor.getColumnIndexOrThrow(velocidad)));
                ret.setBearing(cursor.getFloat(cursor.getColumnIndexOrThrow(angulo)));
                ret.setAltitude(cursor.getDouble(cursor.getColumnIndexOrThrow(altitud)));
                ret.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow(precision)));
                ret.setTime(cursor.getLong(cursor.getColumnIndexOrThrow(fecha)));
                ret.setBateria(cursor.getInt(cursor.getColumnIndexOrThrow(bateria)));
            }
        } catch (Exception e) {
            // Any failure is logged and leaves ret null, which is the same result as an empty
            // table. The finally block closes the cursor in either case.
            Log.wtf("Posiciones.getNextPosicion", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return ret;
    }

    public synchronized boolean borrarPosicion(long rowid) {
        SQLiteDatabase db = StartApplication.getDatabase();
        return db.delete(getTabla(), (ROWID + "=" + rowid), null) > 0;
    }

    @Override
    public String getTabla() {
        return "Posiciones";
    }
}
