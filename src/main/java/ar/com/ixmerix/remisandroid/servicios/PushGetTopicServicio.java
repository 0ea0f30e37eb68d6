/*
 * Fetches the push topic for this device from a remote endpoint when none is stored yet, saves it
 * with the company name and mobile number into Configuracion, and broadcasts the topic.
 * onStartCommand starts the request, and EnviarMensajeHttp reports back through responseMessage.
 * There a success stores and announces the data, and any other result broadcasts an error text.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.remoto.EnviarMensajeHttp;
import ar.com.ixmerix.remisandroid.remoto.EnviarMensajeHttpListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class PushGetTopicServicio extends Service implements EnviarMensajeHttpListener {
    public static final String RECEIVER = "ar.com.ixmerix.remisandroid.servicios.PushGetTopicServicio";
    public static final String MESSAGE = "mensaje";

    private Configuracion configuracion;

    @Override
    public void onCreate() {
        configuracion = new Configuracion(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stored topic shorter than two characters counts as unset, so the request runs only
        // until a topic has been saved.
        if (configuracion.getString("topic").length() < 2) {
            new EnviarMensajeHttp(this, this, "https://push.example/push/getTopic.php").start();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    @Override
    public void responseMessage(int resultado, String mensaje) {
        // 1 indica respuesta correcta del servidor
        if (resultado == EnviarMensajeHttp.CODIGO_OK) {
            try {
                JSONObject json = new JSONObject(mensaje);
                // Keys are read in order, so if topico exists but nombreempresa is absent, the
                // topic is saved before the JSONException skips the remaining fields and the
                // broadcast.
                if (json.getString("topico").length() > 0) {
                    configuracion.setString("topic", json.getString("topico"));
                    configuracion.setString("NombreEmpresa", json.getString("nombreempresa"));
                    configuracion.setString("NroMovil", json.getString("idmovil"));
                    Intent nIntent = new Intent(RECEIVER);
                    nIntent.putExtra(MESSAGE, json.getString("topico"));
                    sendBroadcast(nIntent);
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            Intent intentToastError = new Intent("ar.com.ixmerix.remisandroid.recivers.MessageReciever");
            intentToastError.putExtra("Message", "Error conectando al servidor, vuelva a intentarlo");
            sendBroadcast(intentToastError);
        }
    }
}
