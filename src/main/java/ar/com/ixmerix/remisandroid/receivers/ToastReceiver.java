/*
 * Shows each received intent's "Message" extra as a long toast, using the Context given at
 * construction rather than the one handed to onReceive.
 */
package ar.com.ixmerix.remisandroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ToastReceiver extends BroadcastReceiver
{
    private Context contexto;

    public static final String RECEIVER	= "ar.com.ixmerix.remisandroid.recivers.MessageReciever";
	public static final String MESSAGE	= "Message";
	
    /**
     * This receiver needs a Context to be built, so it is created and registered in code, not from
     * a manifest.
     */
    public ToastReceiver (Context c)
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
