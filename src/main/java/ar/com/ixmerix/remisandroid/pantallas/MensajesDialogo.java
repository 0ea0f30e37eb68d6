/*
 * Shows one incoming message as a dialog that can appear over the lock screen, either as HTML text
 * or, when the text carries the audio prefix, as a recorded clip with play and stop buttons.
 * onCreate picks the layout from the MENSAJE extra. It stores the message through DbMensajes
 * unless NOGUARDAR is present, and it starts playback at once when
 * REPRODUCIR_AUDIO_AUTOMATICAMENTE is set. The player reports back through statusChange, which
 * toggles the buttons through the shared handler or closes the dialog. A timer closes the screen
 * after one minute, and onDestroy cancels that timer and stops audio.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.datos.DbMensajes;
import ar.com.ixmerix.remisandroid.datos.Mensaje;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ReproducirAudiosInterface so the audio player can report its state changes to this
 * screen through statusChange.
 */
public class MensajesDialogo extends ActivityBleListener implements ReproducirAudiosInterface {

    public static final String MENSAJE = "MENSAJEDIALOGO";
    public static final String FECHA = "MENSAJEDIALOGOFECHA";
    public static final String NOGUARDAR = "NOGUARDAR";
    private NotificationManager mNM;
    /**
     * Current player; it is reused while still alive and replaced once it has finished.
     */
    private ReproducirAudio repAudio;
    /**
     * Created in onCreate on the UI thread, so the runnables posted by showPlay and showStop run
     * on that thread.
     */
    private Handler handler;
    private ImageButton btnPlay;
    private ImageButton btnStop;
    private Configuracion conf;
    /**
     * One-shot timer that closes the dialog; it is cancelled in onDestroy.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mostrar la actividad sobre la pantalla de bloqueo y encender la pantalla
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        conf = new Configuracion(this);
        // Night mode is applied before super.onCreate so the activity is created with the saved
        // theme.
        AppCompatDelegate.setDefaultNightMode(conf.getInt("temanoche"));

        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.mensajes_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_alert);

        // The lock-screen settings are applied again after the content view; the screen-on and
        // keyguard window flags are added on every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        //Indica que puede mostrarse en la lockscreen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);


        Bundle extras = getIntent().getExtras();
        boolean audio = false;

        btnPlay = findViewById(R.id.mensajesPlay);
        btnStop = findViewById(R.id.mensajesStop);
        handler = new Handler();

        if (extras != null) {
            // recuperando los strings...
            if (extras.containsKey(MENSAJE)) {
                String msg = extras.getString(MENSAJE);
                //verificar si tiene audios
                if (msg.startsWith("Pasajero:audios/")) {
                    (findViewById(R.id.linearLayoutMensajesAudios)).setVisibility(LinearLayout.VISIBLE);
                    (findViewById(R.id.linearLayoutMensajes1)).setVisibility(LinearLayout.GONE);

                    String fAudio = msg;
                    showPlay();
                    //busco el nombre del audio y la ruta del archivo
                    fAudio = getFileNameAudio(fAudio);
                    //Guardar el mensaje en la DB antes de reproducir el sonido (si se puede)
                    if (!extras.containsKey(NOGUARDAR)) {
                        guardarMensaje(extras);
                    }
                    if (conf.getBoolean("REPRODUCIR_AUDIO_AUTOMATICAMENTE")) {
                        reproducir(fAudio);
                    }
                    // Marks the message as audio so the button setup below wires play and stop.
                    audio = true;

                } else {

                    (findViewById(R.id.linearLayoutMensajes1)).setVisibility(LinearLayout.VISIBLE);
                    (findViewById(R.id.linearLayoutMensajesAudios)).setVisibility(LinearLayout.GONE);

                    //Guardar el mensaje en la DB (si se puede)
                    if (!extras.containsKey(NOGUARDAR)) {
                        guardarMensaje(extras);
                    }

                    TextView textMensajes = findViewById(R.id.textMensajes);

                    // Text messages are rendered as HTML; the fromHtml form with flags exists only
                    // from API 24.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        textMensajes.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        textMensajes.setText(Html.fromHtml(msg));
                    }

                    // Needed for links in the HTML to respond to taps.
                    textMensajes.setMovementMethod(LinkMovementMethod.getInstance());
                }
                Button aceptar = findViewById(R.id.btn_aceptar_mensajes);
                aceptar.setOnClickListener(mAceptarListener);
            }
        }
        // The play button stays only when the message is audio and autoplay is off; otherwise
        // there is nothing to play or playback has already started.
        if (!audio || conf.getBoolean("REPRODUCIR_AUDIO_AUTOMATICAMENTE")) {
            btnPlay.setVisibility(View.GONE);
        } else {
            btnPlay.setOnClickListener(v -> {
                // Each tap recomputes the file name from the intent rather than reusing the one
                // from onCreate.
                reproducir(getFileNameAudio(getIntent().getExtras().getString(MENSAJE)));
            });
            btnStop.setOnClickListener(v2 -> {
                stopAudio();
            });
        }
        // cerrar el dialogo automaticamente al minuto
        timer = new Timer();
        // The task runs on the timer's background thread after 60000 ms, calls finish, and then
        // ends the timer.
        timer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                if (MensajesDialogo.this != null) {
                    finish();
                }
                timer.cancel();
            }
        }, 60000);

    }

    /**
     * Both helpers post to the handler, so the player can call them from another thread and the
     * view changes still happen on the UI thread.
     */
    private void showPlay() {
        handler.post(() -> {
            btnPlay.setVisibility(View.VISIBLE);
            btnStop.setVisibility(View.GONE);
        });
    }

