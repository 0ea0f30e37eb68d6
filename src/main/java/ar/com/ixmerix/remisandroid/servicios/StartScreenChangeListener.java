/*
 * Callback through which message services push new text for a screen control.
 */
package ar.com.ixmerix.remisandroid.servicios;

public interface StartScreenChangeListener {

    public void cambioTexto(int control, String texto);

}
