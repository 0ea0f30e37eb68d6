/*
 * Wraps outgoing text in a JSON envelope with the configured imei, the current date and the
 * version, plus device fields for some messages. It hands the result to the MQTT service through a
 * package-scoped broadcast on the configured topic with "/servidor" appended.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.utiles.Fecha;

public class MQTTSender {
    private Configuracion conf;
    private Context context;
    public MQTTSender(Context context){
        this.context = context;
        conf = new Configuracion(context);
    }
    public void enviarMensaje(String mensaje,boolean conRespuesta){
        String topic = conf.getString("topic")+"/servidor";
        String vs = ",\"vs\":\""+conf.getString("Version") +"\"";
        String fecha = Fecha.getFechaActual(true);
        String imei = conf.getString("imei");
        String googleuuid = "";
        // The match is anywhere in the text, so "1201,x" also qualifies. Such messages carry
        // manufacturer, model and Android release, plus GOOGLE_UUID when CUENTA_VINCULAR equals
        // VALUE_FORCE.
        if(mensaje.contains("201,")){
            googleuuid = ",\"modelo\":\"" + Build.MANUFACTURER + " " +Build.MODEL + " And:" + Build.VERSION.RELEASE + "\"";
            if(conf.getInt("CUENTA_VINCULAR") == Configuracion.VALUE_FORCE) {
                googleuuid += ",\"googleuuid\":\""+conf.getString("GOOGLE_UUID") +"\"";
            }
        }
        // The same date fills fecha_salida and fecha_cola; vs and googleuuid each begin with a
        // comma, so they join as extra JSON fields.
        String cadena = "{\"imei\":\""+ imei + "\",\"msg\":\"" + mensaje + "\",\"fecha_salida\":\""+ fecha +"\",\"fecha_cola\":\""+ fecha +"\""+vs+googleuuid +"}";

        Intent intent = new Intent();
        intent.setAction("ar.com.ixmerix.movitaxichofer.MQTTserviceTest.receiver_publish"); //filtro de salida
        intent.setPackage(this.context.getPackageName());
        intent.putExtra("MqTTService.topic", topic);
        intent.putExtra("MqTTService.message", cadena);
        // conRespuesta travels as MESSAGE_WITH_ANSWER for the receiving service to act on.
        intent.putExtra("MqTTService.MESSAGE_WITH_ANSWER",conRespuesta);
        this.context.sendBroadcast(intent);
    }
}
