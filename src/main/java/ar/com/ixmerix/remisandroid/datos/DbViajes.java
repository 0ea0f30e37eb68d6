/*
 * Stores trips in a local SQLite table named viajes and maps its rows to and from Viaje objects,
 * using the database from StartApplication.getDatabase(). insertarViaje adds a trip only when
 * getViaje finds no row with the same idViaje, then trims the table to its newest rows.
 * updateViaje rewrites every column of the matching row. getViaje, getViajes and getUltimoViaje
 * read with the same column order, so cursor index 0 is idViaje and 1 is fecha. All three report
 * query errors to Crashlytics and fall back to null or the list built so far. getTabla overrides
 * Db's method to return this table's name.
 */
package ar.com.ixmerix.remisandroid.datos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ar.com.ixmerix.remisandroid.main.StartApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class DbViajes extends Db {

    public static final String viaje = "viaje";
    public static final String fecha = "fecha";
    public static final String idViaje = "idviaje";
    public static final String direccion = "direccion";
    public static final String ubicacion = "ubicacion";
    public static final String detalle = "detalle";
    public static final String pago = "pago";
    public static final String pasajero = "pasajero";
    public static final String hora = "hora";
    public static final String ctacte = "ctacte";
    public static final String importe = "importe";
    public static final String destino = "destino";
    public static final String latitud = "latitud";
    public static final String longitud = "longitud";
    public static final String latitudDestino = "latitud_destino";
    public static final String longitudDestino = "longitud_destino";
    private static final String DATABASE_TABLE = "viajes";

    /**
     * fecha is an INTEGER that is read back with getLong and used for ordering, and the coordinate
     * columns are read with getDouble. idviaje has no key or unique constraint, so keeping one row
     * per trip depends on insertarViaje checking first.
     */
    public static final String DATABASE_CREATE =
            "create table if not exists "+DATABASE_TABLE+" ("+
                    viaje+" TEXT,"+
                    idViaje+" INTEGER,"+
                    fecha+" INTEGER,"+
                    direccion+" TEXT,"+
                    ubicacion+" TEXT,"+
                    detalle+" TEXT,"+
                    pago+" TEXT,"+
                    pasajero+" TEXT,"+
                    hora+" TEXT,"+
                    ctacte+" TEXT,"+
                    importe+" TEXT,"+
                    destino+" TEXT,"+
                    latitud+" NUMBER,"+
                    longitud+" NUMBER,"+
                    latitudDestino+" NUMBER,"+
                    longitudDestino+" NUMBER"+
                    ")";


    /**
     * Deletes every row whose idviaje matches and reports whether any row was removed.
     */
    public synchronized boolean borrarViaje(int idViaje){
        SQLiteDatabase db = StartApplication.getDatabase();
        return db.delete(DATABASE_TABLE, DbViajes.idViaje + "=" + idViaje, null) > 0;
    }

    /**
     * Drops and recreates the table, which removes all trips but leaves an empty table in place
     * for later queries.
     */
    public synchronized void borrarTablaViajes(){
        SQLiteDatabase db = StartApplication.getDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        db.execSQL(DATABASE_CREATE);
    }


    /**
     * Does nothing when a trip with the same idViaje is already stored, and does not update it.
     * getViaje also returns null after a query error, so such an error leads to an insert.
     */
    public void insertarViaje (Viaje v){
        if (getViaje(v.getIdViaje()) == null) {
            SQLiteDatabase db = StartApplication.getDatabase();
            ContentValues initialValues = new ContentValues();

            initialValues.put(DbViajes.viaje, v.getViaje());
            initialValues.put(DbViajes.fecha, v.getFecha());
            initialValues.put(DbViajes.idViaje, v.getIdViaje());
            initialValues.put(DbViajes.direccion, v.getDireccion());
            initialValues.put(DbViajes.ubicacion, v.getUbicacion());
            initialValues.put(DbViajes.detalle, v.getDetalle());
            initialValues.put(DbViajes.pago, v.getPago());
            initialValues.put(DbViajes.pasajero, v.getPasajero());
            initialValues.put(DbViajes.hora, v.getHora());
            initialValues.put(DbViajes.ctacte, v.getCtacte());
            initialValues.put(DbViajes.importe, v.getImporte());
            initialValues.put(DbViajes.destino, v.getDestino());
            initialValues.put(DbViajes.latitud, v.getLatitud());
            initialValues.put(DbViajes.longitud, v.getLongitud());
            initialValues.put(DbViajes.latitudDestino, v.getLatitudDestino());
            initialValues.put(DbViajes.longitudDestino, v.getLongitudDestino());

            db.insert(DATABASE_TABLE, null, initialValues);
            try {
                // Trims the table to the newest rows by rowid. For example, with max(rowid) 40
                // this deletes every rowid below 20, leaving at most 21 rows (20 to 40). A failure
                // in this cleanup is ignored, so the insert above still stands.
                db.delete(DATABASE_TABLE, "rowid<((SELECT max(rowid) FROM " + DATABASE_TABLE + ")-20) ", null);
            }catch(Exception e){}
        }
    }

    /**
     * Overwrites all columns of each row whose idviaje equals v.getIdViaje(), including idviaje
     * itself with its own value. Returns false when no such row exists, and no row is inserted in
     * that case.
     */
    public synchronized boolean updateViaje(Viaje v){
        SQLiteDatabase db = StartApplication.getDatabase();
        ContentValues args = new ContentValues();

        args.put(DbViajes.viaje, v.getViaje());
        args.put(DbViajes.fecha, v.getFecha());
        args.put(DbViajes.idViaje, v.getIdViaje());
        args.put(DbViajes.direccion, v.getDireccion());
        args.put(DbViajes.ubicacion, v.getUbicacion());
        args.put(DbViajes.detalle, v.getDetalle());
        args.put(DbViajes.pago, v.getPago());
        args.put(DbViajes.pasajero, v.getPasajero());
        args.put(DbViajes.hora, v.getHora());
        args.put(DbViajes.ctacte, v.getCtacte());
        args.put(DbViajes.importe, v.getImporte());
        args.put(DbViajes.destino, v.getDestino());
        args.put(DbViajes.latitud, v.getLatitud());
        args.put(DbViajes.longitud, v.getLongitud());
        args.put(DbViajes.latitudDestino,v.getLatitudDestino());
        args.put(DbViajes.longitudDestino,v.getLongitudDestino());
        return db.update(DATABASE_TABLE, args, idViaje + "=" + v.getIdViaje(), null) > 0;
    }

    /**
     * Cursor indexes follow the columns array, not the table definition: 0 is idviaje, 1 is fecha,
     * 2 is viaje, and so on up to 15 for longitud_destino. Only the first matching row is read.
     * The result is null when no row matches or the query fails.
     */
    public synchronized Viaje getViaje(long idViaje){
        String columns [] = {DbViajes.idViaje,DbViajes.fecha,DbViajes.viaje,DbViajes.direccion,DbViajes.ubicacion,DbViajes.detalle,
                DbViajes.pago,DbViajes.pasajero,DbViajes.hora,DbViajes.ctacte,DbViajes.importe,DbViajes.destino,
                DbViajes.latitud,DbViajes.longitud,DbViajes.latitudDestino,DbViajes.longitudDestino};
        // The long is joined directly into the WHERE text; for example, 57 gives " idviaje = 57".
        String selection = " "+DbViajes.idViaje+" = "+idViaje;
        Viaje viaje = null;
        Cursor cursor = null;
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
            if(cursor.getCount() > 0){
                viaje = new Viaje();
                viaje.setFecha(cursor.getLong(1));
                viaje.setIdViaje(cursor.getInt(0));
                viaje.setViaje(cursor.getString(2));
                viaje.setDireccion(cursor.getString(3));
                viaje.setUbicacion(cursor.getString(4));
                viaje.setDetalle(cursor.getString(5));
                viaje.setPago(cursor.getString(6));
                viaje.setPasajero(cursor.getString(7));
                viaje.setHora(cursor.getString(8));
                viaje.setCtacte(cursor.getString(9));
                viaje.setImporte(cursor.getString(10));
                viaje.setDestino(cursor.getString(11));
                viaje.setLatitud(cursor.getDouble(12));
                viaje.setLongitud(cursor.getDouble(13));
                viaje.setLatitudDestino(cursor.getDouble(14));
                viaje.setLongitudDestino(cursor.getDouble(15));
            }
            cursor.close();
            cursor = null;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return  viaje;
    }

    /**
     * Returns every stored trip with the newest fecha first, using the same index mapping as
     * getViaje. The list is empty when the table has no rows. If the query fails part way, the
     * list holds whatever rows were read before the error.
     */
    public synchronized ArrayList<Viaje> getViajes(){
        String columns [] = {DbViajes.idViaje,DbViajes.fecha,DbViajes.viaje,DbViajes.direccion,DbViajes.ubicacion,DbViajes.detalle,
                DbViajes.pago,DbViajes.pasajero,DbViajes.hora,DbViajes.ctacte,DbViajes.importe,DbViajes.destino,
                DbViajes.latitud,DbViajes.longitud,DbViajes.latitudDestino,DbViajes.longitudDestino};
        ArrayList<Viaje> viajesList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = StartApplication.getDatabase().query(
                    DATABASE_TABLE,
                    columns,
                    null,
                    null,
                    null,
                    null,
                    "fecha desc"
            );
            // moveToNext on a fresh cursor moves to the first row, so the loop needs no
            // moveToFirst call before it.
            while (cursor.moveToNext()) {
                Viaje viaje = new Viaje();
                viaje.setFecha(cursor.getLong(1));
                viaje.setIdViaje(cursor.getInt(0));
                viaje.setViaje(cursor.getString(2));
                viaje.setDireccion(cursor.getString(3));
                viaje.setUbicacion(cursor.getString(4));
                viaje.setDetalle(cursor.getString(5));
                viaje.setPago(cursor.getString(6));
                viaje.setPasajero(cursor.getString(7));
                viaje.setHora(cursor.getString(8));
                viaje.setCtacte(cursor.getString(9));
                viaje.setImporte(cursor.getString(10));
                viaje.setDestino(cursor.getString(11));
                viaje.setLatitud(cursor.getDouble(12));
                viaje.setLongitud(cursor.getDouble(13));
                viaje.setLatitudDestino(cursor.getDouble(14));
                viaje.setLongitudDestino(cursor.getDouble(15));
                viajesList.add(viaje);
            }
            cursor.close();
            cursor = null;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return  viajesList;
    }

    /**
     * Picks the trip with the greatest fecha through a subquery. When several rows share that
     * fecha, only the first row the cursor returns is used. An empty table makes max(fecha) NULL,
     * so no row matches and the method returns null.
     */
    public synchronized Viaje getUltimoViaje(){

        Viaje viaje=null;
        Cursor cursor = null;
        try {
            // The select list uses the same order as the columns array in getViaje, so the
            // index-based reads below map to the same fields.
            String sql = "SELECT "+
                    idViaje+","+
                    fecha+","+
                    DbViajes.viaje+","+
                    direccion+","+
                    ubicacion+","+
                    detalle+","+
                    pago+","+
                    pasajero+","+
                    hora+","+
                    ctacte+","+
                    importe+","+
                    destino+","+
                    latitud+","+
                    longitud+","+
                    latitudDestino+","+
                    longitudDestino+" FROM "+DATABASE_TABLE+" WHERE fecha=(SELECT max(fecha) FROM "+DATABASE_TABLE+")";
            cursor = StartApplication.getDatabase().rawQuery(sql,null);

            cursor.moveToFirst();
            if(cursor.getCount() > 0){
                viaje = new Viaje();
                viaje.setFecha(cursor.getLong(1));
                viaje.setIdViaje(cursor.getInt(0));
                viaje.setViaje(cursor.getString(2));
                viaje.setDireccion(cursor.getString(3));
                viaje.setUbicacion(cursor.getString(4));
                viaje.setDetalle(cursor.getString(5));
                viaje.setPago(cursor.getString(6));
                viaje.setPasajero(cursor.getString(7));
                viaje.setHora(cursor.getString(8));
                viaje.setCtacte(cursor.getString(9));
                viaje.setImporte(cursor.getString(10));
                viaje.setDestino(cursor.getString(11));
                viaje.setLatitud(cursor.getDouble(12));
                viaje.setLongitud(cursor.getDouble(13));
                viaje.setLatitudDestino(cursor.getDouble(14));
                viaje.setLongitudDestino(cursor.getDouble(15));
            }
            cursor.close();
            cursor = null;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return  viaje;
    }

    /**
     * Overrides Db's getTabla to return this table's name.
     */
    @Override
    public String getTabla() {
        return DATABASE_TABLE;
    }
}
