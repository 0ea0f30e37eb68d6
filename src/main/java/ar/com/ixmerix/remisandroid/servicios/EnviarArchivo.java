/*
 * execute starts a thread that runs enviar. enviar checks Start's signal and thread limit, counts
 * itself in, waits for the connecting flag, streams the multipart body and reads the reply, then
 * gives back the flag and the count in finally. Every outcome, the early refusal included, goes
 * through informar. Apart from idViaje, every field is final and set in the constructor. idViaje
 * must be set before execute to appear in the notice.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.content.Context;
import android.content.Intent;

import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.receivers.AlertReceiver;
import ar.com.ixmerix.remisandroid.remoto.EnviarMensajeHttp;
import ar.com.ixmerix.remisandroid.remoto.EnviarMensajeHttpListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one file to the central on a background thread, as a multipart/form-data POST: one
 * text part per variable and the file in the part "archivo" (filename = fileName, type
 * application/octet-stream). Takes its turn in Start's HTTP gate as Http does. The result goes
 * to the listener, if any, as EnviarMensajeHttp.CODIGO_OK with the reply body or CODIGO_ERROR
 * with a message; with avisar set it is also shown to the driver as a toast (AlertReceiver).
 */
public class EnviarArchivo {
    /**
     * One boundary per class load, built from the load time; it marks where each part of the body
     * starts and ends.
     */
    private static final String BOUNDARY = "----EnviarArchivo" + System.currentTimeMillis();
    /**
     * CRLF, the line ending multipart/form-data uses between header lines and parts.
     */
    private static final String FIN = "\r\n";

    private final String url;
    private final String fileName;
    private final EnviarArchivoVariables[] variables;
    private final Context context;
    private final EnviarMensajeHttpListener listener;
    private final boolean avisar;
    /**
     * 0 means no trip; informar adds the trip to the notice only when it is positive.
     */
    private long idViaje = 0;

    public EnviarArchivo(String url, String fileName, EnviarArchivoVariables[] variables, Context context,
                         EnviarMensajeHttpListener listener, boolean avisar) {
        this.url = url;
        this.fileName = fileName;
        this.variables = variables;
        this.context = context;
        this.listener = listener;
        this.avisar = avisar;
    }

    /**
     * The trip the file belongs to; named in the notice to the driver.
     */
    public void setIdViaje(long idViaje) {
        this.idViaje = idViaje;
    }

    public void execute(final File archivo) {
        new Thread() {
            @Override
            public void run() {
                enviar(archivo);
            }
        }.start();
    }

    private void enviar(File archivo) {
        // Same gate as Http.downloadString: no signal or too many HTTP threads, no upload.
        if (Start.getSeñal() == 0 || Start.HttpThreadLimite()) {
            informar(EnviarMensajeHttp.CODIGO_ERROR, "Error: sin conexion");
            return;
        }
        Start.HttpThreadSumar();
        HttpURLConnection conexion = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            // Esperar a que no esté conectando
            while (!Start.tomarConectando()) {
                try {
                    synchronized (this) {
                        wait(5000);
                    }
                } catch (Exception ex) {
                }
            }

            // An https address gives an HttpsURLConnection.
            conexion = (HttpURLConnection) new URL(url).openConnection();
            // Limits only the opening of the connection to 20 s.
            conexion.setConnectTimeout(20000);
            conexion.setDoInput(true);
            conexion.setDoOutput(true);
            conexion.setUseCaches(false);
            conexion.setRequestMethod("POST");
            conexion.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            output = conexion.getOutputStream();
            if (variables != null) {
                for (EnviarArchivoVariables variable : variables) {
                    // Each variable becomes its own part: the boundary line, a Content-Disposition
                    // with the field name, a blank line, then the value in UTF-8.
                    output.write(("--" + BOUNDARY + FIN
                            + "Content-Disposition: form-data; name=\"" + variable.getNombre() + "\"" + FIN
                            + FIN
                            + variable.getValor() + FIN).getBytes("UTF-8"));
                }
            }
            // The file part comes after every variable; fileName is only the name the server sees,
            // and the bytes come from archivo.
            output.write(("--" + BOUNDARY + FIN
                    + "Content-Disposition: form-data; name=\"archivo\"; filename=\"" + fileName + "\"" + FIN
                    + "Content-Type: application/octet-stream" + FIN
                    + FIN).getBytes("UTF-8"));
            InputStream datos = new FileInputStream(archivo);
            byte[] buffer = new byte[4096];
            int leidos;
            // read returns -1 at end of file, which ends the copy.
            while ((leidos = datos.read(buffer)) > 0) {
                output.write(buffer, 0, leidos);
            }
            datos.close();
            // The closing delimiter is a CRLF after the file bytes, then the boundary with a
            // trailing --, which tells the server no parts follow.
            output.write((FIN + "--" + BOUNDARY + "--" + FIN).getBytes("UTF-8"));
            output.close();
            // Set to null so finally doesn't close it a second time.
            output = null;

            // getResponseCode waits for the reply; both 200 and 201 count as success.
            int responseCode = conexion.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                StringBuffer sb = new StringBuffer();
                input = conexion.getInputStream();
                int c;
                while ((c = input.read()) != -1) {
                    sb.append((char) c);
                }
                informar(EnviarMensajeHttp.CODIGO_OK, sb.toString());
            } else {
                // Any other status, such as 500, is reported with the server's reason phrase
                // instead of the body.
                informar(EnviarMensajeHttp.CODIGO_ERROR, "Error:" + conexion.getResponseMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            informar(EnviarMensajeHttp.CODIGO_ERROR, "Error:" + ex.getMessage());
        } finally {
            try {
                if (input != null) input.close();
                if (output != null) output.close();
                if (conexion != null) conexion.disconnect();
            } catch (Exception e) {
            }
            // Runs on every path after HttpThreadSumar, even after an exception, so the connecting
            // flag and the thread count are always given back.
            Start.setConectando(false);
            Start.HttpThreadRestar();
        }
    }

    private void informar(int codigo, String mensaje) {
        // The listener is called on the upload thread, not the main thread; a listener that
        // touches views has to post to the main thread itself.
        if (listener != null) {
            listener.responseMessage(codigo, mensaje);
        }
        if (avisar) {
            // For example, a successful upload with idViaje 1234 shows "Archivo enviado (viaje
            // 1234)".
            String texto = codigo == EnviarMensajeHttp.CODIGO_OK ? "Archivo enviado" : "Error enviando el archivo";
            if (idViaje > 0) texto += " (viaje " + idViaje + ")";
            // Sent to AlertReceiver with setPackage, so only this app receives the text.
            Intent intent = new Intent(AlertReceiver.RECEIVER);
            intent.setPackage(context.getPackageName());
            intent.putExtra(AlertReceiver.MESSAGE, texto);
            context.sendBroadcast(intent);
        }
    }
}
