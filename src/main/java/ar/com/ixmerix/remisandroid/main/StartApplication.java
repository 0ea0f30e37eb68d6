package ar.com.ixmerix.remisandroid.main;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ar.com.ixmerix.remisandroid.datos.DbMensajes;
import ar.com.ixmerix.remisandroid.datos.DbTelefonos;
import ar.com.ixmerix.remisandroid.datos.DbViajes;
import ar.com.ixmerix.remisandroid.datos.Posiciones;

import com.google.firebase.FirebaseApp;

/**
 * Application class. Keeps the application context and gives the one database that the table
 * classes of datos share, and tells whether the device is connected now.
 */
public class StartApplication extends Application {

    private static final String DATABASE_NAME = "remisandroid.db";
    private static final int DATABASE_VERSION = 1;

    private static Context context;
    private static DatabaseHelper databaseHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        context = getApplicationContext();
        databaseHelper = new DatabaseHelper(context);
    }

    public static SQLiteDatabase getDatabase() {
        return databaseHelper.getWritableDatabase();
    }

    /**
     * Whether the device has an active network connection now.
     */
    public static boolean getConectado() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DbMensajes.DATABASE_CREATE);
            db.execSQL(DbViajes.DATABASE_CREATE);
            db.execSQL(DbTelefonos.DATABASE_CREATE);
            db.execSQL(new Posiciones().createTable());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
