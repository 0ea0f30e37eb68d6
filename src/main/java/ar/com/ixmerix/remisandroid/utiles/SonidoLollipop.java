/*
 * Plays one sample through a SoundPool and vibrates alongside it. cargar must run first: it stores
 * the Context, builds the pool and starts loading the sample. play then uses the stored soundID
 * and records the streamId that setLooping and stop act on.
 */
package ar.com.ixmerix.remisandroid.utiles;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

public class SonidoLollipop {
    private Context context;
    private boolean loaded = false;
    private boolean loop = false;
    private SoundPool soundPool;
    private int streamId;
    private int soundID;

    /**
     * Builds a new SoundPool on every call, releasing the previous one. The sample loads
     * asynchronously and sets loaded in the callback.
     */
    public void cargar (Context context, int nroRaw, boolean loop) {
        this.loop = loop;
        this.context = context;
        // Media usage means playback follows the media volume. The alarm and notification checks
        // in vibrar only choose the vibration.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        if (soundPool != null) soundPool.release();
        soundPool =  new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(10)
                .build();

        loaded = false;

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loaded = true;
            }
        });
        // loaded was cleared just above and this new pool has no load pending, so the load always
        // runs.
        if (!loaded) soundID = soundPool.load(context, nroRaw, 1);
    }

    public void play() {
        int bucle;
        // SoundPool counts repeats after the first pass, so 10 plays the sample 11 times and 0
        // plays it once.
        if (loop) {
            bucle = 10;
        } else {
            bucle = 0;
        }
        streamId = soundPool.play(soundID, 1, 1, 1, bucle, 1.0f);
        vibrar();
    }

    private void vibrar() {
        Vibrator vibrador = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
            vibrador.vibrate(1000);
        } else if (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
            vibrador.vibrate(1000);
        } else {
            // Five 100 ms pulses, 500 ms apart, played once.
            long[] bucle = {0, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500};
            vibrador.vibrate(bucle, -1);
        }
    }

    public void setLooping(boolean isLooping) {
        if (soundPool != null) {
            int bucle = 0;
            if (isLooping) {
                // -1 repeats until stopped, and 0 ends after the pass in progress. Only the stream
                // from the last play is affected.
                bucle = -1;
            } else {
                bucle = 0;
            }
            soundPool.setLoop(streamId,bucle);
        }
    }

    public void stop() {
        if (soundPool != null)  soundPool.stop(streamId);
    }
    public void release() {
        if (soundPool != null)  soundPool.release();
    }
}
