/*
 * Asks the driver to enter a future zone, on a screen shown over the lock screen. If the alarm
 * volume is above zero, it loops the default notification sound on the alarm stream and vibrates
 * for 1 s; otherwise it only repeats a vibration pattern. The PararSonido thread stops the sound
 * and vibration after 3 s and closes the screen 20 s later. Every close passes through finish,
 * which sets RESULT_OK and interrupts that thread; onStop releases the player.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;

import java.io.IOException;

public class ZonaAvisoDialogo extends AppCompatActivity {

    //Sonido playback
	private MediaPlayer player;
	/**
	 * Shared with PararSonido, which cancels it after 3 s; onStop also cancels it.
	 */
	private Vibrator vibrator;
	/**
	 * The timer thread; finish interrupts it, so it must be created before any close can happen.
	 */
	private PararSonido parar;

    @Override
	protected void onCreate(Bundle savedInstanceState) {

		Configuracion conf = new Configuracion(this);
		AppCompatDelegate.setDefaultNightMode(conf.getInt("temanoche"));

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.mensajes_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        ((TextView)findViewById(R.id.textMensajes)).setText("POR FAVOR INGRESE ZONA FUTURA");
        findViewById(R.id.btn_aceptar_mensajes).setOnClickListener(mAceptarListener);
        //sonido
    	try {
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			player = new MediaPlayer();
			player.setDataSource(this, alert);
			final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		    // The player gets its data source in every case, but it is prepared and started only
		    // when the alarm stream is audible.
		    if(audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0){
		      vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		      vibrator.vibrate(1000);
		      player.setAudioStreamType(AudioManager.STREAM_ALARM);
		      player.setLooping(true);
		      player.setScreenOnWhilePlaying(false);
		      player.prepare();
		      player.start();
		    } else {

					vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
					// With repeat index 2, after the first pass the pattern loops off 350 ms, on
					// 1300 ms, off 260 ms, on 230 ms until it is cancelled.
					vibrator.vibrate(new long[] {0, 200, 350, 1300, 260, 230}, 2);

		    }
		} catch (IllegalArgumentException e) {
		}    	catch (SecurityException e) {
		}    	catch (IllegalStateException e) {
		}    	catch (IOException e) {
		}
        // Started even when audio setup threw and was swallowed, so the 3 s and 20 s steps still
        // run.
        parar = new PararSonido();
        parar.start();

    }
	@Override
    protected void onStop(){
        super.onStop();
        try{
	        // Releases the player and sets it to null, so PararSonido's null check skips the
	        // player afterwards.
	        if(player != null){
				if(player.isPlaying()){
					player.stop();
				}
				player.release();
				player = null;
			}
	        if (vibrator != null) {
				vibrator.cancel();
			}
        }catch(Exception e){}
    }

    /**
     * run is synchronized because wait needs the monitor. Since nothing calls notify, wait(3000)
     * and wait(20000) act as sleeps: the sound stops at 3 s and the prompt closes 20 s later.
     * finish interrupts it, and then it ends at once.
     */
    private class PararSonido extends Thread{

    	public synchronized void run(){
    		//espero
    		try {
    			wait(3000);
    		} catch (Exception e1) {
    			// An interrupt ends the thread only when the activity is finishing; otherwise it
    			// moves on to stopping the sound early.
    			if (isFinishing()) return;
    		}
    		//paro sonido
            try {
              if (player != null) {
                if (player.isPlaying()) {
                  player.stop();
                }
              }
              if (vibrator != null) {
                vibrator.cancel();
              }
            } catch (Exception e){

            }

            //espero
    		try {
    			wait(20000);
    		} catch (Exception e1) {
    			if (isFinishing()) return;
    		}
    		//cierro pagina
    		cerrar();
    	}
    }

    private View.OnClickListener mAceptarListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			cerrar();
		}
	};

	/**
	 * Closing always goes through the overridden finish below.
	 */
	private void cerrar(){
    	this.finish();
    }
	@Override
	public void finish() {
		Intent i = new Intent();

		i.putExtra("a", 0);
		// The result is RESULT_OK with "a" set to 0, whether the screen was closed by the button
		// or by the timer.
		setResult(RESULT_OK, i);

		super.finish();
		// Interrupting after super.finish means isFinishing is already true when the thread wakes,
		// so the thread returns instead of calling cerrar again.
		parar.interrupt();
	}

}
