/*
 * Base for table helpers: a subclass names its table through getTabla and gets drop, empty, column
 * check and column add, all run on the shared database from StartApplication.getDatabase.
 * borrarTabla, limpiarTabla and addColumn catch and log any failure instead of throwing, while
 * columnExists lets exceptions through.
 */
package ar.com.ixmerix.remisandroid.datos;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ar.com.ixmerix.remisandroid.main.StartApplication;

public abstract class Db
{
	public abstract String getTabla();
	
	/**
	 * Only drops the table; it must be created again before any insert or query against it.
	 */
	public void borrarTabla()
	{
		try
		{
			SQLiteDatabase db = StartApplication.getDatabase();			
			
			StringBuffer sb = new StringBuffer();
			
			sb.append("DROP TABLE IF EXISTS ");
			sb.append(getTabla());
			         	
			db.execSQL(sb.toString());         
		}
		catch (Exception e)
		{
			Log.wtf("Db.borrarTabla()", e);
		}
	}
	
	public void limpiarTabla()
	{
		try
		{
			SQLiteDatabase db = StartApplication.getDatabase();
			// A null where clause deletes every row but keeps the table and its columns.
			db.delete(getTabla(), null, null);
		}
		catch (Exception e)
		{
			Log.wtf("Db.limpiarTabla()", e);
		}
	}
	
	/**
	 * Indica si la tabla tiene una columna con el nombre dado.
	 */
	public boolean columnExists(String column)
	{
		SQLiteDatabase db = StartApplication.getDatabase();
		Cursor cursor = db.rawQuery("PRAGMA table_info("+ getTabla() +")", null);
		cursor.moveToFirst();
		
		boolean exists = false;
		// The do-while reads the first row before testing, so for a table that does not exist the
		// cursor is empty and getString throws.
		do
		{
			String columnName = cursor.getString(1);
			if(columnName.equals(column))
				exists = true;
		}
		while(cursor.moveToNext());
		cursor.close();
		
		return exists;
	}
	
	/**
	 * Agrega una columna a la tabla, por ejemplo:
	 * alter table MOVIL add column valor varchar(15);
	 */
	public void addColumn(String columnName, String columnType)
	{
		try
		{
			SQLiteDatabase db = StartApplication.getDatabase();
			StringBuilder sb = new StringBuilder();
			sb.append("ALTER TABLE ")
			.append(getTabla())
			.append(" ADD COLUMN ")
			.append(columnName)
			.append(" ")
			.append(columnType);
			
			// SQLite rejects adding a column that already exists; that error is only logged at
			// debug level, so check with columnExists first.
			db.execSQL(sb.toString());
		}
		catch (Exception e)
		{
			Log.d(this.getClass().getCanonicalName(), "Error", e);
		}
	}
}