    private void showStop() {
        handler.post(() -> {
            btnPlay.setVisibility(View.GONE);
            btnStop.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Guardar el mensaje en la DB
     */
    private void guardarMensaje(Bundle extras) {
        Mensaje mensaje = new Mensaje();
        // A FECHA extra keeps the original timestamp; without it the message is stamped with the
        // current time in milliseconds.
        if (extras.containsKey(FECHA)) {
            mensaje.setFecha(extras.getLong(FECHA));
        } else {
            mensaje.setFecha(System.currentTimeMillis());
        }
        mensaje.setMensaje(extras.getString(MENSAJE));
        new DbMensajes().insertarMensaje(mensaje);
    }

    /**
     * Strips the prefix and joins the name with the app-specific Downloads folder, so
     * Pasajero:audios/a.mp3 becomes that folder plus /a.mp3.
     */
    private String getFileNameAudio(String fAudio) {
        fAudio = fAudio.replace("Pasajero:audios/", "");
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        fAudio = dir + File.separator + fAudio;
        // If the folder is unavailable the check is skipped and the joined string is returned
        // unchanged.
        if (dir != null) {
            try {
                String base = dir.getCanonicalPath() + File.separator;
                // Canonical paths resolve .. segments, so a name such as ../x.mp3 that leaves the
                // folder yields null, as does any IOException.
                if (!new File(fAudio).getCanonicalPath().startsWith(base)) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
        }
        return fAudio;
    }

    private void reproducir(String fAudio) {
        if (fAudio == null) {
            return;
        }
        try {
            // A new player is built only when none exists or the previous one is no longer alive;
            // any exception while building or starting it is printed and dropped.
            if (repAudio == null || !repAudio.isAlive()) {
                repAudio = new ReproducirAudio(fAudio, this);
            }
            repAudio.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopAudio() {
        // Does nothing if nothing was ever played; otherwise it stops the player and restores the
        // play button.
        if (repAudio != null) {
            repAudio.stopAudio();
            showPlay();
        }
    }

    private View.OnClickListener mAceptarListener = new View.OnClickListener() {
        public void onClick(View v) {
            cerrar();
        }
    };

    private void cerrar() {
        this.finish();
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
     * The BLE left button closes the dialog; the other BLE buttons are ignored on this screen.
     */
    @Override
    void bleButtonLeftPressed() {
        this.finish();
    }

    @Override
    void bleButtonPlayPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed before its time: the close timer and any playing audio go with it.
        timer.cancel();
        stopAudio();
        // Errors in this block are sent to Crashlytics instead of propagating out of onDestroy.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    @Override
    public void statusChange(int estado) {
        // STATUS_START swaps in the stop button. At STATUS_FINISH autoplay closes the screen,
        // while manual mode shows play again. Any other status also shows play.
        if (estado == ReproducirAudio.STATUS_START){
            showStop();
        } else if (estado == ReproducirAudio.STATUS_FINISH){
            //finalizó el audio
            if (conf.getBoolean("REPRODUCIR_AUDIO_AUTOMATICAMENTE")) {
                finish();
            } else {
                showPlay();
            }
        } else {
            showPlay();
        }
    }
}
