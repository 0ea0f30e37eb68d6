/*
 * Runs the long-lived message hub. Incoming text, from local broadcasts or UDP datagrams, is split
 * on commas and queued into a ProcessMessages worker, whose callbacks come back here as state
 * changes, screen text updates and outgoing sends. Sends go to a bound EnviarMensajesServicio, and
 * GPS requests go to an optional bound GpsServicio. Activities bind through RecibirBinder to
 * register a screen listener and state listeners. runServices creates the configuration, the
 * worker and the bindings, and starts a heartbeat thread that queues a message every minute until
 * onDestroy tears everything down.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.remoto.MensajeQueue;
import ar.com.ixmerix.remisandroid.utiles.StringFunctions;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;

public class RecibirMensajes extends Service implements ProcessMessagesStateListener, ProcessMessagesSendListener, ProcessMessagesScreenChangeListener {
    public static final int NotificationID = 222312;

    private Configuracion conf;

    private final IBinder mBinder = new RecibirBinder();

    private EnviarMensajesServicio enviarService ;
    private GpsServicio gpsService;

    /**
     * gpsBound and enviarBound become true only once the connection callback fires; gpsPedido
     * records whether the GPS bind was requested, which decides whether onDestroy unbinds it.
     */
    private boolean gpsBound=false;
    private boolean gpsPedido=false;
    private boolean enviarBound=false;


    /**
     * Only one screen listener is kept; a later setStartScreenListener replaces it.
     */
    private StartScreenChangeListener ScrListener = null;
    private ArrayList<EstadoListener> estadoListener = new ArrayList<EstadoListener>();

    private TestReceiver testReceiver;

    RecibirMensajesThread recibirMensajesThread;

    ProcessMessages process_messages = null;

    /**
     * Special state code that onStateChange routes to the GPS service instead of the state
     * listeners.
     */
    public static int GPS_SENDLASTPRINTPOSITION_STATE = 1111;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String []da;
                // Only intents carrying this key are queued; others, such as those from
                // PushGetTopicServicio which carry only its MESSAGE extra, are ignored.
                if (bundle.containsKey("MqTTService.message")) {
                    String mqttMessage = intent.getStringExtra("MqTTService.message");
                    da = StringFunctions.split(mqttMessage, ",");
                    process_messages.add(da);
                }
            }
        }
    };



    /**
     * Clears a screen control after a delay: it waits tiempo milliseconds, then sends empty text
     * with a time of -1, so onScreenChange does not schedule another clear.
     */
    private class TextoMensajesMainBorrar extends Thread {
        private int controlId, tiempo;

        public TextoMensajesMainBorrar(int controlId, int tiempo) {
            super();
            this.controlId = controlId;
            this.tiempo = tiempo;
        }


        @Override
        public synchronized void run() {
            try {
                wait(tiempo);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            onScreenChange(controlId, "",-1);
        }

    }

    /**
     * Heartbeat thread: every 60 seconds it passes a message with text "1" and type 2, asking for
     * a response, to sendMessage.
     */
    private class TestReceiver extends Thread {
        private boolean running = true;

        /**
         * Because it is synchronized on the same monitor as run, notify wakes the waiting loop at
         * once, and the running check after the wait then exits without sending.
         */
        public synchronized void stopNow() {
            running = false;
            notify();
        }

        @Override
        public synchronized void run() {
            while (running) {
                try {
                    wait(1000*60);
                } catch (InterruptedException e) {
                    Log.wtf("RecibirMensajes.TestReceiver", e);
                }
                if (!running) break;
                MensajeQueue mensaje = new MensajeQueue();
                mensaje.setMensaje("1");
                mensaje.setTipo(2);
                sendMessage(mensaje, true);
            }
        }
    }

    ;

    private ServiceConnection connectionEnviar = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // cast the IBinder and get the service instance
            EnviarMensajesServicio.EnviarBinder binder = (EnviarMensajesServicio.EnviarBinder) service;
            enviarService = binder.getService();
            enviarBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            enviarBound = false;
        }
    };

    private ServiceConnection connectionGps = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // cast the IBinder and get the service instance
            GpsServicio.GpsBinder binder = (GpsServicio.GpsBinder) service;
            gpsService = binder.getService();
            gpsBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            gpsBound = false;
        }
    };



    /**
     * Listens for UDP datagrams on the port stored as puertoRecepcion and feeds each one, split on
     * commas, into the worker.
     */
    private class RecibirMensajesThread extends Thread {

        private boolean running = true;
        DatagramSocket socket;


        public RecibirMensajesThread() {
            super();
        }

        /**
         * Closing the socket unblocks a pending receive: it throws, the error is recorded, and the
         * loop then sees running is false.
         */
        public void setRunning(boolean running) {
            this.running = running;
            if (!running) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
            }
        }


        @Override
        public synchronized void run() {
            String[] da;
            socket = null;
            try {
                int puerto = conf.getInt("puertoRecepcion");
                byte[] receivedData = new byte[1024];
                DatagramPacket packet = new DatagramPacket(receivedData, 1024);
                socket = new DatagramSocket(puerto);
                while (running) {
                    try {
                        // receive shrinks the packet length to the last datagram's size, so it is
                        // reset to the full 1024 bytes before each call; longer datagrams are cut
                        // at 1024 bytes.
                        packet.setLength(1024);
                        socket.receive(packet);
                        // Only the received length is decoded; a 12-byte datagram yields a
                        // 12-character string, since ISO-8859-15 maps each byte to one character.
                        final String cadena = new String(receivedData, 0, packet.getLength(), "ISO-8859-15");
                        da =StringFunctions. split(cadena, ",");
                        process_messages.add(da);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            } catch (SocketException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }

            // Once the listener ends, whether it was stopped or the socket could not be opened,
            // the whole service is stopped.
            stopForeground(true);
            stopSelf();
        }

    }

    @Override
    public void onCreate() {
        runServices();
    }

    /**
     * Called from both onCreate and onStartCommand, so each step is guarded to survive repeated
     * calls.
     */
    private void runServices() {
        conf = new Configuracion(this);
        String imei = conf.getString("imei");
        boolean logueado = conf.getBoolean("logueado");
        // Listeners are attached before start, so the worker already has them when it begins
        // running.
        if (process_messages == null) {
            process_messages = new ProcessMessages(this);
            process_messages.addStateListener(this);
            process_messages.addScreenChangeListener(this);
            process_messages.addSendListener(this);
            process_messages.start();
            // Registered once, with the worker they feed, and only for this app's own broadcasts.
            IntentFilter filter = new IntentFilter("ar.com.ixmerix.movitaxichofer.EnviarMensajesServicio.receiver");
            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            IntentFilter filter2 = new IntentFilter("ar.com.ixmerix.movitaxichofer.MQTTserviceTest.receiver");
            ContextCompat.registerReceiver(this, receiver, filter2, ContextCompat.RECEIVER_NOT_EXPORTED);
            IntentFilter filter3 = new IntentFilter(PushGetTopicServicio.RECEIVER);
            ContextCompat.registerReceiver(this, receiver, filter3, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        if (!enviarBound) {
            Intent nIntent = new Intent(this, EnviarMensajesServicio.class);
            getApplicationContext().bindService(nIntent, connectionEnviar, Context.BIND_AUTO_CREATE);
        }
        // The GPS service is bound only when activarGPS is set in the configuration.
        if (!gpsBound&&conf.getBoolean("activarGPS")) {
            Intent nIntent = new Intent(this, GpsServicio.class);
            gpsPedido = getApplicationContext().bindService(nIntent, connectionGps, Context.BIND_AUTO_CREATE);
        }
        // Any earlier heartbeat is stopped before a new one starts, so repeated start commands
        // keep a single heartbeat running.
        if (testReceiver != null) {
            testReceiver.stopNow();
        }
        testReceiver = new TestReceiver();
        testReceiver.start();
    }

    /**
     * Starts PushGetTopicServicio, which fetches and stores the push topic if none is saved.
     */
    private void getTopico(){
        Intent serviceIntent = new Intent(this,PushGetTopicServicio.class);
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(serviceIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        runServices();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (process_messages!=null) {
            process_messages.stopme();
            process_messages.unregisterReceivers();
            process_messages=null;
        }
        unregisterReceiver(receiver);
        receiver = null;
        if (testReceiver != null) {
            testReceiver.stopNow();
        }
        // Pending messages are cleared in the sender only when it has connected and is still
        // bound.
        if (enviarBound && enviarService != null) {
            enviarService.removeAllMensajes();
        }

        // onCreate always binds the sender, so it is unbound whether or not it ever connected.
        getApplicationContext().unbindService(connectionEnviar);
        enviarBound = false;
        // The GPS connection is unbound only if bindService was requested and returned true.
        if (gpsPedido)
        {
            getApplicationContext().unbindService(connectionGps);
            gpsBound = false;
            gpsPedido = false;
        }
    }

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * Handed to binding clients; lets them attach a single screen listener and any number of state
     * listeners.
     */
    public class RecibirBinder extends Binder {

        public void setStartScreenListener(StartScreenChangeListener listener) {
            ScrListener = listener;
        }
        /**
         * Each call appends, so a listener added twice is notified twice.
         */
        public void addEstadoListener(EstadoListener listener) {
            estadoListener.add(listener);
        }
    }


    /**
     * Worker callback. GPS_SENDLASTPRINTPOSITION_STATE asks the GPS service to send its last
     * position, doing nothing if GPS is not connected, and is not forwarded; every other state
     * goes to all registered state listeners in the order they were added.
     */
    @Override
    public void onStateChange(int state, String message) {
        if (state == GPS_SENDLASTPRINTPOSITION_STATE) {
            if (gpsService != null) {
                gpsService.sendLastPrintPosition();
            }
            return;
        }
        for (EstadoListener listener : estadoListener) {
            listener.cambioEstado(state, message);
        }
    }

    /**
     * Text changes are dropped when no screen listener is set. For mainTextMensajes with tiempo
     * above zero, e.g. 5000, a TextoMensajesMainBorrar thread clears the text 5000 milliseconds
     * later.
     */
    @Override
    public void onScreenChange(int controlId, String texto, int tiempo) {
        if (ScrListener != null) {
            ScrListener.cambioTexto(controlId, texto);
            if (controlId == R.id.mainTextMensajes) {
                if (tiempo > 0) {
                    new TextoMensajesMainBorrar(controlId, tiempo).start();
                }
            }
        }
    }

    /**
     * Forwards to the bound EnviarMensajesServicio; used by both the worker and the heartbeat
     * thread.
     */
    @Override
    public void sendMessage(MensajeQueue mensaje, boolean conRespuesta) {
        enviarService.enviarMensaje(mensaje, conRespuesta);
    }

    @Override
    public void removeMessage(MensajeQueue mensaje) {
        enviarService.removerMensaje(mensaje);
    }
}
