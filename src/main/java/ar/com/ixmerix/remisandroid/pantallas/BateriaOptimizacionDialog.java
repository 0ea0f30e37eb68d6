/*
 * Dialog-style activity that tells the driver how to exclude the app from battery optimization. It
 * then either opens the system battery-optimization settings or records that the driver declined.
 * It reuses the yes/no layout and relabels both buttons, and both paths close the activity
 * afterwards.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;

public class BateriaOptimizacionDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialogo_sino);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_alert);

        // These flags let the dialog turn the screen on and appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // The message takes the app's name from its app_name resource, so the instruction names
        // the entry the user must pick in the settings list.
        String mensaje = "En la siguiente pantalla seleccione \"Todas las Aplicaciones\" " +
                "y luego elija \"" + this.getString(R.string.app_name) + "\" " +
                "y seleccione la opción \"No optimizar\"";

        ((TextView) this.findViewById(R.id.dialogo_sino_titulo)).setText(mensaje);
        Button btn;
        btn = this.findViewById(R.id.dialogo_sino_btnSi);
        btn.setOnClickListener(mAceptarListener);
        btn.setText("Ir");

        btn = this.findViewById(R.id.dialogo_sino_btnNo);
        btn.setOnClickListener(mCancelarListener);
        btn.setText("Volver");
    }

    private View.OnClickListener mAceptarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS exists from API 23. On older versions
            // the button only closes the dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(intent);
            }
            cerrar();
        }
    };

    private View.OnClickListener mCancelarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // From API 23, declining warns that trips may be missed once the screen goes off and
            // stores OPTIMIZAR_BATERIA as false. Below API 23 it only closes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Toast.makeText(BateriaOptimizacionDialog.this,
                        "Cuando se apague la pantalla puede no recibir viajes",
                        Toast.LENGTH_LONG).show();
                Configuracion conf = new Configuracion(BateriaOptimizacionDialog.this);
                conf.setBoolean("OPTIMIZAR_BATERIA", false);
            }
            cerrar();
        }
    };

    private void cerrar() {
        finish();
    }
}
