/*
 * Sends a form-encoded POST to the part of a URL before its question mark and returns the response
 * text. The query part becomes the request body. Each call is gated by Start and counted with
 * HttpThreadSumar on the way in and HttpThreadRestar on the way out. Before connecting it takes
 * Start's connecting flag through tomarConectando, and it clears that flag on exit.
 */
package ar.com.ixmerix.remisandroid.utiles;

import ar.com.ixmerix.remisandroid.main.Start;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http {
    public String downloadString(String url){
        // A refused call returns an empty string, the same value as a failed request or a non-OK
        // status, so callers cannot tell these cases apart.
        if (Start.getSeñal() != 0 && !Start.HttpThreadLimite()){
            Start.HttpThreadSumar();
            HttpURLConnection conexion = null;
            OutputStream output = null;
            InputStream input = null;
            String post="";
            int c;
            StringBuffer sb = new StringBuffer();
            try {
                // For host/path?a=1&b=2, the endpoint is host/path and the body is a=1&b=2. With
                // no question mark, repartir has one element, the index access throws, and post
                // stays empty.
                String[] repartir= StringFunctions.split(url, "?");
                try {
                    post=repartir[1];
                } catch (Exception ex) {}

                // Esperar a que no esté conectando; al salir, esta conexión queda marcada en curso
                while (!Start.tomarConectando()) {
                    // wait(5000) returns after at most 5 seconds, so the flag is polled again at
                    // that interval even if nothing notifies this instance.
                    try {
                        synchronized (this) {
                            wait(5000);
                        }
                    } catch (Exception ex) {
                    }
                }
                // Every return path below clears the flag again, so waiting callers can continue.

                conexion = (HttpURLConnection) new URL(repartir[0]).openConnection();
                conexion.setDoInput(true);
                conexion.setDoOutput(true);
                conexion.setRequestMethod("POST");
                conexion.setRequestProperty("User-Agent", "Tranz-Version-t1.914");
                conexion.setRequestProperty("Accept_Language", "en-US");
                conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                output = conexion.getOutputStream();
                output.write(post.getBytes());

                int responseCode = conexion.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                    input = conexion.getInputStream();
                    // Each byte becomes one char, so multi-byte UTF-8 text arrives as separate
                    // characters. Any status other than 200 or 201 leaves the buffer empty.
                    while ((c = input.read()) != -1) {
                        sb.append((char) c);
                    }
                }

                if (input != null)		input.close();
                if (output != null)		output.close();
                if (conexion != null)	conexion.disconnect();
                Start.setConectando(false);
                Start.HttpThreadRestar();

                return sb.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
                Start.setConectando(false);
                try {
                    if (input != null)		input.close();
                    if (output != null)		output.close();
                    if (conexion != null)	conexion.disconnect();
                } catch (Exception e) {}
                Start.HttpThreadRestar();
                return "";
            }
        } else {
            return "";
        }
    }
}
