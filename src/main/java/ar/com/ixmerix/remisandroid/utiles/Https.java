/*
 * Downloads a resource over HTTPS with a form-encoded POST and returns it as raw bytes, a Bitmap
 * or Latin-1 text. downloadBytes does the network work, and downloadImagen and downloadString only
 * convert its result, passing the optional progress listener through. A null result from
 * downloadBytes means an exception occurred, in which case errorDeConexion is set on the instance.
 */
package ar.com.ixmerix.remisandroid.utiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class Https {
    Context context;
    /**
     * Set on any exception in downloadBytes; nothing in this class resets it.
     */
    private boolean errorDeConexion = false;

    public Https(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the download fails, and also when the bytes are not a decodable image,
     * because decodeByteArray returns null for those.
     */
    public Bitmap downloadImagen(String direccion, String params, HttpProgressListener listener){
        byte[] imagen = downloadBytes(direccion, params, listener);
        if (imagen != null) return BitmapFactory.decodeByteArray(imagen, 0, imagen.length);
        else return null;
    }

    public byte[] downloadBytes(String direccion, String params, HttpProgressListener listener){
        HttpsURLConnection conexion = null;
        OutputStream output = null;
        InputStream input = null;
        int c;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            URLConnection con = new URL(direccion).openConnection();
            // Only the connect phase is limited; no read timeout is set here.
            con.setConnectTimeout(20000); // Timeout 20 segundos
            conexion = (HttpsURLConnection) con;
            conexion.setDoInput(true);
            conexion.setDoOutput(true);
            conexion.setRequestMethod("POST");
            conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            output = conexion.getOutputStream();
            if (params != null) output.write(params.getBytes());
            // The body is closed before getResponseCode, which completes the request and reads the
            // status.
            if (output != null) output.close();
            byte[] buffer = new byte[4096];
            int responseCode = conexion.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_CREATED) {
                // This is the Content-Length of the reply. For example, after 8192 of 20480 bytes
                // the listener receives 8192*100/20480 = 40.
                int cantidadTotal = conexion.getContentLength();
                input = conexion.getInputStream();
                while ((c = input.read(buffer)) > 0) {
                    baos.write(buffer, 0, c);
                    // Progress is reported after every read, from the bytes read so far.
                    if (listener != null) listener.updateProgress(baos.size()*100/cantidadTotal);
                }
            } else {
                // A status other than 200 or 201 yields an empty array rather than null.
                input = null;
            }
            if (input != null)		input.close();
            if (conexion != null)	conexion.disconnect();
            return baos.toByteArray();
        } catch (Exception ex) {
            errorDeConexion = true;
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if (input != null)	input.close();
                if (output != null)	output.close();
                if (conexion != null)	conexion.disconnect();
            } catch (Exception e) {}
        }
    }

    public String downloadString(String direccion, String params, HttpProgressListener listener){
        byte[] bytes = downloadBytes(direccion, params, listener);
        if (bytes != null) {
            try {
                // Under latin1 each byte maps to one char. The default-charset fallback is reached
                // only if this decoding throws.
                return new String(bytes, "latin1");
            } catch (UnsupportedEncodingException ex) {
                Log.wtf("http", ex);
            } catch (Exception ex) {
                Log.wtf("http", ex);
            }
            return new String(bytes);
        } else {
            return "";
        }
    }

}
