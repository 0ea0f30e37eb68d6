/*
 * Stores messages in the SQLite table mensajes, one row per message holding its text, a long
 * fecha, a trip id and two 0/1 flags. Rows are selected by fecha or by trip id, with the number
 * written straight into the SQL text. insertarMensaje trims old rows after each insert,
 * getMensajes returns every row newest first, and borrarTablaMensajes rebuilds the table from
 * DATABASE_CREATE. All methods except insertarMensaje and updateMensajeRespondido synchronize on
 * the instance.
 */
package ar.com.ixmerix.remisandroid.datos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ar.com.ixmerix.remisandroid.main.StartApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class DbMensajes extends Db 
{
	private static final String DATABASE_TABLE = "mensajes";
	/**
	 * Column names, used in the SQL text and as ContentValues keys.
	 */
	public static final String mensaje = "mensaje";
	public static final String fecha = "fecha";
	public static final String idViaje = "id_viaje";
	public static final String respondido = "respondido";
	public static final String responder = "responder";
	
	/**
	 * Booleans are stored as 1 or 0, and readers turn them back with != 0.
	 */
	public long insertarMensaje(Mensaje msg)
	{
		SQLiteDatabase db = StartApplication.getDatabase();
		ContentValues values = new ContentValues();
		values.put(fecha, msg.getFecha());
		values.put(mensaje, msg.getMensaje());
		values.put(idViaje, msg.getIdViaje());
		values.put(respondido, msg.isRespondido() ? 1 : 0);
		values.put(responder, msg.isResponder() ? 1 : 0);
		
		long rowid;
		// insert returns the new rowid, or -1 on failure. The trim below then deletes rowids under
		// max-50: with max 120 it removes rowid < 70 and keeps 70..120, which is 51 rows when the
		// rowids are contiguous.
		rowid = db.insert(DATABASE_TABLE, null, values);
		// ya que esta, elimina todos menos los 50 ultimos
		db.delete(DATABASE_TABLE, "rowid<((SELECT max(rowid) FROM mensajes)-50) ", null);
		return (rowid);
	}

	/**
	 * Removes every row with that exact fecha; returns true when at least one was deleted.
	 */
	public synchronized  boolean borrarMensaje(long msgFecha)
	{
		SQLiteDatabase db = StartApplication.getDatabase();
		return db.delete(DATABASE_TABLE, fecha + "=" + msgFecha, null) > 0;
	}

	/**
	 * Dropping and then creating empties the table and resets its columns to DATABASE_CREATE,
	 * discarding any column added later with addColumn.
	 */
	public synchronized void borrarTablaMensajes()
	{
		SQLiteDatabase db = StartApplication.getDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		db.execSQL(DATABASE_CREATE);
	}
	
	public synchronized ArrayList<Mensaje> getMensajes()
	{
		String[] columns = new String[] { fecha, mensaje, idViaje, respondido, responder };
		ArrayList<Mensaje> msgs = new ArrayList<Mensaje>();
		try
		{
			SQLiteDatabase db = StartApplication.getDatabase();
			// Sorted by fecha descending, newest first; if an exception occurs, the returned list
			// holds only the rows read before it.
			Cursor c = db.query(DATABASE_TABLE, columns, null, null, null, null, fecha+" desc");

			while (c.moveToNext())
			{
				Mensaje m = new Mensaje();
				// Indexes follow the columns array: 0 fecha, 1 mensaje, 2 id_viaje, 3 respondido,
				// 4 responder.
				m.setFecha(c.getLong(0));
				m.setMensaje(c.getString(1));
				m.setIdViaje(c.getLong(2));
				m.setRespondido(c.getInt(3) != 0);
				m.setResponder(c.getInt(4) != 0);
				
				msgs.add(m);
			}
			c.close();
		}
		catch (Exception e) 
		{
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		return msgs;
	}
	
	/**
	 * Devuelve el mensaje guardado con la fecha pasada como parametro
	 * 
	 * @param msgFecha
	 *            fecha del mensaje
	 * @return mensaje
	 */
	public synchronized Mensaje getMensaje(long msgFecha)
	{
		// The order differs from getMensajes: mensaje is index 0 and fecha index 1, and the reads
		// below follow that.
		String[] columns = { mensaje, fecha, idViaje, respondido, responder };
		Cursor c = null;
		Mensaje mensaje = null;
		try
		{
			SQLiteDatabase db = StartApplication.getDatabase();
			String where = DbMensajes.fecha + " = " + msgFecha;

			c = db.query(DATABASE_TABLE, columns, where, null, null, null, null);
			// With no matching row, the next getLong throws. The exception is recorded, the cursor
			// closed and null returned.
			c.moveToFirst();
			
			mensaje = new Mensaje();
			// If several rows share this fecha, only the first one returned is read.
			mensaje.setFecha(c.getLong(1));
			mensaje.setMensaje(c.getString(0));
			mensaje.setIdViaje(c.getLong(2));
			mensaje.setRespondido(c.getInt(3) != 0);
			mensaje.setResponder(c.getInt(4) != 0);
			
			c.close();
		}
		catch (Exception e) 
		{
			FirebaseCrashlytics.getInstance().recordException(e);
			if (c != null) c.close();
			mensaje = null;
		}
		return mensaje;
	}
	
	public synchronized int getReclamosTotal(long idViaje)
	{
		Cursor c = null;
		int valor = 0;
		
		// count(*) always returns exactly one row, so moveToFirst and getInt(0) work even with no
		// matches; SQLite LIKE ignores ASCII case, so "objeto perdido:..." also counts.
		c = StartApplication.getDatabase().rawQuery("SELECT count(*) FROM mensajes WHERE id_viaje="+ idViaje + " AND mensaje LIKE 'Objeto Perdido:%'", null);
		c.moveToFirst();
		
		valor = c.getInt(0);
		
		c.close();
		
		return valor;
	}

	public long updateMensajeRespondido(Mensaje msg)
	{
		SQLiteDatabase db = StartApplication.getDatabase();
		ContentValues values = new ContentValues();
		values.put(respondido, msg.isRespondido() ? 1 : 0);
		// Sets the flag on every message of that trip, not on one message, and returns the number
		// of rows changed.
		return db.update(DATABASE_TABLE, values, "id_viaje="+ msg.getIdViaje(), null);
	}
	
	/**
	 * "if not exists" makes this a no-op on an existing table; INTEGER holds the long fecha and
	 * the 0/1 flags.
	 */
	public static final String DATABASE_CREATE =
		"create table if not exists mensajes (" 
		+ mensaje + " TEXT,"
		+ fecha + " INTEGER,"
		+ idViaje + " INTEGER,"
		+ respondido + " INTEGER, " 
		+ responder + " INTEGER"
		+ ");";
	
	@Override
	public String getTabla()
	{
		// Lets the inherited Db methods act on this table.
		return DATABASE_TABLE;
	}
}
