/*
 * Intent service whose handler ignores every intent; its TELEFONO key holds the same string as
 * SmsServicio.TELEFONO.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.app.IntentService;
import android.content.Intent;

public class SmsFirebase extends IntentService {

    private static final String TAG = "SmsFirebase";
    public static final String TELEFONO = "RegistrarDispositivo.Telefono";

    public SmsFirebase() {
        super("Sms Firebase");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
