/*
 * Single callback handing over a control id, a text and an integer time.
 */
package ar.com.ixmerix.remisandroid.servicios;

public interface ProcessMessagesScreenChangeListener {
    public void onScreenChange(int controlId, String texto, int tiempo);

}
