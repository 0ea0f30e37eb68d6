/*
 * WorkManager task that, on each run, publishes one fixed-format position message through the MQTT
 * publish broadcast on topic "prueba/servidor" and always reports success.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ar.com.ixmerix.remisandroid.utiles.StringFunctions;

import java.util.Calendar;

public class GpsWorker extends Worker {
    Data data;


    public GpsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // The only input value read later is "imei"; if it is missing, the JSON carries the text
        // null.
        data = workerParams.getInputData();

    }

    @NonNull
    @Override
    public Result doWork() {
        enviarPosicion();
        return Result.success();
    }


    private void enviarPosicion() {
        Log.i("GpsWorker", "Executing work: ");
        String fecha = StringFunctions.dateToString(Calendar.getInstance().getTimeInMillis(), true);
        // "33" followed by fixed coordinates, zeros for speed, direction and km, the current date
        // and a trailing zero, in the same comma order as GpsStrategy.getLastPrintPosition.
        String mensaje  = "33,"+"-32.0"+","+"-60.0"+","+"0,0,0,"+fecha+","+"0";
        String cadena = "{\"imei\":\""+data.getString("imei") + "\",\"msg\":\"" + mensaje + "\",\"fecha_salida\":\""+ fecha +"\",\"fecha_cola\":\""+ fecha +"\",\"vs\":\""+"2.9.1" +"\"}";

        // The broadcast is limited to this package, and doWork returns success whether or not
        // anything receives it.
        Intent intent = new Intent();
        intent.setAction("ar.com.ixmerix.movitaxichofer.MQTTserviceTest.receiver_publish"); //filtro de salida
        intent.setPackage(this.getApplicationContext().getPackageName());
        intent.putExtra("MqTTService.topic", "prueba/servidor");
        intent.putExtra("MqTTService.message", cadena);
        this.getApplicationContext().sendBroadcast(intent);
    }

}
