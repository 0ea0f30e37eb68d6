/*
 * Asks the driver why a trip is being cancelled and returns the chosen reason to the caller. Each
 * of the four reason buttons returns its own label as the MENSAJE extra with RESULT_OK. The cancel
 * button closes without setting a result, which the caller receives as RESULT_CANCELED. BLE tag
 * events still reach the base class, which raises the panic flag, but all six button hooks do
 * nothing here.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDelegate;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;

public class CancelarViaje extends ActivityBleListener {
    /**
     * Extra key under which the reason text is returned to the caller.
     */
    public static final String MENSAJE = "CancelarViaje.Mensaje";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Configuracion conf = new Configuracion(this);
        // The night mode is applied before super.onCreate so the activity is created with the
        // configured theme. The temanoche setting is passed straight to AppCompatDelegate as a
        // mode value.
        AppCompatDelegate.setDefaultNightMode(conf.getInt("temanoche"));

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.cancelar_viaje);



        Button btnCancelar = this.findViewById(R.id.cancelar_viaje_cancelar);
        btnCancelar.setOnClickListener(view -> {
            finish();
        });


        Button btnMuyLejos = this.findViewById(R.id.cancelar_viaje_muylejos);
        btnMuyLejos.setOnClickListener(view -> {
            // The reason sent is the button's visible text, so changing a label in the layout
            // changes what the caller receives.
            finishing(btnMuyLejos.getText().toString());
        });

        Button btnImposible = this.findViewById(R.id.cancelar_viaje_imposible);
        btnImposible.setOnClickListener(view -> {
            finishing(btnImposible.getText().toString());
        });

        Button btnNoEncuentra = this.findViewById(R.id.cancelar_viaje_noencuentra);
        btnNoEncuentra.setOnClickListener(view -> {
            finishing(btnNoEncuentra.getText().toString());
        });

        Button btnNoPuedoIr = this.findViewById(R.id.cancelar_viaje_nopuedoir);
        btnNoPuedoIr.setOnClickListener(view -> {
            finishing(btnNoPuedoIr.getText().toString());
        });
    }

    private void finishing(String mensaje) {
        Intent devolver = new Intent();
        devolver.putExtra(CancelarViaje.MENSAJE, mensaje);
        setResult(RESULT_OK, devolver);
        finish();
    }

    @Override
    void bleButtonUpPressed() {

    }

    @Override
    void bleButtonDownPressed() {

    }

    @Override
    void bleButtonPlayPressed() {

    }

    @Override
    void bleButtonPanicPressed() {

    }

    @Override
    void bleButtonLeftPressed() {

    }

    @Override
    void bleButtonRightPressed() {

    }
}
