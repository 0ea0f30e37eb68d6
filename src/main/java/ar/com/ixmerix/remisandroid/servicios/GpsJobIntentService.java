/*
 * Keeps a location restart going: each job run broadcasts the action that GpsServicio also
 * registers a receiver for, with extra "iniciar" set to "si", then schedules the next run through
 * GpsJobScheduler. The job therefore repeats itself at one-to-two-minute intervals for as long as
 * it keeps running.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class GpsJobIntentService extends JobService {
    static final int JOB_ID = 33010;
    @Override
    public boolean onStartJob(JobParameters params) {
        Intent intent = new Intent();
        intent.setAction("ar.com.ixmerix.chofer.servicios.Start.receiver");
        intent.putExtra("iniciar", "si");

        getApplicationContext().sendBroadcast(intent);

        GpsJobScheduler.scheduleJob(getApplicationContext());
        // False tells JobScheduler the work finished synchronously, so no jobFinished call is
        // needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Holds a dimmed-screen wake lock that also turns the screen on, from a thread started by its
     * constructor.
     */
    private class ScreenWakeLock extends Thread {
        public ScreenWakeLock() {
            start();
        }

        public synchronized void run() {
            PowerManager manager = (PowerManager)
                    getApplicationContext().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "remiseandroid:alarmreceiver");
            // The 20 s timeout bounds the lock in case the wait or release below fails; normally
            // it is released after the 10 s wait.
            wakeLock.acquire(20000);
            try {
                this.wait(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            wakeLock.release();
        }
    }
}
