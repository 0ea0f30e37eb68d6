/*
 * Shows a one-button alert over the lock screen with the text from the MENSAJE extra, and on close
 * can launch another activity named by ACTIVITY_NEXT. Closing, whether by the button, the BLE left
 * button or a 30-second countdown, stops the shared new-trip sound from ProcessMessages and sets
 * FechaUltimoViaje in Configuracion to 0. dialogVisible keeps the countdown from closing an
 * instance that was already closed or destroyed.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.servicios.ProcessMessages;

public class OkDialog extends ActivityBleListener {

    public static String MENSAJE = "OkDialog.MENSAJE";
    /**
     * True from the end of onCreate until cerrar or onDestroy; MyCountDown checks it before
     * closing.
     */
    private boolean dialogVisible = false;
    /**
     * Null unless ACTIVITY_NEXT names a class that can be loaded.
     */
    private Class<? extends Activity> nextActivity;

    /**
     * Actividad a la cual llamar cuando se clickea el botón.
     */
    public static final String ACTIVITY_NEXT = "OkDialog.ACTIVITY_NEXT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.ok_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        //Indica que puede mostrarse en la lockscreen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setTitle("Mensaje");
        TextView tv = findViewById(R.id.ok_activity_textView);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // recuperando los strings...
            if (extras.getString(MENSAJE) != null) {
                tv.setText(extras.getString(MENSAJE));
            }
            if (getIntent().getStringExtra(ACTIVITY_NEXT) != null) {
                String activity = getIntent().getExtras().getString(ACTIVITY_NEXT);
                try {
                    // The extra must be a fully qualified class name. An unknown name leaves
                    // nextActivity null, and asSubclass throws ClassCastException for a class that
                    // is not an Activity.
                    nextActivity = Class.forName(activity).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        Button aceptar = findViewById(R.id.ok_activity_btn_aceptar);
        aceptar.setOnClickListener(mAceptarListener);
        dialogVisible = true;
        // cierra el dialogo automaticamente a los 30 segundos
        new MyCountDown(30000, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    private void stopSonido() {
        // The sound is a static player owned by ProcessMessages and may be null; looping is turned
        // off before it is stopped.
        if (ProcessMessages.sonidoViajeNuevo != null) {
            ProcessMessages.sonidoViajeNuevo.setLooping(false);
            ProcessMessages.sonidoViajeNuevo.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A countdown still running must not close this destroyed instance later.
        dialogVisible = false;
        try {
            stopSonido();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        stopSonido();
    }

    private View.OnClickListener mAceptarListener = new View.OnClickListener() {
        public void onClick(View v) {
            cerrar();
        }
    };

    private void cerrar() {
        dialogVisible = false;
        stopSonido();
        Configuracion conf = new Configuracion(this);
        // FechaUltimoViaje is stored as the string 0.
        conf.setString("FechaUltimoViaje", Long.toString(0));
        // finish only schedules the close, so the next activity is still started after it.
        this.finish();
        if (nextActivity != null) {
            startActivity(new Intent(this, nextActivity));
        }
    }

    @Override
    void bleButtonUpPressed() {


    }

    @Override
    void bleButtonDownPressed() {


    }

    @Override
    void bleButtonPanicPressed() {


    }

    @Override
    void bleButtonRightPressed() {


    }

    /**
     * The BLE left button closes the dialog like the accept button does; the other BLE buttons do
     * nothing.
     */
    @Override
    void bleButtonLeftPressed() {
        cerrar();
    }

    @Override
    void bleButtonPlayPressed() {


    }

    /**
     * Ticks every second, but only onFinish acts.
     */
    private class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.start();
        }

        @Override
        public void onFinish() {
            if (dialogVisible) cerrar();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

    }

}
