/*
 * Opens the Start activity once the device finishes booting and ignores every other action it
 * receives.
 */
package ar.com.ixmerix.remisandroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ar.com.ixmerix.remisandroid.main.Start;

public class StartOnBoot extends BroadcastReceiver
{

    Context contexto;
    public StartOnBoot ()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if(Intent.ACTION_BOOT_COMPLETED.equals(action))
        {
            contexto=context;
            Intent i = new Intent(context,Start.class);
            // A receiver's context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }

    }

}
