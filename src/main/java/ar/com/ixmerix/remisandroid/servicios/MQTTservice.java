/*
 * Android service with no behaviour of its own: onBind returns null, so clients cannot bind to it.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MQTTservice extends Service {
    public MQTTservice() {
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;

    }
}
