/*
 * Forwards the plug state from a battery broadcast to a new broadcast that only this app's
 * receivers can get, with the state stored under POWEROFFSTATUSKEY.
 */
package ar.com.ixmerix.remisandroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Receiver de estado de la bateria
 */
public class PowerConnectionReceiver extends BroadcastReceiver
{
    public static String POWEROFFSTATUSKEY = "receiber.PowerConnectionReceiverKey";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Per BatteryManager, this is 0 on battery or a plug-type constant when charging, and -1
        // if the extra is missing.
        int isPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        Intent responseIntent = new Intent();
        responseIntent.setAction("ar.com.ixmerix.movitaxichofer.servicios.LoginScreen.receiver");
        responseIntent.putExtra(POWEROFFSTATUSKEY, isPlugged);
        // Setting the package keeps the broadcast inside this app.
        responseIntent.setPackage(context.getPackageName());
        context.sendBroadcast(responseIntent);
    }
}
