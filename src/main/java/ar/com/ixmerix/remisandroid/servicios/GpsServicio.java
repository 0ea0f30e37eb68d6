/*
 * Foreground service that requests high-accuracy fused location updates and passes every fix to
 * printPosition. A watchdog thread checks every three minutes whether fechaPosicion has gone stale
 * and, if so, sends the last position and re-registers updates on the handler's thread. A
 * heartbeat runnable repeats every 10 s, holding a partial wake lock and sending a wakeup
 * broadcast. onCreate and onStartCommand both go through iniciarServicio, and binding reconnects
 * the GPS too.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

public class GpsServicio extends GpsStrategy {
    private static final int NotificationID = 224316;

    private Esperando esperando;
    /**
     * Created on the thread running onCreate; conectarGPS retries and heartbeat repeats are posted
     * here so they run on that looper.
     */
    private Handler handler;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private PendingIntent wakeupIntent;

    private GoogleApiClient mGoogleApiClient;
    private LocationCallback locationCallback;
    LocationRequest mLocationRequest;

    /**
     * Asks for a fix about every 10 000 ms but accepts them as often as every 2 000 ms.
     */
    private long UPDATE_INTERVAL = 1 * 10000;  /* 10 secs */
    private long FASTEST_INTERVAL = 2000; /* 2 sec */

    private boolean isRecording = true;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new GpsBinder();

    public class GpsBinder extends Binder {
        /**
         * Every bind re-registers location updates before returning the service.
         */
        public GpsServicio getService() {
            conectarGPS();
            return GpsServicio.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        configuracion = new Configuracion(getApplicationContext());

        new NotificationForegroundOreo().startNotificationForeground(this, NotificationID, getString(R.string.app_name), "GPS Activado");

        // Same action that GpsJobIntentService broadcasts on each run.
        registerReceiver(apagarTodo, new IntentFilter("ar.com.ixmerix.chofer.servicios.Start.receiver"));

        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);


        handler = new Handler();
        // From Android O upward the wakeup PendingIntent is created immutable; older versions pass
        // no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wakeupIntent = PendingIntent.getBroadcast(getBaseContext(), 0, new Intent("com.android.internal.location.ALARM_WAKEUP"), PendingIntent.FLAG_IMMUTABLE);
        }else{
            wakeupIntent = PendingIntent.getBroadcast(getBaseContext(), 0, new Intent("com.android.internal.location.ALARM_WAKEUP"), 0);
        }


        // 1. Create a System wake lock to have the device to not deep sleep
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Always acquired with a timeout in conectarGPS and heartbeat, so it lapses on its own;
        // onDestroy releases it if still held.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK ,"remisandroid:GpsServicio");

        iniciarServicio();

        //Runnables to check wake alarm
        new Thread(heartbeat).start();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        iniciarServicio();

        return START_STICKY;
    }

    /**
     * Synchronized because onCreate and onStartCommand can both call it; the old watchdog is told
     * to stop before a new one starts, so only one keeps looping.
     */
    private synchronized void iniciarServicio() {
        if (handler == null) {
            handler = new Handler();
        }
        if (esperando == null) {
            esperando = new Esperando();
        }else {
            esperando.detener();
            esperando = new Esperando();
        }
        esperando.start();
        conectarGPS();
    }

    @Override
    public void desconectarGPS() {
        // Clears the stored fix to 0.0 and resets primera before unregistering the callback.
        primera = false;
        latitud = 0.0;
        longitud = 0.0;
        velocidad = 0.0;
        if (locationCallback != null) {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        }
    }

    @Override
    protected void conectarGPS() {
        // 10 s timeout keeps the CPU awake while updates are being re-registered.
        wakeLock.acquire(10*1000);

        // Unregisters the previous callback so fixes are not delivered twice after a reconnect.
        if (locationCallback != null) {
            desconectarGPS();
            locationCallback = null;
        }

        if (locationCallback == null) {
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    Location location = result.getLastLocation();

                    printPosition(location.getLatitude(), location.getLongitude(), location.getSpeed(), location.getBearing(), location.getAccuracy(), "FINE");
                }
            };
        }

        // Without fine or coarse permission it returns early, leaving the new callback
        // unregistered until a later conectarGPS call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED){
                return;
            }
        }

        // Fixes arrive on the calling thread's looper, which is why the watchdog posts this call
        // to the handler instead of calling it directly.
        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper());

    }

    private class Esperando extends Thread {
        private boolean running = true;

        /**
         * Clears the flag and wakes run, which makes one last check before exiting the loop.
         */
        public synchronized void detener(){
            running = false;
            this.notify();
        }

        public synchronized void run() {
            while (running) {
                try {
                    // Sleeps three minutes, or less if detener notifies.
                    this.wait(3 * 60000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Date fecha = fechaPosicion;
                // Stale means more than 180 000 ms old: with a fix at 10:00:00, a check at
                // 10:03:01 triggers a resend and a reconnect.
                if (fechaPosicion != null && fechaPosicion.getTime() + (3 * 60000) < (new Date()).getTime()) {

                    sendLastPrintPosition();

                    if (locationCallback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                conectarGPS();
                            }
                        });
                    }

                }
            }
        }
    }

    /**
     * Its first run is on the thread started in onCreate; later runs are posted to the handler
     * every 10 s.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isRecording && powerManager != null) {
                    try {
                        wakeLock.acquire(10000);
                        // Each send broadcasts the wakeup action while the 10 s wake lock is held.
                        wakeupIntent.send();
                    }catch (SecurityException | PendingIntent.CanceledException SE) {
                        Log.e("GpsServicio", "Error acquire", SE);
                    }
                }
            } finally {
                // Re-posting in finally keeps the cycle going even when the send fails.
                if ( handler != null) {
                    handler.postDelayed(this, 1000 * 10);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (esperando != null) {
            esperando.detener();
        }
        // Stops the 10 s heartbeat from being re-posted; the watchdog exits after detener.
        handler.removeCallbacks(heartbeat);

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

}
