/*
 * Camera callback that writes the captured JPEG bytes into a subfolder of the shared Pictures
 * directory and reports the outcome with a Toast. Every path through onPictureTaken ends by
 * releasing the camera passed to the callback, not the stored field. A released Camera cannot take
 * further pictures, so a new one must be opened for the next shot.
 */
package ar.com.ixmerix.remisandroid.utiles;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoHandler implements Camera.PictureCallback {
    private static String TAG="PhotoHandler";
    private final Context context;
    private final Camera camera;

    public PhotoHandler(Context context, Camera camera) {
        this.context = context;
        this.camera = camera;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        File dir = getDir();
        // mkdirs is attempted only when the folder is missing. If it fails, the method releases
        // the camera and returns without saving.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.d(TAG, "Can't create directory to save image.");
            Toast.makeText(context, "Can't create directory to save image.", Toast.LENGTH_LONG).show();
            camera.release();
            return;
        }
        // Names have one-second resolution, so two shots within the same second get the same name
        // and the later write replaces the earlier file.
        String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String photoFile = "Picture_" + date + ".jpg";
        String filename = dir.getPath() + File.separator + photoFile;

        File pictureFile = new File(filename);
        try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
            fos.write(data);
            fos.close();
            Toast.makeText(context, "New Image saved:" + photoFile, Toast.LENGTH_LONG).show();
        } catch (Exception error) {
            Log.d(TAG, "File" + filename + "not saved: " + error.getMessage());
            Toast.makeText(context, "Image could not be saved.", Toast.LENGTH_LONG).show();
        }
        camera.release();
    }

    private File getDir() {
        File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(sdDir, "CameraAPIDemo");
    }
}
