package ar.com.ixmerix.remisandroid.servicios;

/**
 * Told by RecibirMensajes of every state change that ProcessMessages reports.
 */
public interface EstadoListener {
    void cambioEstado(int estado, String mensaje);
}
