/*
 * Runs a one-shot thread that POSTs the parameters of a URL, plus the stored imei, to the address
 * part, then passes the result to an EnviarMensajeHttpListener on this worker thread. It
 * coordinates through static state on Start. It returns at once when there is no signal or the
 * thread limit is reached, and otherwise counts itself with HttpThreadSumar and HttpThreadRestar.
 * It also waits through tomarConectando until no other connection is in progress, then clears that
 * flag when finished. The listener never runs on the main thread.
 */
package ar.com.ixmerix.remisandroid.remoto;

import android.content.Context;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.utiles.StringFunctions;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EnviarMensajeHttp extends Thread
{
	/**
	 * Result codes passed to the listener: CODIGO_OK comes with the response body, CODIGO_ERROR
	 * with an "Error:" text.
	 */
	public final static int CODIGO_ERROR=-1;
	public final static int CODIGO_OK=1;
	
	private Configuracion configuracion;
	private String URL;
	private Context contexto;
	private EnviarMensajeHttpListener listener;

	public EnviarMensajeHttp(Context context, EnviarMensajeHttpListener c, String URL)
	{
		this.contexto=context;
		this.URL=URL;
		this.listener=c;
		this.configuracion=new Configuracion (contexto);
	}
	
	@Override
	public void run () 
	{
		// With no signal or at the thread limit, returns without counting itself or calling the
		// listener.
		if(Start.getSeñal()==0 || Start.HttpThreadLimite())
		{		
			return;
		}
		
		Start.HttpThreadSumar();
        StringBuffer answer = new StringBuffer();
        String parametros="";
        URL url = null;
        InputStream is=null;
        OutputStream os=null;
        HttpURLConnection con=null;
        try 
        { 	
            // Only the second part of the split becomes the body parameters. When there is no
            // second part, the body holds just the imei pair.
            String[] urlData = StringFunctions.split(this.URL, "?");
            if(urlData.length>1)
                parametros=urlData[1];

            // espera mientras otra conexion esta en curso; al salir, esta queda marcada en curso
            while (!Start.tomarConectando())
            {
                try
                {
                    // Retries every 5 s with no timeout, and the thread stays counted the whole
                    // time.
                    sleep(5000);
                }
                catch (Exception err) { }
            }
	         
            url = new URL(urlData[0]); 
            con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
	
            con.setRequestProperty("User-Agent", "Tranz-Version-t1.914");
            con.setRequestProperty("Accept_Language", "en-US");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	
            // For example, parameters "a=1" become "a=1&imei=<stored imei>", and empty parameters
            // become "&imei=<stored imei>".
            parametros += "&imei="+configuracion.getString("imei");
            os = con.getOutputStream();
	
            os.write(parametros.getBytes());
            
            // Reading the response code sends the request and blocks until the server replies.
            int responseCode=con.getResponseCode();  
	
            // Only 200 and 201 are successes. The body is read one byte at a time, and each byte
            // becomes one char.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) 
            {
                is=con.getInputStream();
                int ch;
                while((ch = is.read()) != -1)
                {
                    answer.append((char)ch);
                }
                mostrarMensaje(EnviarMensajeHttp.CODIGO_OK, answer.toString());
            }
            else 
            {
                // Any other status goes to the listener as CODIGO_ERROR with the HTTP reason
                // phrase.
                mostrarMensaje(EnviarMensajeHttp.CODIGO_ERROR,"Error:"+con.getResponseMessage());
            }
            if(is!=null)
                is.close();
            if(os!=null)
                os.close();            
            if(con!=null)
            	con.disconnect();
            // This releases the connection flag so that threads polling tomarConectando can go
            // ahead.
            Start.setConectando(false);
        } 
        catch (Exception e) 
        {
			e.printStackTrace(); 
			// The flag is released on the failure path as well, before the listener is called.
			Start.setConectando(false);
            try
            {
            	// The listener gets the exception message. Stream-closing errors in this block are
            	// ignored.
            	mostrarMensaje(EnviarMensajeHttp.CODIGO_ERROR,"Error:"+e.getMessage());
            	if(is!=null)
            		is.close();
            	if(os!=null)
	                os.close();
            	if(con!=null)
                	con.disconnect();
            }
            catch (Exception error) { }
        }
        // Reached after both the success and failure paths, so every thread that passed the early
        // return decrements the count once.
        Start.HttpThreadRestar();
	}
	
	/**
	 * Runs on this worker thread. With a null listener, the result is dropped.
	 */
	public void mostrarMensaje(int codigo, String mensaje)
	{
		if(listener!=null)
			listener.responseMessage(codigo, mensaje);
	}
}
