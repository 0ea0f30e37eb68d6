/*
 * Shows the "Message" string extra of each received intent as a long toast, using the Context
 * given to the constructor instead of the one passed to onReceive.
 */
package ar.com.ixmerix.remisandroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class AlertReceiver extends BroadcastReceiver
{
    private Context contexto;

    public static final String RECEIVER	= "ar.com.ixmerix.remisandroid.recivers.MessageReciever";
	public static final String MESSAGE	= "Message";
	
    /**
     * With no no-argument constructor, the platform cannot create this receiver from a manifest
     * entry, so it has to be built and registered in code.
     */
    public AlertReceiver (Context c)
    {
        contexto=c;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String message = intent.getStringExtra(MESSAGE);
        Toast.makeText(contexto, message, Toast.LENGTH_LONG).show();
    }
}
