/*
 * Plays a raw resource by name through a single MediaPlayer held in a field and vibrates according
 * to the device's volume settings. reproducir releases any earlier player before creating and
 * starting a new one. The other methods act on whatever player the field holds and do nothing when
 * it is null. A non-looping player releases itself when playback completes.
 */
package ar.com.ixmerix.remisandroid.utiles;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

public class Sonido {
    private MediaPlayer player;
    private final String TAG="Sonido";

    /**
     * Reproduce un recurso raw; con loop en true se repite indefinidamente.
     * @param nombre
     */
    public void reproducir(Context contexto,  String nombre, final boolean loop) {
        final Uri uri = Uri.parse("android.resource://" + contexto.getPackageName() + "/raw/" + nombre);
        // Releases the previous player before the field is overwritten with a new one.
        release();
        player = new MediaPlayer();
        try {
            player.setDataSource(contexto, uri);
            AudioManager audio = (AudioManager) contexto.getSystemService(Context.AUDIO_SERVICE);
            Vibrator vibrador = (Vibrator) contexto.getSystemService(Context.VIBRATOR_SERVICE);
            // Alarm volume is checked first, then notification volume. When both are zero, the
            // player keeps its default stream and the phone vibrates once in five 100 ms pulses
            // separated by 500 ms pauses.
            if (audio.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                player.setAudioStreamType(AudioManager.STREAM_ALARM);
                vibrador.vibrate(1000);
            } else if (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                vibrador.vibrate(1000);
            } else {
                long[] bucle = {0, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500};
                vibrador.vibrate(bucle, -1);
            }
            player.setScreenOnWhilePlaying(false);
            player.setLooping(loop);
            // The stream type must be set before prepare, which loads the resource synchronously
            // on the calling thread.
            player.prepare();
            player.start();
            // A looping player never reaches completion, so only one-shot sounds are freed here,
            // and the field still points to the released object afterwards.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        mp.reset();
                        mp.release();
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (SecurityException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public boolean isPlaying() {
        if (player != null) {
            try {
                return player.isPlaying();
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                return false;
            }
        }
        return false;
    }

    public boolean isLooping() {
        if (player != null) {
            try {
                return player.isLooping();
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }
    public void setLooping(boolean loop) {
        if (player != null) {
            try {
                player.setLooping(loop);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Exceptions are swallowed; when reset throws, the assignment to null is skipped.
     */
    public void release() {
        try {
            if (player != null) {
                player.reset();
                player.release();
                player = null;
            }
        } catch (Exception e){
        }
    }

    /**
     * Leaves the player allocated. Playing again goes through reproducir, which releases it first.
     */
    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ex) {
            }
        }
    }

}
