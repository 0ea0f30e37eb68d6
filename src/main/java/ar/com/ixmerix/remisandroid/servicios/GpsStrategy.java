/*
 * Base Android service that turns location fixes delivered by a subclass into filtered position
 * reports. Subclasses implement conectarGPS and desconectarGPS and pass each fix to printPosition.
 * printPosition drops repeated or implausibly fast fixes and adds up the distance travelled. When
 * distance or elapsed time passes a threshold, it broadcasts the fix inside the app and sends a
 * text message through a bound EnviarMensajesServicio. The binding is made on demand: a send
 * attempt while unbound calls bindEnviar, and the connection callback then sends the last
 * position. changeStrategy rescales the thresholds used by shouldReport and the keep-alive
 * interval.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import ar.com.ixmerix.remisandroid.BuildConfig;
import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.datos.Posicion;
import ar.com.ixmerix.remisandroid.datos.Posiciones;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.remoto.MensajeQueue;
import ar.com.ixmerix.remisandroid.utiles.StringFunctions;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public abstract class GpsStrategy extends Service {
    public static final String GPS_INICIAR ="iniciar";
    public static final String GPS_APAGAR ="apagar";
    /**
     * Action of the in-app broadcast built by notifyGpsListeners; GPSJSONMESSAGE is the extra that
     * carries the JSON text, whose keys are the GPS_ names below.
     */
    public static String GPSRECEIVER = "ar.com.ixmerix.movitaxichofer.gpsreceiver";
    public static String GPSJSONMESSAGE = GPSRECEIVER +".jsonmessage";
    public static String GPSPLAINDATA = GPSRECEIVER +".PLAINDATA";
    public static String GPS_LATITUD ="latitud";
    public static String GPS_LONGITUD ="longitud";
    public static String GPS_VELOCIDAD ="velocidad";
    public static String GPS_ANGULO ="angulo";
    public static String GPS_PRECISION ="precision";
    public static String GPS_KMS ="kms";
    public static String GPS_FECHA ="fecha";
    public static String GPS_TIPO ="tipo";
    public static String ERROR_GPS="ERROR_GPS";
    /**
     * Levels accepted by changeStrategy; any other value, GPS_APAGADO included, leaves the
     * thresholds and keep-alive unchanged.
     */
    public static int GPS_BAJA=0;
    public static int GPS_MEDIA=1;
    public static int GPS_ALTA=2;
    public static int GPS_APAGADO=-1;
    /**
     * Set only in onServiceConnected and usable only while enviarBound is true.
     */
    private EnviarMensajesServicio enviarService;
    private boolean enviarBound;
    private int metros_sesenta = 100; // Dado 2 posiciones diferentes solo se enviara a 60 km/h si la distancia es mayor a 100 mts
    private int metros_noventa =200; // De 60 a 90 km/
    private int metros_maxima =1000; // De 90 para arriba.
    /**
     * 180000 ms, that is three minutes, until changeStrategy replaces it; read through
     * getKeepAlive.
     */
    private long keep_alive = 180000L;
    /**
     * location is the newest fix; lastLocation is the last stored one that shouldReport and
     * isGpsWorking compare against.
     */
    private Posicion location =new Posicion("UbicacionEnviada");
    private Posicion lastLocation =new Posicion("UltimaUbicacion");
    protected Configuracion configuracion;
    /**
     * Fields below hold the last accepted fix from printPosition, with speed in km/h; latEnviada
     * and lonEnviada hold the last sent point, where zero means nothing sent yet, and
     * fechaPosicion holds the time of the last send.
     */
    protected double kmRecorridos = 0;
    protected boolean primera;
    protected double precision = 0;
    protected double longitud = 0;
    protected double latitud = 0;
    protected double velocidad = 0;
    protected double direccion;
    protected double latEnviada;
    protected double lonEnviada;
    protected Date fechaPosicion;
    /**
     * Counts accepted fixes in panic mode, so that every third one sends a message.
     */
    private int espera =0;
    /**
     * Example: 25 m/s becomes 90 km/h.
     */
    private static float getVelocidad(float speed) {
        return speed * 3.6F; // m/s a km/h
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static final String FILTRO = "ar.com.ixmerix.agpstracking.servicios.GpsStrategy";
    protected List<GpsServicioChangeListener> gpsChangeListener = new ArrayList<GpsServicioChangeListener>();

    @Override
    public void onCreate() {
        // printPosition and enviarMensaje both read configuracion, so neither works before
        // onCreate has run.
        configuracion = new Configuracion(this);
    }

    public void setLocation(Posicion location) {
        this.location = location;
    }
    /**
     * Also persists the position together with the kms value through Posiciones.
     */
    public void setLastLocation(Posicion location,int kms) {
        this.lastLocation = location;
        new Posiciones().insertarPosicion(location,kms);
    }

    public Posicion getLastLocation(){
        return this.lastLocation;
    }


    public Posicion getLocation(){
        return this.location;
    }

    public long getKeepAlive() {
        return keep_alive;
    }

    /**
     * Reports only fixes more accurate than 50 m, and the required distance grows with speed. With
     * the default thresholds, a fix at 20 m/s (72 km/h) must be at least 200 m from lastLocation.
     * Exactly 60 km/h still counts as the first band. A null location gives false.
     */
    public boolean shouldReport() {
        if(location != null && location.getAccuracy() < 50 ){ //Solo si la precision es mejor a 50 mts
            double distancia = distanciaEntre(lastLocation.getLatitude(), lastLocation.getLongitude(),location.getLatitude(), location.getLongitude());
            if ((distancia >= metros_sesenta && getVelocidad(location.getSpeed()) >= 0 && getVelocidad(location.getSpeed()) <= 60) ||
            (distancia >= metros_noventa  && getVelocidad(location.getSpeed())  > 60 && getVelocidad(location.getSpeed()) <= 90 )||
            (distancia >= metros_maxima && getVelocidad(location.getSpeed()) > 90)    ){
                return true;
            } else {
                return false;
            }
        }
        return false;

    }

        /**
         * Result is in meters, from Location.distanceTo; the empty provider name is irrelevant to
         * the computation.
         */
        public double distanciaEntre(double lat1,double lng1, double lat2,double lng2) {
            Location locationA = new Location("");
            locationA.setLatitude(lat1);
            locationA.setLongitude(lng1);
            Location locationB = new Location("");
            locationB.setLatitude(lat2);
            locationB.setLongitude(lng2);
            return locationA.distanceTo(locationB);
    }

    abstract protected void   conectarGPS();
    abstract protected void   desconectarGPS();

    /**
     * Example for GPS_BAJA: reports need 500, 1000 or 10000 m depending on speed, and keep_alive
     * becomes 20 times KEEPALIVEBASE seconds, expressed in ms.
     */
    public void changeStrategy(int tipo) {
            if(tipo==GPS_BAJA){
                metros_sesenta = 500;
                metros_noventa = 1000;
                metros_maxima = 10000;
                keep_alive = 20 * (BuildConfig.KEEPALIVEBASE*1000);
            } else if (tipo==GPS_MEDIA){
                metros_sesenta = 300;
                metros_noventa = 500;
                metros_maxima = 3000;
                keep_alive = 10 * (BuildConfig.KEEPALIVEBASE*1000);
            } else if (tipo==GPS_ALTA){
                metros_sesenta = 100;
                metros_noventa = 200;
                metros_maxima = 1000;
                keep_alive = 3 * (BuildConfig.KEEPALIVEBASE*1000);
            }
    }

    /**
     * Broadcast limited to this package, with speed in km/h and accuracy under "Pre".
     */
    public Intent getMapaIntent(){
        Intent intent = new Intent();
        intent.setAction(FILTRO); //filtro de salida
        intent.setPackage(getPackageName());
        intent.putExtra("respuesta", "respuesta");
        intent.putExtra("Latitud", location.getLatitude());
        intent.putExtra("Longitud", location.getLongitude());
        intent.putExtra("Velocidad", (getVelocidad(location.getSpeed() )));
        intent.putExtra("Angulo", location.getBearing());
        intent.putExtra("Altitud", location.getAltitude());
        intent.putExtra("Pre", location.getAccuracy());
        return intent;
    }

    public  Intent getReportIntent(Intent intent) {
        return getReportIntent(intent,location);
    }
    /**
     * Accuracy goes under PRE, while the ACU extra is always the string "0"; speed is converted to
     * km/h.
     */
    public  static  Intent getReportIntent(Intent intent,Posicion pos) {
        intent.putExtra("Tracker_repotar_service.LATITUD", pos.getLatitude());
        intent.putExtra("Tracker_repotar_service.LONGITUD", pos.getLongitude());
        intent.putExtra("Tracker_repotar_service.VEL",getVelocidad(pos.getSpeed()));
        intent.putExtra("Tracker_repotar_service_ACU","0");
        intent.putExtra("Tracker_repotar_service.ANG", pos.getBearing());
        intent.putExtra("Tracker_repotar_service.ALT", pos.getAltitude());
        intent.putExtra("Tracker_repotar_service.RTC", (pos.getTime()));
        intent.putExtra("Tracker_repotar_service.PRE", pos.getAccuracy());
        intent.putExtra("Tracker_repotar_service_BAT", pos.getBateria());
        return intent;
    }

    /**
     * Returns the LOCATION_MODE setting, or 0 (the same value as LOCATION_MODE_OFF) when the
     * setting does not exist.
     */
    public int getLocationMode(Context context) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }




    /**
     * True when any of accuracy, position, bearing or speed differs from lastLocation, or when
     * speed is zero; an identical fix with nonzero speed reads as a stuck receiver.
     */
    public boolean isGpsWorking() {
        if(location.getAccuracy() != lastLocation.getAccuracy() ||
                location.getLatitude() != lastLocation.getLatitude() ||
                location.getLongitude() != lastLocation.getLongitude() ||
                location.getBearing() != lastLocation.getBearing()  ||
                location.getSpeed() != lastLocation.getSpeed()  ||
                location.getSpeed()==0)

            return true;
        else return false;
    }
    /**
     * Comma order is lat, lon, km/h, direction, km travelled, date, precision; the date is empty
     * until fechaPosicion is first set.
     */
    public String getLastPrintPosition(){
        String fecha="";
        if(fechaPosicion!=null)
            fecha = StringFunctions.dateToString(fechaPosicion.getTime(),true);


        return  latitud+","+longitud+","+velocidad+","+direccion+","+kmRecorridos+","+fecha+","+precision;
    }
    /**
     * Sends the last position, as "1,..." or "55,..." in panic mode. It also restarts the
     * two-minute timer that printPosition checks.
     */
    public void sendLastPrintPosition() {
        String mensaje = "1," + getLastPrintPosition();
        if(Start.panico)
            mensaje = "55," + getLastPrintPosition();
        // Setting this time makes printPosition's two-minute rule and its speed filter count from
        // this send.
        fechaPosicion = new Date();
        enviarMensaje(mensaje);
    }

    public double getLatitud(){
        return latitud;
    }
    public double getLongitud(){
        return longitud;
    }
    /**
     * Sends only while bound and while "logueado" is true. When unbound, it starts a binding and
     * this message is not sent. When bound but not logged in, the message is dropped.
     */
    private void enviarMensaje(String mensaje) {
        if(enviarBound && configuracion.getBoolean("logueado")) {
            MensajeQueue mensajeQueue = new MensajeQueue();
            mensajeQueue.setMensaje(mensaje);
            mensajeQueue.setTipo(2);
            enviarService.enviarMensaje(mensajeQueue,true);
        } else {
            if(!enviarBound)
                bindEnviar();
        }
    }
    /**
     * Packs the values into JSON under the GPS_ keys and broadcasts them inside the package; if
     * building the JSON fails, the error is logged and nothing is broadcast.
     */
    protected void notifyGpsListeners(double latitud, double longitud, double velocidad, double angulo, float precision, double kms,String fecha,String tipo) {

        Intent intent = new Intent();
        intent.setAction(GPSRECEIVER); //filtro de salida
        intent.setPackage(getPackageName());
        JSONObject jsonGPS = new JSONObject();
        try{
            jsonGPS.put(GPS_LATITUD,latitud);
            jsonGPS.put(GPS_LONGITUD,longitud);
            jsonGPS.put(GPS_VELOCIDAD,velocidad);
            jsonGPS.put(GPS_ANGULO,angulo);
            jsonGPS.put(GPS_PRECISION,precision);
            jsonGPS.put(GPS_KMS,kms);
            jsonGPS.put(GPS_FECHA,fecha);
            jsonGPS.put(GPS_TIPO,tipo);
            intent.putExtra(GPSJSONMESSAGE, jsonGPS.toString());
            this.sendBroadcast(intent);
        }catch (Exception e){
            Log.wtf("GpsStrategy",e);
        }


    }
    /**
     * velocidad arrives in m/s and is stored in km/h; nothing happens unless "logueado" is true.
     */
    protected void printPosition(double latitud, double longitud, double velocidad, double direccion, float precision,String tipo) {
        try {
            if(configuracion.getBoolean("logueado")) {
                // A fix equal in every stored field to the previous one is treated as a frozen
                // receiver: it is reported as ERROR_GPS and the GPS is reconnected. Speed is
                // compared after the km/h conversion, and zero speed is excluded so that a parked
                // vehicle is not flagged.
                if (this.precision == precision && this.latitud == latitud && this.longitud == longitud &&
                        direccion == this.direccion && this.velocidad == (velocidad * 3600) / 1000 && velocidad != 0 ) {
                    notifyGpsListeners(latitud,longitud,velocidad,direccion,precision,0,StringFunctions.dateToString(new Date().getTime(),true),ERROR_GPS);
                    conectarGPS();
                } else {
                    this.direccion = direccion;
                    this.precision = precision;
                    velocidad = (velocidad * 3600) / 1000;
                    double distancia = 0;

                    // Haversine distance in km from the last sent point; it stays 0 when nothing
                    // has been sent yet or the new latitude is 0.
                    if (latEnviada != 0 && latitud != 0) {
                        double lat1 = latEnviada;
                        double lng1 = lonEnviada;
                        double lat2 = latitud;
                        double lng2 = longitud;
                        double earthRadius = 6371; //kilometros
                        double dLat = Math.toRadians(lat1 - lat2);
                        double dLng = Math.toRadians(lng1 - lng2);
                        double sindLat = Math.sin(dLat / 2);
                        double sindLng = Math.sin(dLng / 2);
                        double a = sindLat * sindLat + Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lat1)) * sindLng * sindLng;
                        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
                        distancia = earthRadius * c;
                        distancia = Math.abs(distancia);
                    }

                    Date fecha_ahora = new Date();
                    // Example: 1 km covered 10 s after the last send gives 0.1 km/s, which is 360
                    // km/h, so the fix is dropped before any state changes.
                    if ((fechaPosicion != null) && (distancia / ((fecha_ahora.getTime() - fechaPosicion.getTime()) / 1000.0) > 0.0666666666667)) { //Si teniendo en cuenta el tiempo la velocidad es mayor a 240 km/h no lo envio.
                        return;

                    } else {
                        boolean enviar = false;
                        // kmRecorridos grows on every accepted fix, whether or not that fix is
                        // sent.
                        kmRecorridos += distancia;
                        this.longitud = longitud;
                        this.latitud = latitud;
                        this.velocidad = velocidad;
                        if (fechaPosicion == null) {
                            fechaPosicion = new Date();
                            enviar = true; // la primera posicion se envia siempre
                        }
                        // In panic mode every third accepted fix sends "55" and moves the sent
                        // point; fechaPosicion is not updated in this branch.
                        if (Start.panico) {
                            if (espera >= 2) {
                                this.latEnviada = latitud;
                                lonEnviada = longitud;
                                espera = 0;
                                enviarMensaje("55");
                            }else {
                                espera ++;
                            }


                        } else {
                            // The tolerance is compared directly with distancia, which is in km.
                            // Example: with 0.4, sending needs 0.4 below 60 km/h, 0.8 up to 90
                            // km/h and 2.0 above that. Estado 3 turns these into 0.1, 0.2 and 0.5.
                            double tolerancia = configuracion.getDouble("distancia");
                            if(configuracion.getInt("estado") == 3){
                                tolerancia = tolerancia / 4; //cuando esta complementando chequea la distancia 4 veces mas seguido
                            }
                            // A send is also forced when no point has been sent yet, before the
                            // first accepted fix has been processed, or when more than two minutes
                            // have passed since fechaPosicion.
                            if (lonEnviada == 0 || !primera || (distancia >= tolerancia && this.velocidad <= 60) || // Lo envia si no se lo puede verificar | si no setio la distancia | se supero a la distancia requerida y la velocidad es menor a 60
                                    (distancia >= tolerancia * 2 && this.velocidad > 60 && this.velocidad <= 90 ) || //Verificar Velocidad
                                    (distancia >= tolerancia * 5 && this.velocidad > 90) ||
                                    fechaPosicion.getTime() + (2 * 60000) < (fecha_ahora.getTime())) { // o pasaron mas de 2 minutos desde el ultimo envio
                                enviar = true;
                            }
                            if (enviar) {
                                notifyGpsListeners(latitud, longitud, velocidad, direccion, precision, kmRecorridos, StringFunctions.dateToString(fecha_ahora.getTime(), true), tipo);
                                if (tipo.equals("COARSE")) {
                                    enviarMensaje("1" + "," + getLastPrintPosition());
                                } else {
                                    enviarMensaje("1" + "," + getLastPrintPosition());
                                }
                                // Moving the sent point and the time resets both the distance
                                // measure and the two-minute timer.
                                this.latEnviada = latitud;
                                this.lonEnviada = longitud;
                                fechaPosicion = fecha_ahora;


                            }
                        }
                        // The flag is set after the first accepted fix, so the !primera clause
                        // forces a send only once.
                        if (!primera) {
                            primera = true;
                        }

                    }
                }
        }
    } catch (Exception e) {
        // Any exception is reported to Crashlytics and swallowed, so the caller never sees it.
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}
    /**
     * An "apagar" extra equal to "si" disconnects and stops the service, and an "iniciar" extra
     * reconnects. onDestroy unregisters this receiver, so it has to be registered before the
     * service is destroyed.
     */
    BroadcastReceiver apagarTodo =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if(extras.containsKey(GPS_APAGAR)){
                if(extras.getString(GPS_APAGAR).equals("si")){
                    try {
                        desconectarGPS();
                        stopSelf();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            } else if(extras.containsKey(GPS_INICIAR)){
                conectarGPS();
            }
        }
    };
    /**
     * Binds through the application context with BIND_AUTO_CREATE; the result arrives in
     * mConnection.
     */
    public void bindEnviar(){
        Intent intent = new Intent(this, EnviarMensajesServicio.class);
        getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void stopGps(){
        desconectarGPS();
        if(enviarBound) {
            getApplicationContext().unbindService(mConnection);
            enviarBound = false;
        }
    }
    /**
     * The message is attempted before stopGps unbinds, while a binding may still exist.
     */
    @Override
    public void onDestroy() {
        enviarMensaje("GPS Destroy");
        stopGps();
        unregisterReceiver(apagarTodo);
        super.onDestroy();
    }

    /**
     * On connect the last position is sent right away, which replaces the message whose failed
     * send started the binding.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            EnviarMensajesServicio.EnviarBinder binder = (EnviarMensajesServicio.EnviarBinder) service;
            enviarService = binder.getService();
            enviarBound = true;

            sendLastPrintPosition();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag makes the next enviarMensaje call bind again.
            enviarBound = false;
        }
    };

}
