package ar.com.ixmerix.remisandroid.pantallas;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays a file on its own thread and reports STATUS_START, then STATUS_FINISH on completion or
 * STATUS_ERROR on an IOException.
 */
public class ReproducirAudio extends Thread{
	private String filename; 
    private ReproducirAudiosInterface listener;
    public final static int STATUS_ERROR = -1;
    public final static int STATUS_FINISH = 0;
    public final static int STATUS_START = 1;
    
    public ReproducirAudio (String filename, ReproducirAudiosInterface listener)
    {
       // Set the filename
       this.filename = filename;

       // Set the listener
       this.listener = listener;
    }
    
	MediaPlayer mp;
	
	public void stopAudio() {
		if (mp != null && mp.isPlaying()) {
			mp.stop();
			mp.release();
			mp = null;
		}
	}
	
	@Override
	public synchronized void run() {
		listener.statusChange(STATUS_START);
		try {
			// Pauses about one second before playback. A notify() on this object would end the
			// pause early.
			wait(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mp = new MediaPlayer ();
        try {
            // Set the source of the media
            mp.setDataSource(filename);

            // Prepare for playback
            mp.prepare();

            // Start playing the media
            mp.start();

            // Setup the push notification when done
            mp.setOnCompletionListener(arg0 -> {
                // The player is released when playback completes (stopAudio releases it too).
                mp.release();
                mp = null;
                listener.statusChange(STATUS_FINISH);
            });
            
        } catch (IOException e) {
            e.printStackTrace();
            mp.release();
            listener.statusChange(STATUS_ERROR);
        }
    }
}
