package ar.com.ixmerix.remisandroid.pantallas;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

/**
 * Non-cancelable "Espere por favor..." dialog. With a time-out set, it closes itself that many
 * milliseconds after show().
 */
public class DialogoEsperePorFavor {

    private final AlertDialog dialogo;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int timeOut = 0;

    public DialogoEsperePorFavor(Context context) {
        ProgressBar progreso = new ProgressBar(context);
        progreso.setIndeterminate(true);
        int margen = (int) (16 * context.getResources().getDisplayMetrics().density);
        progreso.setPadding(margen, margen, margen, margen);
        dialogo = new AlertDialog.Builder(context)
                .setTitle("Espere por favor...")
                .setView(progreso)
                .setCancelable(false)
                .create();
    }

    /**
     * Milliseconds the dialog stays open after show(); 0 keeps it open until hide().
     */
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    // Must be called on the UI thread.
    public void show() {
        dialogo.show();
        if (timeOut > 0) {
            handler.postDelayed(this::hide, timeOut);
        }
    }

    public void hide() {
        handler.removeCallbacksAndMessages(null);
        if (dialogo.isShowing()) {
            dialogo.dismiss();
        }
    }
}
