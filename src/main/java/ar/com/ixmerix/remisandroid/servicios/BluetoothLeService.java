/*
 * A bound client calls connect() with each tag address. Each address keeps one BluetoothGatt in
 * gatts, and all of them share mGattCallback. A connection runs through link up, service
 * discovery, then one descriptor write at a time from its own queue, each finished write starting
 * the next. After that, the tag's notifications arrive in onCharacteristicChanged and are
 * rebroadcast. Listeners only need broadcast receivers, not a binding. onDestroy closes every
 * connection.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Connects to the BLE button tags (one or two, by address) and forwards their presses as
 * broadcasts: ACTION_GATT_CONNECTED / ACTION_GATT_DISCONNECTED, and ACTION_DATA_AVAILABLE with
 * EXTRA_DATA = {"uuid": characteristic uuid, "valor": first byte of its value, signed}, which
 * ActivityBleListener decodes. Notifications are turned on for the panic characteristic (ffe1)
 * and the HID report characteristic (2a4d), which carries the media keys the other buttons send.
 */
public class BluetoothLeService extends Service {
    /**
     * The broadcasts carrying these actions are sent with setPackage, so only receivers in this
     * app get them.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * Notifications are enabled on these two characteristics. UUID_CCC is the standard Client
     * Characteristic Configuration descriptor, and writing it tells the tag to send notifications.
     */
    private static final UUID UUID_PANICO = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_HID_REPORT = UUID.fromString("00002a4d-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    /**
     * One GATT client per tag address. connect() reuses it, so a second call reconnects instead of
     * opening a new client.
     */
    private final HashMap<String, BluetoothGatt> gatts = new HashMap<>();
    // Descriptor writes wait here, per connection: a GATT connection does one operation at a time.
    private final HashMap<BluetoothGatt, LinkedList<BluetoothGattDescriptor>> descriptores = new HashMap<>();
    /**
     * One value shared by every tag, overwritten by whichever connection changed state last.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as well as bound: LoginScreen unbinds on every pause, and the screens after the
        // login only listen for the broadcasts, so the tags stay connected until the app stops it.
        startService(new Intent(this, BluetoothLeService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (BluetoothGatt gatt : gatts.values()) {
            gatt.close();
        }
        gatts.clear();
    }

    public void connect(String address) {
        // A known address reconnects its existing client. Because connectGatt gets autoConnect
        // false, a dropped tag isn't retried until connect() is called again.
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            gatt.connect();
            return;
        }
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        gatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        // Stored right away, so the next connect() for this address reuses this client.
        gatts.put(address, gatt);
    }

    /**
     * BluetoothProfile.STATE_CONNECTED (2) while the last tag heard from is connected.
     */
    public int getConnectionState() {
        return mConnectionState;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                avisar(ACTION_GATT_CONNECTED);
                // Discovery starts only once the link is up; onServicesDiscovered carries the
                // setup on from there.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                avisar(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // After a failed discovery no notifications are set up and the link stays as it is.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            LinkedList<BluetoothGattDescriptor> pendientes = new LinkedList<>();
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    // Matching is by characteristic UUID across every service, so a tag that
                    // exposes both gets both queued.
                    if (UUID_PANICO.equals(c.getUuid()) || UUID_HID_REPORT.equals(c.getUuid())) {
                        // This only enables local delivery; the tag starts sending once its CCC
                        // descriptor is written, which is queued below.
                        gatt.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor descriptor = c.getDescriptor(UUID_CCC);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            pendientes.add(descriptor);
                        }
                    }
                }
            }
            // The queue is stored before the first write so that onDescriptorWrite finds it. The
            // put replaces any queue left from an earlier discovery on this connection.
            synchronized (descriptores) {
                descriptores.put(gatt, pendientes);
            }
            // Starts the chain: one write now, and each onDescriptorWrite triggers the next until
            // the queue is empty.
            escribirDescriptor(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The status isn't checked, so a rejected write still moves on to the next descriptor.
            escribirDescriptor(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            enviarDato(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            enviarDato(characteristic, value);
        }
    };

    private void escribirDescriptor(BluetoothGatt gatt) {
        BluetoothGattDescriptor descriptor = null;
        synchronized (descriptores) {
            LinkedList<BluetoothGattDescriptor> pendientes = descriptores.get(gatt);
            // poll returns null on an empty queue, which ends the chain; a connection with no
            // queue does nothing.
            if (pendientes != null) descriptor = pendientes.poll();
        }
        if (descriptor != null) {
            gatt.writeDescriptor(descriptor);
        }
    }

    private void avisar(String accion) {
        Intent intent = new Intent(accion);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void enviarDato(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Empty notifications are dropped. Only the first byte is sent, as a signed Java byte, so
        // 0xFF arrives as -1 and 0x80 as -128.
        if (value == null || value.length == 0) return;
        try {
            JSONObject json = new JSONObject();
            json.put("uuid", characteristic.getUuid().toString());
            json.put("valor", value[0]);
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_DATA, json.toString());
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
