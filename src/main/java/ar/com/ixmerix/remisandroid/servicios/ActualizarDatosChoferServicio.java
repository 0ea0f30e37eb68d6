/*
 * The IntentService runs each start intent on its worker thread, one at a time, so the blocking
 * Https call stays off the main thread. The service stops itself once its queue is empty.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.utiles.Https;

/**
 * Tells the central the driver's validated phone, without waiting for a result.
 * Request: POST https://app.servidor.example/chofer/actualizarTelefono.php
 *          dni=USUARIO&imei=imei&licencia=QR_CHOFER&telefono=number (form-urlencoded).
 */
public class ActualizarDatosChoferServicio extends IntentService {
    public static final String TELEFONO = "Actualizar_datos_usuario_service.telefono";

    public ActualizarDatosChoferServicio() {
        super("ActualizarDatosChoferServicio");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Configuracion conf = new Configuracion(this);
        // Each value is percent-encoded with Uri.encode, so an & or = inside it can't split the
        // form fields.
        String data = "dni=" + Uri.encode(conf.getString("USUARIO"))
                + "&imei=" + Uri.encode(conf.getString("imei"))
                + "&licencia=" + Uri.encode(conf.getString("QR_CHOFER"))
                + "&telefono=" + Uri.encode(intent.getStringExtra(TELEFONO));
        // The returned string is ignored; the caller gets no result back from this request.
        new Https(this).downloadString("https://app.servidor.example/chofer/actualizarTelefono.php", data, null);
    }
}
