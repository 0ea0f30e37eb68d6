package ar.com.ixmerix.remisandroid.servicios;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.pantallas.DriverProfileDataUpdated;
import ar.com.ixmerix.remisandroid.utiles.Https;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Keeps the driver's profile: name (NombreChofer), picture (cache file profile_driver.png, the one
 * LoginScreen deletes at login and FotoChofer writes) and linked Google account
 * (GOOGLE_EMAIL / GOOGLE_UUID).
 *
 * On each "DirverProfileData.RECEIVER_UPDATEDATA" broadcast, and when started, the profile is
 * fetched from the central if "DirverProfileData.MESSAGE_UPDATEDATA" is true or the last fetch
 * (UltimoUpdatePerfil, which LoginScreen clears) is more than a day old; then the listeners are
 * told dataUpdated() and googleChange() on the main thread.
 *
 * Request: POST https://app.servidor.example/chofer/perfil.php
 *          dni=USUARIO&imei=imei&licencia=QR_CHOFER (form-urlencoded).
 * Reply:   {"nombre":"Juan Perez","foto":"base64 of a PNG, or empty to keep the current one",
 *           "google":"account email, or empty","googleuuid":"account uuid, or empty"}
 */
public class DriverProfileData extends Service {
    public static final String RECEIVER_UPDATEDATA = "DirverProfileData.RECEIVER_UPDATEDATA";
    public static final String MESSAGE_UPDATEDATA = "DirverProfileData.MESSAGE_UPDATEDATA";
    private static final String URL_PERFIL = "https://app.servidor.example/chofer/perfil.php";
    private static final String ARCHIVO_FOTO = "profile_driver.png";
    private static final long UN_DIA = 24 * 60 * 60 * 1000L;

    private static final ArrayList<DriverProfileDataUpdated> listeners = new ArrayList<>();
    private static String nombre = "";
    private static String googleAccount = "";
    private static Bitmap picture;

    private Configuracion conf;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            actualizar(intent.getBooleanExtra(MESSAGE_UPDATEDATA, false));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        conf = new Configuracion(this);
        nombre = conf.getString("NombreChofer");
        googleAccount = conf.getString("GOOGLE_EMAIL");
        registerReceiver(receiver, new IntentFilter(RECEIVER_UPDATEDATA));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        actualizar(false);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void addListener(DriverProfileDataUpdated listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static String getName() {
        return nombre;
    }

    public static String getGoogleAccount() {
        return googleAccount;
    }

    /**
     * With desdeArchivo the stored picture file is read now (what a screen shows before any
     * update arrives); without it, the picture of the last update, or the file if there was none.
     * Null when there is no picture.
     */
    public static Bitmap getPicture(Context context, boolean desdeArchivo) {
        if (desdeArchivo || picture == null) {
            return leerFoto(context);
        }
        return picture;
    }

    private static Bitmap leerFoto(Context context) {
        File f = new File(context.getCacheDir() + "/" + ARCHIVO_FOTO);
        if (!f.exists()) return null;
        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    private void actualizar(final boolean forzar) {
        new Thread() {
            @Override
            public void run() {
                long ultimo = 0;
                try {
                    ultimo = Long.parseLong(conf.getString("UltimoUpdatePerfil"));
                } catch (Exception e) {
                }
                if (forzar || ultimo + UN_DIA < System.currentTimeMillis()) {
                    pedirPerfil();
                }
                picture = leerFoto(DriverProfileData.this);
                nombre = conf.getString("NombreChofer");
                googleAccount = conf.getString("GOOGLE_EMAIL");
                avisar();
            }
        }.start();
    }

    private void pedirPerfil() {
        String params = "dni=" + Uri.encode(conf.getString("USUARIO"))
                + "&imei=" + Uri.encode(conf.getString("imei"))
                + "&licencia=" + Uri.encode(conf.getString("QR_CHOFER"));
        String respuesta = new Https(this).downloadString(URL_PERFIL, params, null);
        try {
            JSONObject json = new JSONObject(respuesta);
            conf.setString("NombreChofer", json.optString("nombre", ""));
            String foto = json.optString("foto", "");
            if (foto.length() > 0) {
                byte[] png = Base64.decode(foto, Base64.DEFAULT);
                FileOutputStream out = new FileOutputStream(new File(getCacheDir() + "/" + ARCHIVO_FOTO));
                out.write(png);
                out.close();
            }
            conf.setString("GOOGLE_EMAIL", json.optString("google", ""));
            conf.setString("GOOGLE_UUID", json.optString("googleuuid", ""));
            conf.setString("UltimoUpdatePerfil", Long.toString(System.currentTimeMillis()));
        } catch (Exception e) {
            Log.e("DriverProfileData", "pedirPerfil", e);
        }
    }

    private void avisar() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (DriverProfileDataUpdated listener : listeners) {
                        listener.dataUpdated();
                        listener.googleChange();
                    }
                }
            }
        });
    }
}
