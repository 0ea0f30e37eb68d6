/*
 * Runs one background thread that sends queued MensajeQueue items as UDP datagrams to the current
 * city's host, on the port configured as "puertoEnvio". enviar adds an item and wakes the thread.
 * run sleeps while the queue is empty, and polls every 3 s while StartApplication reports no
 * connection. Otherwise run sends the item at the head: type 2 items leave the queue before
 * sending, so each goes out at most once, while type 1 items stay and are resent about every 6 s
 * until remove takes them out. Every method synchronizes on this thread, and run holds the monitor
 * except during wait, so enviar, remove and stopNow only run while the loop is waiting.
 */
package ar.com.ixmerix.remisandroid.remoto;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.main.StartApplication;
import ar.com.ixmerix.remisandroid.pantallas.PaisScreen;
import ar.com.ixmerix.remisandroid.servicios.EnviarMensajesServicio;
import ar.com.ixmerix.remisandroid.utiles.Fecha;
import ar.com.ixmerix.remisandroid.utiles.StringFunctions;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EnviarMensaje extends Thread
{
    private ConcurrentLinkedQueue<MensajeQueue> cola;
    private String imei;
    /**
     * Set to true at construction. Only stopNow clears it, and the loop checks it once per pass.
     */
    private boolean running=false;

    private EnviarMensajesServicio enviarMensajesServicio;

    /**
     * The last message accepted by enviar. It starts with null text and type 0.
     */
    private  MensajeQueue ultimoMensaje= new MensajeQueue();
    /**
     * True during the 6 s pause after a type 1 send. While it is true, enviar does not notify, so
     * new messages cannot shorten the resend interval, though stopNow can.
     */
    private boolean esperandoAdentro=false;
    private final int puerto;
    private final String url;

    public EnviarMensaje (String imei, EnviarMensajesServicio enviarMensajesServicio)
    {
        this.running=true;
        this.imei=imei;
        this.cola = new ConcurrentLinkedQueue<MensajeQueue>();
        this.enviarMensajesServicio= enviarMensajesServicio;

        this.puerto= new Configuracion(enviarMensajesServicio).getInt("puertoEnvio");
        // Read here, on the service's thread: getCiudad builds a Configuracion, an Activity, which
        // cannot be built on this sender thread (it has no Looper).
        this.url= PaisScreen.getCiudad(enviarMensajesServicio).getUrl();

        // This start message is queued as type 2 before the thread runs, so it is the first
        // datagram sent, and it is sent only once.
        String mensajeInicial = "1,0,0,0,0,0,"+ StringFunctions.dateToString(System.currentTimeMillis(), true);

        MensajeQueue mensajeQueue = new MensajeQueue();
        mensajeQueue.setMensaje(mensajeInicial);
        mensajeQueue.setTipo(2);

        enviar(mensajeQueue);
    }

    public synchronized void enviar(MensajeQueue mensajeQueue)
    {
        // A message equal to the previous one (same text and tipo) is dropped. Sending A, A, B, A
        // queues A, B, A.
        if(mensajeQueue.equals(ultimoMensaje))
            return;

        ultimoMensaje=mensajeQueue;

        if(cola.offer(mensajeQueue))
        {
            try
            {
                // The notify wakes run from any of its waits except the type 1 resend pause.
                if(!esperandoAdentro)
                    notify();
            }
            catch (Exception err)
            {

            }
        }
    }

    /**
     * Matching uses MensajeQueue.equals, so this removes the first queued item with the same text
     * and tipo, even if it is a different object. This is the only way a type 1 item leaves the
     * queue apart from clear.
     */
    public synchronized boolean remove(MensajeQueue mensajeQueue)
    {
        try
        {
            return cola.remove(mensajeQueue);
        }
        catch (Exception err)
        {
            FirebaseCrashlytics.getInstance().recordException(err);
            return false;
        }
    }

    /**
     * ultimoMensaje is not reset here, so enqueuing a message equal to the last one is still
     * ignored afterwards.
     */
    public synchronized void removeAll()
    {
        cola.clear();
    }

    public synchronized void stopNow ()
    {
        this.running = false;
        // The notify ends any current wait, and the loop then exits on its next running check.
        notify();
    }

    /**
     * Because run is synchronized, every wait call releases the monitor so that callers can get
     * in.
     */
    public synchronized void run()
    {
        while(running)
        {
            // With nothing queued, the thread waits with no timeout until enviar or stopNow
            // notifies it.
            if(cola.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException err) {
                }
            }
            else
            {
                if(!StartApplication.getConectado())
                {
                    try {
                        // With no connection, the head is not touched and the check repeats every
                        // 3 s.
                        wait(3000);
                    } catch (InterruptedException err) {
                    }
                }
                else if(StartApplication.getConectado())
                {
                    try
                    {
                        //obtiene el topOfStack de la cola
                        MensajeQueue mQueue=cola.peek();
                        String salida;
                        String fActual = Fecha.getFechaActual(true);
                        String fEnviar = mQueue.getFecha();
                        // The format is imei#text#tipo#send time#time the text was set. For
                        // example, imei 123 with "1,0" as type 2 gives "123#1,0#2#<now>#<set
                        // time>".
                        salida = imei + "#"+mQueue.getMensaje()+"#"+ mQueue.getTipo() + "#" + fActual + "#" + fEnviar;

                        // Only type 2 items are polled, so items of any other tipo stay at the
                        // head after sending.
                        byte[] buffer = salida.getBytes();

                        // los mensajes de tipo 2 se envian una sola vez
                        if(mQueue.getTipo()==2)
                            cola.poll();

                        // The host is looked up on every send. If the lookup or the send throws, a
                        // type 2 item has already left the queue and is not retried.
                        InetAddress af = InetAddress.getByName(url);
                        DatagramPacket dp = new DatagramPacket(buffer, buffer.length, af, puerto);

                        try (DatagramSocket ds = new DatagramSocket()) {
                            ds.send(dp);
                        }

                        // This is a static field shared with the service, and it changes only
                        // after a send completes.
                        EnviarMensajesServicio.ultimoEnvio=System.currentTimeMillis();

                        // los mensajes de tipo 1 quedan en la cola y se reenvian tras la espera
                        if(mQueue.getTipo()==1)
                        {
                            try
                            {
                                esperandoAdentro=true;
                                wait(6000L);
                                esperandoAdentro=false;
                            }
                            catch (Exception inerror)
                            {
                                esperandoAdentro=false;
                                FirebaseCrashlytics.getInstance().recordException(inerror);
                            }
                        }

                        // If more than 500 items pile up, for example a type 1 item that nobody
                        // removes while others queue behind it, the whole queue is dropped, unsent
                        // items included.
                        if(cola.size()>500)
                            cola.clear();
                    }
                    catch (Exception err)//cuando ocurre un error inalambrico
                    {
                        FirebaseCrashlytics.getInstance().recordException(err);
                        try
                        {
                            // After a failure, the loop waits 6 s and then retries with whatever
                            // item is now at the head.
                            wait(6000L);//espera
                        }
                        catch (Exception errinner) { }
                    }
                    //si hace muchos minutos que no envia nada espera un poco, de 20 segundos, para evitar loops de recorridos
                    if(EnviarMensajesServicio.ultimoEnvio+300000L<System.currentTimeMillis())
                    {
                        try
                        {
                            // If nothing has been sent for more than 300000 ms (5 min), each pass
                            // ends with a 20 s wait. This covers failed attempts too, since they
                            // leave ultimoEnvio unchanged.
                            wait(20000L);
                        }
                        catch (Exception err) { }
                    }
                }

            }
        }
    }

}
