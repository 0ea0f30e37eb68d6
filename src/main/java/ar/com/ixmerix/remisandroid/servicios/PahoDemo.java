/*
 * Connects a blocking MqttClient to the city's push host on port 1885, with the stored imei as
 * client id. It subscribes to topic/imei, publishes a fixed text to "foo" and prints any message
 * that arrives. Losing the connection closes the client and runs the whole sequence again.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.app.Activity;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.pantallas.PaisScreen;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class PahoDemo implements MqttCallback {

	MqttClient client;
    private final  int PORT = 1885;
	private Activity activity;
	public PahoDemo(Activity activity){
		this.activity = activity;
	}

	public void doDemo() {
		try {
            Configuracion config = new Configuracion(activity);
            String serverUri = "tcp://" + PaisScreen.getCiudad(activity).getPush() + ":" + PORT;
            client = new MqttClient(serverUri, config.getString("imei"));
			// Each call blocks the calling thread until the broker answers, and any failure skips
			// the remaining steps.
			client.connect();
			client.setCallback(this);
			client.subscribe(config.getString("topic") + "/"+config.getString("imei"));
			MqttMessage message = new MqttMessage();
			message.setPayload("A single message from my computer fff"
					.getBytes());
			client.publish("foo", message);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void connectionLost(Throwable e) {
		e.printStackTrace();
		try {
			client.close();
		} catch (MqttException e1) {
			e1.printStackTrace();
		}
		// Reconnects from inside the callback with a brand-new client; a failed reconnect is only
		// printed.
		doDemo();
		
	}

	@Override
	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
		System.out.println(message);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		
		
	}
}
