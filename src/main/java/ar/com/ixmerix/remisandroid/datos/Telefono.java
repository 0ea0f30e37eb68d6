/*
 * Holds one phone number and its boolean flag, the same two values that DbTelefonos stores as
 * nrotelefono and enviarecibe.
 */
package ar.com.ixmerix.remisandroid.datos;

public class Telefono {
    private long nroTelefono;
    private boolean enviaRecibe;

    public long getNroTelefono() {
        return nroTelefono;
    }

    public boolean isEnviaRecibe() {
        return enviaRecibe;
    }

    public void setNroTelefono(long nroTelefono) {
        this.nroTelefono = nroTelefono;
    }

    public void setEnviaRecibe(boolean enviaRecibe) {
        this.enviaRecibe = enviaRecibe;
    }
}
