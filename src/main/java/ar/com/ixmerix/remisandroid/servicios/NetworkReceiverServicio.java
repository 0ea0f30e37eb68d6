/*
 * Binds to MQTTservice with auto-create when the stored topic is longer than two characters, and
 * unbinds on destroy. It offers no binding of its own, since onBind returns null.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import ar.com.ixmerix.remisandroid.datos.Configuracion;

public class NetworkReceiverServicio extends Service {
    private boolean pushBound = false;
    private ServiceConnection connectionPush = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Only queries RunningService about MqttServiceTest; the returned value is not used.
            RunningService.isServiceRunning((ActivityManager) getSystemService(ACTIVITY_SERVICE), MqttServiceTest.class.getName());
        }


        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Configuracion conf = new Configuracion(this);
        if (conf.getString("topic").length() > 2) {
            bindPush();
        }
    }

    private void bindPush() {
        Intent intent = new Intent(this, MQTTservice.class);
        // The binding is made through the application context, which the unbind must also use;
        // pushBound keeps onDestroy from unbinding a connection that was never made.
        pushBound = getApplicationContext().bindService(intent, connectionPush, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pushBound) getApplicationContext().unbindService(connectionPush);
    }

}
