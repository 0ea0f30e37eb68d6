/*
 * Records a voice clip from the microphone into app-private storage, shows progress up to a
 * configured number of seconds, and uploads the clip for the latest trip. onCreate starts
 * recording only when PASAJERO_ACEPTA_AUDIOS is on, and asks for the microphone permission first
 * if it is missing. A background thread counts the seconds; at the limit it stops the recorder and
 * offers playback. When automatic sending is enabled it also shows a two-second countdown dialog,
 * whose AudioSend thread calls mediaRecorderSend unless cancelled. Playback runs on a
 * ReproducirAudio thread that reports back through statusChange.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.datos.DbViajes;
import ar.com.ixmerix.remisandroid.datos.Viaje;
import ar.com.ixmerix.remisandroid.servicios.EnviarArchivo;
import ar.com.ixmerix.remisandroid.servicios.EnviarArchivoVariables;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class AudioRecord extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        ReproducirAudiosInterface {

    /**
     * The playback thread for the recorded file. A new one is built when none exists or the
     * previous one has ended, because a finished thread cannot be started again.
     */
    private ReproducirAudio repAudio;
    private MediaRecorder mediaRecorder;
    private ImageButton sendButton, deleteButton, btnPlay, btnStop;
    private ProgressBar pgsBar;
    /**
     * Seconds recorded so far. The counting thread writes it and UI posts read it; it is compared
     * with TIEMPO_AUDIO, which is also the progress bar maximum.
     */
    private int segundos = 0;
    /**
     * Created during field initialisation on the main thread, so runnables posted to it run on the
     * UI thread. The counting and sending threads use it to reach the views.
     */
    private Handler hdlr = new Handler();
    private TextView txtView;
    private AlertDialog alertAudioSend;
    /**
     * Set by resetRecorder to a new timestamped .m4a file in getFilesDir(). It stays null until
     * recording is set up.
     */
    File audioFile;
    Configuracion conf;
    private Handler handler;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final int RECORD_AUDIO = 1321;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_record);
        conf = new Configuracion(this);

        handler = new Handler();

        //Progress Bar
        pgsBar = findViewById(R.id.audioRecord_progressBar);
        // TIEMPO_AUDIO is the recording limit in seconds, because the counter adds one per second
        // until it reaches this value. For example, 30 gives a 30-step bar.
        pgsBar.setMax(conf.getInt("TIEMPO_AUDIO"));
        txtView = findViewById(R.id.audioRecord_txt);

        sendButton = findViewById(R.id.audioRecord_btnSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mediaRecorderSend();
            }
        });
        // With automatic sending the countdown dialog does the sending, so the manual button is
        // hidden.
        if (conf.getBoolean("ENVIAR_AUDIO_AUTOMATICAMENTE")) {
            sendButton.setVisibility(View.GONE);
        }

        deleteButton = findViewById(R.id.audioRecord_btnDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The recording is discarded: its file goes too.
                stopRecord();
                if (audioFile != null) audioFile.delete();
                finish();
            }
        });

        btnPlay = findViewById(R.id.audioRecord_btnPlay);
        // Play and stop stay hidden while recording. The counter reveals play when the time limit
        // is reached.
        btnPlay.setVisibility(View.GONE);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reproducir(audioFile.getAbsolutePath());
            }
        });

        btnStop = findViewById(R.id.audioRecord_btnStop);
        btnStop.setVisibility(View.GONE);
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAudio();
                showPlay();
            }
        });

        // If passengers do not accept audios, the screen closes before anything is recorded.
        if (conf.getBoolean("PASAJERO_ACEPTA_AUDIOS")) {
            mediaRecorderStart();
        } else {
            finish();
        }

    }

    /**
     * Posted to the main-thread handler so the visibility change runs on the UI thread, whichever
     * thread calls it.
     */
    private void showPlay() {
        handler.post(
                () -> {
                    btnPlay.setVisibility(View.VISIBLE);
                    btnStop.setVisibility(View.GONE);
                }
        );
    }

    private void showStop() {
        handler.post(
                () -> {
                    btnPlay.setVisibility(View.GONE);
                    btnStop.setVisibility(View.VISIBLE);
                }
        );
    }

    private void reproducir(String f) {
        try {
            if (repAudio == null || !repAudio.isAlive()) {
                repAudio = new ReproducirAudio(f, this);
            }
            repAudio.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopAudio() {
        if (repAudio != null) {
            repAudio.stopAudio();
            showPlay();
        }
    }


    public void mediaRecorderStart() {

        // Without the permission this only asks for it. onRequestPermissionsResult calls this
        // method again once access is granted, or closes the screen if it is refused.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO);

        } else {

            // A 200 ms tone on the alarm stream signals that recording begins. The generator is
            // released on the handler after the same 200 ms.
            final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
            hdlr.postDelayed(tg::release, 200);

            mediaRecorder = new MediaRecorder();
            // resetRecorder sets the source, format, encoder and output file and then calls
            // prepare, which start needs to have run first.
            resetRecorder();

            try {
                mediaRecorder.start();
                //Contador
                segundos = pgsBar.getProgress();
                //Lanzo el thread para aumentar la barra...
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread. Each pass adds one second, posts the bar update
                        // and sleeps one second. With TIEMPO_AUDIO 3, segundos goes 1, 2, 3; after
                        // the third sleep the limit branch runs and the loop ends.
                        while (segundos < conf.getInt("TIEMPO_AUDIO")) {
                            segundos++;
                            hdlr.post(new Runnable() {
                                @Override
                                public void run() {
                                    pgsBar.setProgress(segundos);
                                }
                            });
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            //Verifico que sea el maximo seteado
                            if (segundos >= conf.getInt("TIEMPO_AUDIO")) {

                                // alertaEnvio checks mediaRecorder while it is still set, because
                                // the stop is posted after this call. When the countdown ends,
                                // mediaRecorderSend's stopRecord finds the recorder already null
                                // and returns true, so the file is still uploaded.
                                alertaEnvio();

                                hdlr.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopRecord();
                                        txtView.setText("Tiempo maximo alcanzado");
                                        showPlay();
                                    }
                                });
                            }
                        }
                    }
                }).start();
            } catch (Exception e) {
                Log.wtf("AudioRecord", e);
                // Nothing is being recorded: the recorder goes, the driver is told, and the screen
                // closes.
                mediaRecorder.release();
                mediaRecorder = null;
                Toast.makeText(this, "No se pudo grabar el audio", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void alertaEnvio() {
        // Does nothing unless automatic sending is on and a recorder exists.
        if (conf.getBoolean("ENVIAR_AUDIO_AUTOMATICAMENTE") && mediaRecorder != null) {
            AudioSend audioSend = new AudioSend();

            hdlr.post(new Runnable() {
                @Override
                public void run() {

                    alertAudioSend = new AlertDialog.Builder(AudioRecord.this)
                            .setTitle("Audio")
                            .setCancelable(false)
                            .setMessage("Enviar audio en 2 segundos...")
                            .setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel clears AudioSend's flag so its countdown ends without
                                    // sending, then closes the screen.
                                    audioSend.cancelSend();
                                    finish();
                                }
                            })
                            .create();

                    alertAudioSend.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // The countdown thread starts only once the dialog is showing, because
                            // it posts message updates to alertAudioSend.
                            audioSend.start();
                        }
                    });

                    alertAudioSend.show();
                }
            });

        }
    }

    /**
     * Nulls the recorder after release, so a second call does nothing. It returns false when stop
     * throws (too little audio captured, or the recorder never started): there is nothing to send.
     */
    private boolean stopRecord() {
        boolean grabado = true;
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                grabado = false;
            }
            // Release runs even when stop failed, so the recorder is freed in either case.
            mediaRecorder.release();
            mediaRecorder = null;
        }
        return grabado;
    }

    private void mediaRecorderSend() {
        // Nothing is uploaded when the stop failed, and the screen then stays open.
        if (stopRecord()) {
            File f = new File(audioFile.getAbsolutePath());

            // The clip is attached to the most recent trip in the local trips database. It is sent
            // as idViaje together with the app version from configuration.
            Viaje viaje = new DbViajes().getUltimoViaje();

            EnviarArchivoVariables[] variables = new EnviarArchivoVariables[2];
            variables[0] = new EnviarArchivoVariables("idViaje", "" + viaje.getIdViaje());
            variables[1] = new EnviarArchivoVariables("version", "" + conf.getString("Version"));

            EnviarArchivo uploadFile = new EnviarArchivo("https://audios.remis.example/AudioChofer.php",
                    audioFile.getName(), variables, getApplicationContext(),
                    null,true);

            uploadFile.setIdViaje(viaje.getIdViaje());
            uploadFile.execute(f);

            finish();
        }
    }

    private void resetRecorder() {
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        Calendar cal = Calendar.getInstance();
        // The millisecond timestamp gives each recording its own file name.
        String currentTimeString = "" + cal.getTimeInMillis();

        audioFile = new File(getFilesDir(),
                "movitaxi_audio_" + currentTimeString + ".m4a");
        mediaRecorder.setOutputFile(audioFile.getAbsolutePath());

        // Prepare failures are only printed. start in mediaRecorderStart then throws, and its
        // catch closes the screen.
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void statusChange(int status) {
        // STATUS_START shows stop. STATUS_FINISH closes the screen when
        // REPRODUCIR_AUDIO_AUTOMATICAMENTE is set and otherwise shows play again. Any other status
        // shows play.
        if (status == ReproducirAudio.STATUS_START) {
            showStop();
        } else if (status == ReproducirAudio.STATUS_FINISH) {
            if (conf.getBoolean("REPRODUCIR_AUDIO_AUTOMATICAMENTE")) {
                finish();
            } else {
                showPlay();
            }
        } else {
            showPlay();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops and releases an active recording, and a stop failure is only
        // printed. A later manual send finds the recorder null, stopRecord returns true, and the
        // file captured up to the pause is uploaded.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if (conf.getBoolean("ENVIAR_AUDIO_AUTOMATICAMENTE")) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();

        // finish can be reached from AudioSend's thread through mediaRecorderSend, so the dialog
        // is dismissed in a post to the UI thread.
        hdlr.post(new Runnable() {
            @Override
            public void run() {
                if (alertAudioSend != null) {
                    alertAudioSend.dismiss();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RECORD_AUDIO: {
                // An empty result array, which Android delivers when the request is interrupted,
                // counts as denied and closes the screen.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    mediaRecorderStart();

                } else {
                    finish();
                }
                break;
            }
        }
    }

    private class AudioSend extends Thread {
        /**
         * volatile because the dialog's cancel button writes it on the UI thread while this thread
         * reads it after the countdown.
         */
        private volatile boolean send = true;

        public void cancelSend() {
            send = false;
        }

        @Override
        public synchronized void run() {

            int i = 2;

            while (i > 0) {
                i--;
                try {
                    wait(1000);

                    final int fsegundos = i;
                    hdlr.post(new Runnable() {
                        @Override
                        public void run() {
                            alertAudioSend.setMessage("Enviando en " + fsegundos + " segundos...");
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt ends the countdown early, and the send still happens unless it
                    // was cancelled.
                    break;
                }
            }
            if (send) {
                mediaRecorderSend();
            }
        }
    }
}
