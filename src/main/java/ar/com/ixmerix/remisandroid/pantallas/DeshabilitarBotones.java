package ar.com.ixmerix.remisandroid.pantallas;

import android.widget.Button;

/**
 * Disables a button for a few seconds so it cannot be tapped twice, then enables it again. Both
 * changes are posted to the button, so they run on the UI thread.
 */
public class DeshabilitarBotones extends Thread {

    private static final int TIEMPO_DESHABILITADO = 3000;

    private final Button boton;

    public DeshabilitarBotones(Button boton) {
        this.boton = boton;
    }

    @Override
    public void run() {
        boton.post(() -> boton.setEnabled(false));
        try {
            Thread.sleep(TIEMPO_DESHABILITADO);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        boton.post(() -> boton.setEnabled(true));
    }
}
