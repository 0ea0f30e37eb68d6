/*
 * Robolectric tests of pairing a BLE button tag at login. Each test stores Buenos Aires as the
 * chosen city, starts the app through Phone, and drives LoginScreen and DeviceScanActivity with
 * clicks and menu items. It then checks the login button's label, the options menu and the stored
 * BLUETOOTH_TAG_UUID. Tag presence and connection come from Robolectric's Bluetooth shadows:
 * enAlcance queues scan results before a scan starts, and conexion reports a GATT state change and
 * then pumps the app. One Central, started once for the class, receives the login message; each
 * test first skips what it already holds, and Phone.shutdown tears the app down after every test.
 */
package ar.com.ixmerix.remisandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.pantallas.DeviceScanActivity;
import ar.com.ixmerix.remisandroid.pantallas.LoginScreen;
import ar.com.ixmerix.remisandroid.pantallas.PaisScreen;
import ar.com.ixmerix.remisandroid.servicios.BluetoothLeService;
import central.Central;

/**
 * The BLE button tag at login. Needs a build with the tag (BuildConfig.BLUETOOTH_TAG is a compile-time
 * constant), so the default run leaves it out: mvn test -DBLUETOOTH_TAG=1 -Dtest=BleTagTest
 */
@RunWith(RobolectricTestRunner.class)
public class BleTagTest {
    private static final String TAG = "AA:BB:CC:DD:EE:01";
    private static final String CONECTAR = "Conectar Botón";

    private static Central central;
    private Application app;
    private Configuracion conf;
    private BluetoothAdapter adapter;

    @BeforeClass
    public static void iniciarCentral() {
        // Stops the whole class at once when built without the tag, since the flag is fixed at
        // compile time and no test can switch it.
        assertEquals("build with -DBLUETOOTH_TAG=1", 1, BuildConfig.BLUETOOTH_TAG);
        central = Central.start();
    }

