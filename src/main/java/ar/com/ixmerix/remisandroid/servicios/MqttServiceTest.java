/*
 * Runs a sticky foreground service that keeps one MQTT connection to the city's push host on port
 * 1885. It relays traffic between that broker and the rest of the app through in-package
 * broadcasts. onCreate starts two threads: Conectar builds a fresh client, connects and subscribes
 * to "topic/imei", while EsperarMensajeEnvio counts publishes still awaiting an answer and marks
 * the connection down when too many go unanswered. Outgoing messages arrive on the
 * RECEIVER_PUBLISH broadcast and incoming ones leave on RECEIVER. Each status change (0 down, 1
 * subscribed, -1 shutting down) goes to bound listeners and to the STATUSRECEIVER broadcast, and
 * shutdown requests arrive on RECEIVERAPAGAR.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.pantallas.PaisScreen;
import ar.com.ixmerix.remisandroid.utiles.Fecha;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttServiceTest extends Service implements MqttCallback {
    private static final String TAG = "MqttServiceTest";
    /*Topicos*/
    public static final String RECEIVER = "ar.com.ixmerix.movitaxichofer.MQTTserviceTest.receiver";
    /**
     * Action of the broadcast whose "apagar" string extra selects a shutdown mode; the apagarTodo
     * receiver below handles it.
     */
    public static final String RECEIVERAPAGAR = "ar.com.ixmerix.movitaxichofer.MQTTserviceTest.receiverapagar";
    /**
     * Action that other components broadcast to have a message published; it carries the MESSAGE,
     * TOPIC and MESSAGE_WITH_ANSWER extras.
     */
    public static final String RECEIVER_PUBLISH = "ar.com.ixmerix.movitaxichofer.MQTTserviceTest.receiver_publish";
    /**
     * Extra keys shared by the outgoing RECEIVER broadcast and the incoming RECEIVER_PUBLISH one.
     */
    public static final String MESSAGE = "MqTTService.message";
    public static final String TOPIC = "MqTTService.topic";
    /**
     * Boolean extra; when true the publish is counted as awaiting a reply, and a missing extra
     * reads as false.
     */
    public static final String MESSAGE_WITH_ANSWER = "MqTTService.MESSAGE_WITH_ANSWER";
    /*Estado*/
    public static final String STATUSKEY = "ar.com.ixmerix.movitaxichofer.MQTTserviceTest.receiverStatusKey";
    /**
     * Action of the status broadcast, which carries the new status as an int under STATUSKEY.
     */
    public static final String STATUSRECEIVER = "ar.com.ixmerix.movitaxichofer.MQTTserviceTest.receiverStatus";
    private final IBinder mBinder = new MQTTBinder();
    private Handler mHandler;
    private Configuracion conf;
    /**
     * Used as the foreground notification id and, on Android O and later, turned into its channel
     * id, so 222313 becomes "222313".
     */
    private static final int NotificationID = 222313;
    /**
     * Current client; each Conectar run replaces it, and the binder, the receivers and the
     * shutdown paths read it from other threads.
     */
    MqttAndroidClient client;
    private static final String PORT = "1885";
    private String pushHost;
    /**
     * Stays empty until the first Conectar run reads it from Configuracion; it is used in the
     * subscription topic and in the shutdown message.
     */
    private String imei = "";
    /**
     * Filled by MQTTBinder.addListener; nothing in this class removes entries.
     */
    private List<MqttServiceTestListener> listeners = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * 0 before connecting or after a loss or failure, 1 once subscribed, -1 after apagarTodo;
     * publishing and MQTTBinder.isConnected require it to be positive.
     */
    private int status = 0;
    /**
     * Current connection thread; its running flag tells the binder and the publish receiver
     * whether a new attempt must be started.
     */
    private Conectar conectar;
    private boolean cerrarTodo = false;
    /**
     * True only between a successful connect and the next drop, so fechaDesconectado records each
     * drop once.
     */
    private boolean successConnection = false;
    /**
     * Both start at creation time, so the first connection sees a gap of about zero when the
     * delete-oldest buffer option is chosen.
     */
    private long fechaConectado = new Date().getTime();
    private long fechaDesconectado = new Date().getTime();
    /**
     * Counts publishes that await an answer; it is started in onCreate before any message can be
     * published.
     */
    private EsperarMensajeEnvio esperarMensajeEnvio;

    @Override
    public void onCreate() {
        super.onCreate();

        conf = new Configuracion(this);

        if (mHandler == null) {
            mHandler = new Handler();
        }

        // Must be read before Conectar starts, because its run builds the server URI from
        // pushHost.
        pushHost = PaisScreen.getCiudad(this).getPush();

        // Puts the service in the foreground with NotificationID as the notification id.
        new NotificationForegroundOreo().startNotificationForeground(
                this,
                NotificationID,
                getString(R.string.app_name),
                "Push"
        );

        // Both receivers are registered as not exported, so broadcasts from other apps do not
        // reach them; onDestroy unregisters them.
        ContextCompat.registerReceiver(this, apagarTodo, new IntentFilter(MqttServiceTest.RECEIVERAPAGAR), ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter filter = new IntentFilter(RECEIVER_PUBLISH);
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        esperarMensajeEnvio = new EsperarMensajeEnvio();
        esperarMensajeEnvio.start();
        // First connection attempt; later attempts come from MQTTBinder.reConnect or from the
        // publish receiver.
        conectar = new Conectar();
        conectar.start();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then builds a new connection.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing running and then interrupting ends the waiter thread: the interrupt breaks its
        // wait(), the exception is caught, and the loop then sees running false.
        esperarMensajeEnvio.running = false;
        esperarMensajeEnvio.interrupt();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that error and MQTT errors are recorded to Crashlytics instead of crashing
        // teardown.
        try {
            unregisterReceiver(apagarTodo);
            unregisterReceiver(receiver);
            if (client != null) {
                // disconnect is attempted only on a connected client; unregisterResources and
                // close run either way.
                if (client.isConnected()) client.disconnect();
                client.unregisterResources();
                client.close();
            }
        } catch (MqttException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IllegalArgumentException e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void connectionLost(Throwable e) {
        Log.e(TAG, "Connectionlost", e);
        // Called by Paho when an established connection drops; it only marks the state as down and
        // leaves reconnecting to the next publish or reConnect call.
        desconectarMosquitto();
    }

    /**
     * Marks the connection as down without touching the client. Clearing Conectar's flag lets the
     * next publish or reConnect start a new attempt, status becomes 0, and the drop time is stored
     * only if a successful connection came before it. The waiter thread also reaches this method
     * when answers go missing.
     */
    private void desconectarMosquitto() {
        if (conectar != null)
            conectar.setRunning(false);
        sendStatusChange(0);
        if (successConnection) {
            fechaDesconectado = new Date().getTime();
            successConnection = false;
        }
    }
    /**
     * Listeners hear the new value before the status field is updated, so isConnected called
     * inside a listener callback still sees the old status; setPackage limits the broadcast to
     * this app.
     */
    private void sendStatusChange(int newStatus){
        if (listeners != null){
            for (int i=0;i<listeners.size();i++){
                listeners.get(i).onNetworkStatusChange(newStatus);
            }
        }
        status = newStatus;
        Intent statusIntent = new Intent();
        statusIntent.setAction(MqttServiceTest.STATUSRECEIVER);
        statusIntent.putExtra(STATUSKEY, status);
        statusIntent.setPackage(getPackageName());
        sendBroadcast(statusIntent);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        Log.d(TAG, "messageArrived");
        // The payload is decoded with the platform default charset.
        String data = new String(message.getPayload());
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(RECEIVER);
        // The TOPIC extra carries the configured base topic, not the topic the message arrived on.
        broadcastIntent.putExtra(TOPIC, conf.getString("topic"));
        broadcastIntent.putExtra(MESSAGE, data);
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
        // A payload exactly equal to this fixed string shuts the service down after it has been
        // broadcast.
        if (new String(message.getPayload()).equals("881,28")) {
            apagarTodo();
        }
        // Every arriving message, whatever its content, counts as one answer and lowers the
        // pending count, which can therefore go below zero.
        esperarMensajeEnvio.subColaMosquitto();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        Log.d(TAG, "deliveryComplete");
    }

    /**
     * Handed to bound clients; its methods read and change the service's connection state.
     */
    public class MQTTBinder extends Binder{

        /**
         * Requires both a positive status and Paho's own isConnected.
         */
        public boolean isConnected(){
            if (client != null && status > 0) {
                return client.isConnected();
            } else {
                return false;
            }
        }

        /**
         * Starts a new Conectar when the current one is not running. With force=true it always
         * starts one, which replaces the client even while a connection is up or being attempted.
         */
        public void reConnect(boolean force){
            if ((conectar != null && !conectar.isRunning())  || force) {
                conectar = new Conectar();
                conectar.start();
            }
        }

        /**
         * A new listener gets the current status at once, so it need not wait for the next change.
         */
        public void addListener(MqttServiceTestListener listener){
            listeners.add(listener);
            listener.onNetworkStatusChange(status);
        }

    }

    /**
     * Handles RECEIVER_PUBLISH: when connected, it publishes the MESSAGE payload to TOPIC at QoS
     * 1, not retained, then broadcasts a removal notice; intents without a MESSAGE extra are
     * ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (bundle != null && bundle.containsKey(MqttServiceTest.MESSAGE)) {
                String message = bundle.getString(MqttServiceTest.MESSAGE);
                String topic = bundle.getString(MqttServiceTest.TOPIC);
                boolean messageWithAnswer = bundle.getBoolean(MqttServiceTest.MESSAGE_WITH_ANSWER);

                try {
                    // When not connected, nothing is published and no removal notice is sent.
                    if (client != null && status > 0 && client.isConnected()) {
                        if (messageWithAnswer) {
                            esperarMensajeEnvio.addColaMosquitto();
                        }
                        client.publish(topic, message.getBytes(), 1, false);
                        // Broadcasts a fixed action with ACCION 0 after the publish call returns;
                        // this intent has no package set.
                        Intent intentPrx = new Intent();
                        intentPrx.putExtra("EnviarMensajesServicio.ACCION", 0);
                        intentPrx.setAction("ar.com.ixmerix.movitaxichofer.EnviarMensajesServicio.message_remove");
                        sendBroadcast(intentPrx);
                    }
                    // This check runs whether or not the publish happened: a stopped Conectar
                    // triggers a new attempt and a broadcast with an error text for the user.
                    if (conectar != null && !conectar.isRunning()) {
                        conectar = new Conectar();
                        conectar.start();
                        Intent m = new Intent("ar.com.ixmerix.remisandroid.recivers.MessageReciever");
                        m.putExtra("Message", "Error conectando con el servidor, revise su conexión");
                        sendBroadcast(m);
                    }
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Tracks publishes that expect an answer: addColaMosquitto raises colaMosquitto and each
     * arrived message lowers it. The loop sleeps until notified when nothing is pending, or for at
     * most 3 s when something is. Whenever it wakes with more than one pending, it resets the
     * count and calls desconectarMosquitto. Example: two answered publishes with no reply give 2,
     * so the next wake-up, by notify or by the 3 s timeout, marks the connection down; one
     * unanswered publish alone does not.
     */
    private class EsperarMensajeEnvio extends Thread {
        private int colaMosquitto = 0;
        private boolean running = true;

        public EsperarMensajeEnvio() {
        }

        @Override
        public synchronized void run() {
            // run holds the thread's own monitor and wait() releases it, so the synchronized add
            // and sub methods can get in and their notify wakes the loop.
            while (running) {
                try {
                    if (colaMosquitto > 0) {
                        wait(3000);
                    } else {
                        wait();
                    }
                    if (colaMosquitto > 1) {
                        colaMosquitto = 0;
                        desconectarMosquitto();
                    }

                } catch (Exception e) {
                    // Any exception, including the interrupt sent by onDestroy, is logged, and the
                    // loop then checks running again.
                    e.printStackTrace();
                }
            }
        }

        public synchronized void addColaMosquitto(){
            colaMosquitto++;
            notify();
        }

        public synchronized void subColaMosquitto(){
            colaMosquitto--;
            notify();
        }

    }

    /**
     * Each instance makes one connection attempt: run tears down any previous client, creates a
     * new one and connects asynchronously, and the result arrives in the action listener. running
     * is true from the start of run until a failure or desconectarMosquitto clears it.
     */
    private class Conectar extends Thread {
        private boolean running = false;

        public Conectar() {
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        public boolean isRunning() {
            return running;
        }

        @Override
        public synchronized void run() {
            running = true;
            // The client id is the fixed prefix plus imei, so an empty imei leaves just the
            // prefix.
            imei = conf.getString("imei");
            final String clienteId = "ar.com.ixmerix.movitaxichofer" + imei;
            final String serverUri = "tcp://" + pushHost + ":" + PORT;
            // The old client is released first; its errors are only logged, so they do not stop
            // the new attempt.
            if (client != null) {
                try {
                    client.unregisterResources();
                   client.disconnect();
                   client.close();
                } catch (Exception e) {
                    Log.wtf(TAG, e);
                }
            }
                // Connect time stamp, compared below with the last drop time.
                fechaConectado = new Date().getTime();

                // MemoryPersistence keeps in-flight QoS state only in memory; AUTO_ACK leaves the
                // acknowledgement of arrivals to the library.
                client = new MqttAndroidClient(getApplicationContext(), serverUri, clienteId, new MemoryPersistence(), MqttAndroidClient.Ack.AUTO_ACK);

            final DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
            disconnectedBufferOptions.setBufferEnabled(false);
            disconnectedBufferOptions.setBufferSize(100);
            boolean logueado = conf.getBoolean("logueado");
            // Delete-oldest is chosen when more than 20 minutes (1,200,000 ms) passed between the
            // last recorded drop and this attempt, or when the user is not logged in. For example,
            // a drop 25 minutes ago gives 1,500,000 > 1,200,000, so the option is true.
            disconnectedBufferOptions.setDeleteOldestMessages((fechaConectado - fechaDesconectado) > 20*60*1000 || !logueado);
            try {
                MqttConnectOptions options = new MqttConnectOptions();
                options.setUserName("taxisatelital_cel");
                options.setPassword("PASSWORD_PLACEHOLDER".toCharArray());
                // cleanSession false asks the broker to keep the session and its QoS 1
                // subscription across reconnects with the same client id.
                options.setCleanSession(false);
                IMqttToken token = client.connect(options);
                // The callback is registered right after the connect call, before its result is
                // known.
                client.setCallback(MqttServiceTest.this);
                token.setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        successConnection = true;
                        running = true;
                        if (client != null) {
                            try {
                                client.setBufferOpts(disconnectedBufferOptions);
                                Log.d(TAG, "onSuccess");

                                try {
                                    if (client != null) {
                                        // Status 1 is announced only after the subscribe to
                                        // topic/imei is issued; a subscribe exception leaves
                                        // status unchanged.
                                        client.subscribe(conf.getString("topic") + "/" + imei, 1);
                                        sendStatusChange(1);
                                    }
                                } catch (MqttException e) {
                                    e.printStackTrace();
                                }

                            } catch (Exception e) {
                                Log.wtf(TAG, e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        // Clearing running lets the next publish or reConnect start another
                        // attempt.
                        running = false;
                        Log.d(TAG, "MqttFailure!", exception);
                        sendStatusChange(0);
                    }
                });
            } catch (MqttException e) {
                // A synchronous connect error is treated like a failed attempt, but no status
                // change is sent here.
                running = false;
                e.printStackTrace();
                Log.wtf(TAG, e);
            }
        }

    }

    /**
     * Handles RECEIVERAPAGAR by its "apagar" string. "si" publishes a departure message to
     * topic/servidor if connected, and otherwise, or on any error, stops at once. "ble" sends the
     * same message without a connection check and never stops. "siya" stops at once, and other
     * values or a missing extra are ignored.
     */
    BroadcastReceiver apagarTodo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    if (bundle.containsKey("apagar")) {
                        if (bundle.getString("apagar").equals("si")) {

                            try {

                                cerrarTodo = true;
                                String topico = conf.getString("topic") + "/servidor";
                                String fechaSalida = Fecha.getFechaActual(true);
                                // The JSON is built by hand, with the same time string for
                                // fecha_salida and fecha_cola.
                                String mensaje = "{\"imei\":\"" + imei + "\",\"msg\":\"28\",\"fecha_salida\":\"" + fechaSalida + "\",\"fecha_cola\":\"" + fechaSalida + "\"}";
                                if (client.isConnected()) {
                                    // After a successful publish the service keeps running; in
                                    // this class it stops later only on messageArrived's fixed
                                    // payload or on a "siya" request.
                                    client.publish(topico, mensaje.getBytes(), 1, false);
                                } else {
                                    apagarTodo();
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                                apagarTodo();
                            }
                        }else if(bundle.getString("apagar").equals("ble")){
                            try
                            {
                                cerrarTodo = true;
                                String topico = conf.getString("topic") + "/servidor";
                                String fechaSalida = Fecha.getFechaActual(true);
                                String mensaje = "{\"imei\":\"" + imei + "\",\"msg\":\"28\",\"fecha_salida\":\"" + fechaSalida + "\",\"fecha_cola\":\"" + fechaSalida + "\"}";
                                // Here a null or disconnected client only produces a logged
                                // exception, and the service stays up.
                                client.publish(topico, mensaje.getBytes(), 1, false);
                            }
                            catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }else if (bundle.getString("apagar").equals("siya")){
                            cerrarTodo = true;
                            apagarTodo();
                        }
                    }

                }
            }
        }
    };

    /**
     * Final shutdown path: status -1 goes to listeners and the broadcast, a disconnect is
     * attempted with its errors ignored, and then stopSelf is called; onDestroy does the remaining
     * receiver and client cleanup once the service is destroyed.
     */
    private void apagarTodo() {
        sendStatusChange(-1);
        try {
            if (client != null) {
                client.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopSelf();
    }

}
