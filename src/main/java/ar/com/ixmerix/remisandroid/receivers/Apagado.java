package ar.com.ixmerix.remisandroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.pantallas.PaisScreen;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Receiver que envia un mensaje cuando se apaga el telefono
 */
public class Apagado extends BroadcastReceiver {

    /**
     * Sends one UDP datagram to the current city's host on Start.puerto, from a background thread
     * (Android forbids network on the main thread) while goAsync keeps the broadcast alive. Any
     * failure, including the host lookup, is only reported to Crashlytics and never retried.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final PendingResult pendiente = goAsync();
        final String host = PaisScreen.getCiudad(context).getUrl();
        new Thread(() -> {
            try {
                // Fixed payload, encoded with the platform default charset.
                String mensajePower = "56,00";
                byte[] bufferPower = mensajePower.getBytes();

                InetAddress afPower = InetAddress.getByName(host);
                DatagramPacket dpPower = new DatagramPacket(bufferPower, bufferPower.length, afPower, Start.puerto);
                try (DatagramSocket dsPower = new DatagramSocket()) {
                    dsPower.send(dpPower);
                }
            } catch(Exception err) {
                FirebaseCrashlytics.getInstance().recordException(err);
            } finally {
                pendiente.finish();
            }
        }).start();
    }
}
