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
 * Receiber que envia un mensaje cuando se apaga el telefono
 */
public class Apagado extends BroadcastReceiver {

    /**
     * Sends one UDP datagram to the current city's host on Start.puerto. Any failure, including
     * the host lookup, is only reported to Crashlytics and never retried.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Fixed payload, encoded with the platform default charset.
            String mensajePower = "56,00";
            byte[] bufferPower = mensajePower.getBytes();

            InetAddress afPower = InetAddress.getByName(PaisScreen.getCiudad(context).getUrl());
            DatagramPacket dpPower = new DatagramPacket(bufferPower, bufferPower.length, afPower, Start.puerto);
            DatagramSocket dsPower = new DatagramSocket();
            dsPower.send(dpPower);
            dsPower.close();
        } catch(Exception err) {
            FirebaseCrashlytics.getInstance().recordException(err);
        }
    }
}
