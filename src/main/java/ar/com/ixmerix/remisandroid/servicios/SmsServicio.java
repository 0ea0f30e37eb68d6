/*
 * Requests an SMS validation code for a phone number. onHandleIntent posts the number and the
 * app's signature hashes to a remote endpoint, stores a numeric reply as Sms_Codigo, and
 * broadcasts the raw reply on NOTIFICATION. Each intent runs on the IntentService worker thread,
 * and getAppSignatures supplies the hash text sent with the request.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.utiles.Https;

import java.util.ArrayList;

public class SmsServicio extends IntentService {
    public static final String NOTIFICATION = "ar.com.ixmerix.movitaxichofer.servicios.Login_service";
    public static final String RESULTADO = "RegistrarDispositivo.Resultado";
    public static final String TELEFONO = "RegistrarDispositivo.Telefono";

    public SmsServicio() {
        super("RegistrarDispositivo");
    }

    /**
     * Not a framework callback: it is called directly at the end of onHandleIntent to broadcast
     * the result under RESULTADO and stop the service.
     */
    protected void onPostExecute(String resultado) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(RESULTADO, resultado);
        sendBroadcast(intent);
        stopSelf();
    }

    /**
     * Any failure in the download yields an empty string rather than an exception.
     */
    private String pideRegistros(String url, String data) {
        String mensaje = "";
        try {
            mensaje = new Https(this).downloadString(url, data, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mensaje;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String resultado = "";
        Bundle extras = intent.getExtras();
        String telefono = extras.getString(TELEFONO);
        // andtoken is the list's text form, so one hash h is sent as the encoded text [h], and no
        // hashes as [].
        String data = "NroTelefonoContacto=" + Uri.encode(telefono) + "&appId=ar.com.ixmerix.movitaxichofer&andtoken=" + Uri.encode(getAppSignatures().toString());
        resultado = pideRegistros("https://sms.example/chofer/SmsValidar.php", data);
        Configuracion configuracion = new Configuracion(this);
        try {
            // Only a reply that parses as an int is stored; an empty or non-numeric reply leaves
            // Sms_Codigo unchanged but is still broadcast.
            configuracion.setInt("Sms_Codigo", Integer.parseInt(resultado));
        } catch (Exception e) {
        }

        onPostExecute(resultado);
    }

    public ArrayList<String> getAppSignatures() {
        ArrayList<String> appCodes = new ArrayList<>();

        try {
            // Get all package signatures for the current package
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();
            Signature[] signatures = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES).signatures;

            // For each signature create a compatible hash
            for (Signature signature : signatures) {
                String hash = Start.hash(packageName, signature.toCharsString());
                // Signatures whose hash comes back null are skipped; if the package lookup fails,
                // the list is returned empty.
                if (hash != null) {
                    appCodes.add(String.format("%s", hash));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SmsServicio.getAppSignatures", "Unable to find package to obtain hash.", e);
        }
        return appCodes;
    }
}
