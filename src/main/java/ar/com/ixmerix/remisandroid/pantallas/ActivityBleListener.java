/*
 * Base activity that listens, while in the foreground, for BLE data broadcasts and turns each JSON
 * payload into a call to one of six abstract button hooks that subclasses implement. The receiver
 * is registered in onResume and unregistered in onPause, so those two calls must stay paired, and
 * the running flag tracks the same window. A payload whose uuid matches the fixed characteristic
 * raises the shared panic flag and calls the panic hook. Otherwise its integer valor picks the
 * direction or play hook.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ar.com.ixmerix.remisandroid.main.Start;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActivityBleListener extends AppCompatActivity {

    /**
     * Set true in onResume and false in onPause. The down, left, right and play branches in
     * onReceive check it before calling their hooks.
     */
    boolean running = false;

    @Override
    public void onResume() {
        super.onResume();
        running = true;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Registration happens on
        // every resume, so onPause has to undo it each time.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        running = false;
        unregisterReceiver(mGattUpdateReceiver);
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // The extra holds a JSON string with a uuid field and, for other characteristics,
                // an integer valor field. Malformed text or a missing field throws JSONException;
                // it is reported to Crashlytics and the event is dropped.
                String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.getString("uuid").equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                        // the tag's panic button raises the panic that GpsStrategy reports as 55
                        Start.panico = true;
                        bleButtonPanicPressed();
                    } else {
                        // Each branch reads valor again. A value other than the five handled codes
                        // matches nothing and is ignored.
                        if (running && json.getInt("valor") == -22) {
                            //Down
                            bleButtonDownPressed();
                        } else if (json.getInt("valor") == -23) {
                            bleButtonUpPressed();
                        } else if (running && json.getInt("valor") == -74) {
                            bleButtonLeftPressed();
                        } else if (running && json.getInt("valor") == -75) {
                            bleButtonRightPressed();
                        } else if (running && json.getInt("valor") == -51) {
                            bleButtonPlayPressed();
                        }
                    }
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    };

    abstract void bleButtonUpPressed();

    abstract void bleButtonDownPressed();

    abstract void bleButtonPlayPressed();

    abstract void bleButtonPanicPressed();

    abstract void bleButtonLeftPressed();

    abstract void bleButtonRightPressed();

    /**
     * Builds the filter for the receiver registered in onResume. It subscribes to the
     * data-available action alone.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
}
