/*
 * Runs as a short chain of callbacks. onCreate checks the camera permission and either opens the
 * camera or asks for the permission. onRequestPermissionsResult opens the camera on a grant and
 * closes on a refusal. onActivityResult saves and uploads the returned picture, then closes
 * whether or not a picture came back. The picture replaces the cached profile file before the
 * upload starts, so it is kept locally even if the upload later fails.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.servicios.EnviarArchivo;
import ar.com.ixmerix.remisandroid.servicios.EnviarArchivoVariables;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes a new driver photo with the camera app, keeps it as the profile picture (the cache file
 * DriverProfileData reads), uploads it to the central and closes.
 */
public class FotoChofer extends AppCompatActivity {

    private static final String TAG = "FotoChofer";
    /**
     * Request codes only tell this activity's two callbacks apart; they just need to differ from
     * each other.
     */
    private static final int FOTO_REQUEST_CODE = 1400;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1401;

    /**
     * Created in onCreate before any callback can arrive; guardarFoto reads the upload's form
     * values from it.
     */
    private Configuracion conf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conf = new Configuracion(this);
        // On a re-creation the camera is already open; its result still arrives here.
        if (savedInstanceState == null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                sacarFoto();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
            }
        }
    }

    private void sacarFoto() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), FOTO_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as when the request is interrupted, counts as a refusal and
            // the activity closes without a photo.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sacarFoto();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FOTO_REQUEST_CODE) {
            // A cancelled capture or a reply without extras skips saving but still reaches
            // finish() below.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                // The camera app returns a thumbnail in the "data" extra.
                Bitmap foto = (Bitmap) data.getExtras().get("data");
                if (foto != null) {
                    guardarFoto(foto);
                }
            }
            finish();
        }
    }

    private void guardarFoto(Bitmap foto) {
        // This is the same path DriverProfileData reads, so writing it replaces whatever picture
        // the profile service stored before.
        File f = new File(getCacheDir() + "/profile_driver.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so compress ignores the quality argument of 100.
            foto.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.wtf(TAG, e);
            // If the file can't be written, nothing is uploaded and no broadcast is sent;
            // onActivityResult still finishes the activity.
            return;
        }

        // Form fields sent with the file carry the stored values imei, USUARIO and Version under
        // the names imei, dni and version.
        EnviarArchivoVariables[] variables = new EnviarArchivoVariables[3];
        variables[0] = new EnviarArchivoVariables("imei", conf.getString("imei"));
        variables[1] = new EnviarArchivoVariables("dni", conf.getString("USUARIO"));
        variables[2] = new EnviarArchivoVariables("version", conf.getString("Version"));

        // There is no listener and avisar is true, so the driver learns the result only as a
        // toast. The application context is passed because the upload goes on after this activity
        // has finished.
        EnviarArchivo uploadFile = new EnviarArchivo("https://app.servidor.example/chofer/FotoChofer.php",
                f.getName(), variables, getApplicationContext(),
                null, true);
        // execute returns at once; the upload runs on its own thread.
        uploadFile.execute(f);

        // DriverProfileData re-reads the picture and tells its listeners (Perfil).
        Intent intent = new Intent();
        // These literals must match DriverProfileData's RECEIVER_UPDATEDATA and MESSAGE_UPDATEDATA
        // exactly, or the service never hears of the new picture.
        intent.setAction("DirverProfileData.RECEIVER_UPDATEDATA");
        // With false, the service fetches from the central only if its last fetch is over a day
        // old. Either way it reloads the picture file and notifies its listeners.
        intent.putExtra("DirverProfileData.MESSAGE_UPDATEDATA", false);
        sendBroadcast(intent);
    }
}
