/*
 * Holds one item queued for EnviarMensaje: its text, a numeric type, and the time the text was
 * set. Equality compares only the text and the type and ignores the time; EnviarMensaje relies on
 * this both to skip duplicates and in remove.
 */
package ar.com.ixmerix.remisandroid.remoto;

import ar.com.ixmerix.remisandroid.utiles.Fecha;

public class MensajeQueue
{
    private String mensaje;
    /**
     * EnviarMensaje sends type 2 once and resends type 1 until it is removed.
     */
    private int tipo;
    private String fecha;


    public void setTipo (int Tipo)
    {
        this.tipo=Tipo;
    }

    public int getTipo()
    {
        return this.tipo;
    }

    public void setMensaje(String mensaje)
    {
        this.mensaje = mensaje;
        // The timestamp is reset on every call, so setting the text again also gives a new time.
        this.fecha = Fecha.getFechaActual(true);
    }

    public String getMensaje()
    {
        return this.mensaje;
    }

    public String getFecha()
    {
        return this.fecha;
    }

    @Override
    public boolean equals(Object o)
    {
        MensajeQueue mensajeQueueComparar = (MensajeQueue) o;
        String mensajeComparar = mensajeQueueComparar.getMensaje();
        // Two null texts count as equal. The timestamp plays no part in equality.
        return (mensajeComparar == null ? this.getMensaje() == null : mensajeComparar.equals(this.getMensaje()))
                && mensajeQueueComparar.getTipo() == this.getTipo();
    }
}
