package ar.com.ixmerix.remisandroid.datos;

/**
 * One message of the central as DbMensajes stores it in table "mensajes"; fecha is its key.
 */
public class Mensaje {
    private long fecha;
    private String mensaje;
    private long idViaje;
    private boolean respondido;
    private boolean responder;

    public long getFecha() {
        return fecha;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public long getIdViaje() {
        return idViaje;
    }

    public void setIdViaje(long idViaje) {
        this.idViaje = idViaje;
    }

    public boolean isRespondido() {
        return respondido;
    }

    public void setRespondido(boolean respondido) {
        this.respondido = respondido;
    }

    public boolean isResponder() {
        return responder;
    }

    public void setResponder(boolean responder) {
        this.responder = responder;
    }
}
