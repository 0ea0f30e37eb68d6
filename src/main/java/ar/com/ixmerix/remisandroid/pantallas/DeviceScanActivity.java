package ar.com.ixmerix.remisandroid.pantallas;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ar.com.ixmerix.remisandroid.BuildConfig;
import ar.com.ixmerix.remisandroid.datos.Configuracion;

import java.util.ArrayList;

/**
 * Scans for BLE devices for SCAN_PERIOD ms and lists them as "name\naddress". The picked device's
 * address is stored as BLUETOOTH_TAG_UUID; with two tags (BLUETOOTH_TAG 2) and the first one
 * already stored, it goes to BLUETOOTH_TAG_UUID2.
 */
public class DeviceScanActivity extends AppCompatActivity {

    private static final long SCAN_PERIOD = 10000;
    private static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 300;

    private Configuracion conf;
    private Handler handler;
    private BluetoothLeScanner scanner;
    private boolean scanning = false;
    private ArrayAdapter<String> dispositivos;
    private final ArrayList<String> direcciones = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conf = new Configuracion(this);
        handler = new Handler();

        ListView lista = new ListView(this);
        dispositivos = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lista.setAdapter(dispositivos);
        lista.setOnItemClickListener((parent, view, position, id) -> elegir(direcciones.get(position)));
        setContentView(lista);

        if (checkPermission()) {
            scanear();
        } else {
            requestPermission();
        }
    }

    private String[] permisos() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private boolean checkPermission() {
        for (String permiso : permisos()) {
            if (ContextCompat.checkSelfPermission(this, permiso) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, permisos(), BLUETOOTH_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BLUETOOTH_PERMISSION_REQUEST_CODE) {
            if (checkPermission()) {
                scanear();
            } else {
                finish();
            }
        }
    }

    private void scanear() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        // The scanner is null while Bluetooth is off.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Toast.makeText(this, "Active el Bluetooth", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        handler.postDelayed(this::detener, SCAN_PERIOD);
        scanning = true;
        setTitle("Buscando...");
        scanner.startScan(scanCallback);
    }

    private void detener() {
        if (scanning) {
            scanning = false;
            scanner.stopScan(scanCallback);
            setTitle("Seleccione el dispositivo");
        }
    }

    private void elegir(String direccion) {
        detener();
        if (BuildConfig.BLUETOOTH_TAG == 2 && conf.getString("BLUETOOTH_TAG_UUID").length() > 1) {
            conf.setString("BLUETOOTH_TAG_UUID2", direccion);
        } else {
            conf.setString("BLUETOOTH_TAG_UUID", direccion);
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
        detener();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String direccion = device.getAddress();
            if (!direcciones.contains(direccion)) {
                String nombre = device.getName();
                direcciones.add(direccion);
                dispositivos.add((nombre == null ? "Desconocido" : nombre) + "\n" + direccion);
            }
        }
    };
}