    @Before
    public void ciudad() {
        // Drops messages left by an earlier test, so recibido only matches this test's login.
        central.skipReceived();
        app = RuntimeEnvironment.getApplication();
        conf = new Configuracion(app);
        // What PaisScreen leaves for Buenos Aires (login with user and password).
        conf.setInt("PAIS", PaisScreen.ARGENTINA);
        conf.setInt("CIUDAD", PaisScreen.BUENOS_AIRES);
        // A topic longer than two characters makes EnviarMensajesServicio send through MQTT
        // instead of UDP; "buenosaires" has 11.
        conf.setString("topic", "buenosaires");
        // The adapter whose shadow later holds the scan results and the enabled state.
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @After
    public void apagar() {
        // Ends the activities and services so that the next test starts from a fresh launch.
        Phone.shutdown();
    }

    @Test
    public void sinTagElegidoSeEscaneaSeConectaYSeEntra() throws Exception {
        // Queued before the login opens so that the scan started by the button reports it right
        // away.
        BluetoothDevice tag = enAlcance(TAG, "iTAG", -50);
        LoginScreen login = abrirLogin();
        // With no stored tag and no connection, the button offers to connect rather than to log
        // in.
        assertEquals(CONECTAR, boton(login));

        login.findViewById(R.id.botonLogin).performClick();
        DeviceScanActivity scan = Phone.waitForActivity(DeviceScanActivity.class, 3000);
        // Each row is the device name, a newline, then its address.
        assertEquals("iTAG\n" + TAG, lista(scan).getAdapter().getItem(0));
        lista(scan).performItemClick(null, 0, 0);
        // Picking the row closes the scan screen and returns to the same LoginScreen instance.
        assertTrue(Phone.waitFor(() -> Phone.current() == login, 3000));
        assertEquals(TAG, conf.getString("BLUETOOTH_TAG_UUID"));

        login.findViewById(R.id.botonLogin).performClick();
        // Runs pending work so the connect attempt creates the GATT connection read on the next
        // line.
        Phone.pump();
        // The first GATT connection the app opened to this tag; the end of the test checks that it
        // is still open.
        BluetoothGatt gatt = shadowOf(tag).getBluetoothGatts().get(0);
        conexion(tag, BluetoothProfile.STATE_CONNECTED);
        // Only after the tag reports connected does the button switch to logging in.
        assertEquals("ENTRAR", boton(login));

        ((EditText) login.findViewById(R.id.loginPatente)).setText("ABC123");
        ((EditText) login.findViewById(R.id.loginUsuario)).setText("juan");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("1234");
        login.findViewById(R.id.botonLogin).performClick();
        // The login message is 201 followed by user, password, an empty field, the user again and
        // the plate, in that order; the wait is up to 20 s.
        assertEquals("201,juan,1234,,juan,ABC123", recibido("201,", 20000));
        // Login counts as done once the flag is stored and LoginScreen is destroyed, leaving Start
        // as the first activity.
        assertTrue(Phone.waitFor(() -> conf.getBoolean("logueado") && login.isDestroyed(), 10000));
        assertTrue(Phone.activities().get(0) instanceof Start);
        // The tag stays connected for the screens after the login, which listen for its buttons.
        assertNotNull(Phone.service(BluetoothLeService.class));
        assertFalse(shadowOf(gatt).isClosed());
    }

    @Test
    public void conTagGuardadoElMenuConectaYUnaDesconexionVuelveAlBoton() {
        // Only the device object is obtained and no scan result is queued, because a stored tag is
        // connected without scanning.
        BluetoothDevice tag = adapter.getRemoteDevice(TAG);
        conf.setString("BLUETOOTH_TAG_UUID", TAG);
        LoginScreen login = abrirLogin();
        assertEquals(CONECTAR, boton(login));
        // While disconnected with a stored tag, the menu offers connecting in place of the scan
        // configuration.
        assertEquals(List.of(R.id.conectarbluetooth, R.id.version, R.id.update), menu(login));

        shadowOf(login).clickMenuItem(R.id.conectarbluetooth);
        Phone.pump();
        // Exactly one GATT connection shows that the menu connected directly, without the scan
        // screen.
        assertEquals(1, shadowOf(tag).getBluetoothGatts().size());
        conexion(tag, BluetoothProfile.STATE_CONNECTED);
        assertEquals("ENTRAR", boton(login));
        // Once connected, the connect option drops out of the menu.
        assertEquals(List.of(R.id.version, R.id.update), menu(login));

        // A disconnection returns both the button and the menu to their not-connected state.
        conexion(tag, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(CONECTAR, boton(login));
        assertEquals(List.of(R.id.conectarbluetooth, R.id.version, R.id.update), menu(login));
        // The stored tag is connected again from the button, without the scan screen.
        login.findViewById(R.id.botonLogin).performClick();
        conexion(tag, BluetoothProfile.STATE_CONNECTED);
        assertEquals("ENTRAR", boton(login));
        assertTrue(Phone.current() instanceof LoginScreen);
    }

    @Test
    public void sinTagElMenuConfigurarAbreElEscaneoYVolverNoGuardaNada() {
        LoginScreen login = abrirLogin();
        // Without a stored tag the first item is configuracion, which leads to the scan.
        assertEquals(List.of(R.id.configuracion, R.id.version, R.id.update), menu(login));
        shadowOf(login).clickMenuItem(R.id.configuracion);
        DeviceScanActivity scan = Phone.waitForActivity(DeviceScanActivity.class, 3000);
        // Leaving for the scan screen before the login does not shut the app down.
        assertFalse(login.isFinishing());
        scan.finish();
        assertTrue(Phone.waitFor(() -> Phone.current() == login, 3000));
        assertEquals("", conf.getString("BLUETOOTH_TAG_UUID"));
        assertEquals(CONECTAR, boton(login));
    }

    @Test
    public void elEscaneoListaCadaEquipoUnaVezYPideBluetoothSiEstaApagado() {
        enAlcance(TAG, "iTAG", -50);
        // The same address is reported twice with different signal strengths, to check that it is
        // listed only once.
        enAlcance(TAG, "iTAG", -70);
        // No name is set, so its row shows Desconocido above the address.
        enAlcance("AA:BB:CC:DD:EE:02", null, -60);
        LoginScreen login = abrirLogin();
        login.findViewById(R.id.botonLogin).performClick();
        DeviceScanActivity scan = Phone.waitForActivity(DeviceScanActivity.class, 3000);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < lista(scan).getAdapter().getCount(); i++) items.add(lista(scan).getAdapter().getItem(i));
        // Two rows from three scan results.
        assertEquals(2, items.size());
        assertTrue(items.contains("iTAG\n" + TAG));
        assertTrue(items.contains("Desconocido\nAA:BB:CC:DD:EE:02"));
        scan.finish();
        assertTrue(Phone.waitFor(() -> Phone.current() == login, 3000));

        // Bluetooth off, and no BLE scanning while it is off: there is no scanner.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        login.findViewById(R.id.botonLogin).performClick();
        // The login stays on top and shows a toast instead of opening the scan screen; both are
        // polled because the answer is not immediate.
        assertTrue(Phone.waitFor(() -> Phone.current() == login && ShadowToast.getTextOfLatestToast() != null, 3000));
        assertEquals("Active el Bluetooth", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    private LoginScreen abrirLogin() {
        Phone.startApp();
        // Starts the app as a launcher would and waits up to 5 s for LoginScreen to be current.
        return Phone.waitForActivity(LoginScreen.class, 5000);
    }

    /** A BLE device in range: the scanner reports it when a scan starts. */
    private BluetoothDevice enAlcance(String direccion, String nombre, int rssi) {
        BluetoothDevice d = adapter.getRemoteDevice(direccion);
        if (nombre != null) shadowOf(d).setName(nombre);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // The record data is null, so the listed name can only come from the device's shadow name
        // set above.
        scanner.addScanResult(new ScanResult(d, null, rssi, System.nanoTime()));
        return d;
    }

    /** The tag connects or disconnects (Android's stack reports it to the app's GATT callback). */
    private static void conexion(BluetoothDevice tag, int estado) {
        // GATT_SUCCESS marks the change as a normal one; the pump delivers the callback before the
        // caller checks the screen.
        shadowOf(tag).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, estado);
        Phone.pump();
    }

    private static String boton(LoginScreen login) {
        return ((TextView) login.findViewById(R.id.botonLogin)).getText().toString();
    }

    private static ListView lista(DeviceScanActivity scan) {
        // The list has no layout id of its own, so it is taken as the first child of the content
        // root.
        return (ListView) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The ids of the options menu as the system prepares it when the user opens it. */
    private static List<Integer> menu(LoginScreen login) {
        RoboMenu m = new RoboMenu(login);
        // Calling onPrepareOptionsMenu directly yields the items for the activity's current state
        // without opening the menu.
        login.onPrepareOptionsMenu(m);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < m.size(); i++) ids.add(m.getItem(i).getItemId());
        return ids;
    }

    /** Waits (running the phone) for the central to get a message starting with prefix. */
    private static String recibido(String prefijo, long ms) {
        // A one-element array lets the lambda hand back the matched message.
        String[] m = new String[1];
        Phone.waitFor(() -> {
            try {
                // Each poll waits zero ms and returns at once, so Phone.waitFor keeps running the
                // app between checks; a match stores the message and ends the wait.
                return (m[0] = central.awaitReceived(prefijo, 0)) != null;
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }, ms);
        // Still null when nothing matched within ms, since the result of waitFor is not checked
        // here.
        return m[0];
    }
}
