/*
 * Schedules a single GpsJobIntentService run between one and two minutes from now, and is called
 * again by that job each time it runs.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

public class GpsJobScheduler {
    public static void scheduleJob(Context context) {
        ComponentName serviceComponent = new ComponentName(context, GpsJobIntentService.class);
        // Reusing job id 0 means a new schedule replaces any pending one, so at most one run is
        // queued.
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
        builder.setMinimumLatency(1 * 60000); // wait at least
        builder.setOverrideDeadline(2 * 60000); // maximum delay
        context.getSystemService(JobScheduler.class).schedule(builder.build());
    }
}
