/*
 * Reports whether a service with the given class name is running, counting only entries from the
 * package ar.com.ixmerix.movitaxichofer; with no match it returns false.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.app.ActivityManager;

public class RunningService {

    public static boolean isServiceRunning(ActivityManager manager, String serviceClassName){
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                if ("ar.com.ixmerix.movitaxichofer".equals(service.service.getPackageName()))
                    return true;
            }
        }
        return false;
    }
}
