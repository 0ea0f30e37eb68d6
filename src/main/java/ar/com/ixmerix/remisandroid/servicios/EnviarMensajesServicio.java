package ar.com.ixmerix.remisandroid.servicios;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.remoto.EnviarMensaje;
import ar.com.ixmerix.remisandroid.remoto.MensajeQueue;

/**
 * Sends the messages for the central. With a push topic stored they go through MQTT
 * (MQTTSender); without one, through the UDP sender EnviarMensaje, one thread built with the
 * stored imei and started with the service.
 */
public class EnviarMensajesServicio extends Service {

    /**
     * Time of the last message sent, by either way.
     */
    public static long ultimoEnvio = 0;

    private final IBinder mBinder = new EnviarBinder();
    private EnviarMensaje enviarMensaje;
    private MQTTSender mqttSender;
    private Configuracion conf;

    public class EnviarBinder extends Binder {
        public EnviarMensajesServicio getService() {
            return EnviarMensajesServicio.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        conf = new Configuracion(this);
        mqttSender = new MQTTSender(this);
        enviarMensaje = new EnviarMensaje(conf.getString("imei"), this);
        enviarMensaje.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        enviarMensaje.stopNow();
    }

    public void enviarMensaje(MensajeQueue mensaje, boolean conRespuesta) {
        // Same test as NetworkReceiverServicio: a stored topic means push is in use.
        if (conf.getString("topic").length() > 2) {
            mqttSender.enviarMensaje(mensaje.getMensaje(), conRespuesta);
            ultimoEnvio = System.currentTimeMillis();
        } else {
            enviarMensaje.enviar(mensaje);
        }
    }

    public void removerMensaje(MensajeQueue mensaje) {
        enviarMensaje.remove(mensaje);
    }

    public void removeAllMensajes() {
        enviarMensaje.removeAll();
    }
}
