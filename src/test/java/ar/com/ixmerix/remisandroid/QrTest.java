/*
 * Drives the app's QR login and its screens' reactions to a BLE button tag under Robolectric,
 * against one central started for the whole class. Each test starts from a configuration for a QR
 * city written straight into the app's settings, runs the app through Phone, and Phone is shut
 * down after it. Login tests tap "Escanear", wait for the camera's use cases to be bound, then
 * feed frames or a QR text through Phone and check what the central receives. BLE tests first call
 * conectarTag, which binds BluetoothLeService, fakes a GATT server with two notifying
 * characteristics and stores the gatt and characteristics that boton later uses to deliver a
 * one-byte notification. Replies the app sends to the central are read back with recibido, which
 * polls the central while the phone keeps running.
 */
package ar.com.ixmerix.remisandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.pantallas.LoginScreen;
import ar.com.ixmerix.remisandroid.pantallas.MensajesDialogo;
import ar.com.ixmerix.remisandroid.pantallas.MensajesLista;
import ar.com.ixmerix.remisandroid.pantallas.OkDialog;
import ar.com.ixmerix.remisandroid.pantallas.PaisScreen;
import ar.com.ixmerix.remisandroid.pantallas.ReclamoDialog;
import ar.com.ixmerix.remisandroid.pantallas.ScanearQRNew;
import ar.com.ixmerix.remisandroid.pantallas.ViajesDialogoYesNo;
import ar.com.ixmerix.remisandroid.pantallas.ViajesLista;
import ar.com.ixmerix.remisandroid.servicios.BluetoothLeService;
import ar.com.ixmerix.remisandroid.servicios.MqttServiceTest;
import central.Central;

/** QR login (a QR city, the camera and ML Kit stand-ins) and the screens' reactions to the BLE buttons. */
@RunWith(RobolectricTestRunner.class)
public class QrTest {
    /** carlos's licence in stubs/choferes.txt: what his QR code holds. */
    private static final String LICENCIA = "800ff239-aefa-4856-828e-94c9e58f6a08";
    /**
     * The address BluetoothLeService is told to connect to and under which the shadow device is
     * looked up; both must use this same string, or the gatt taken in conectarTag is not the one
     * the service opened.
     */
    private static final String TAG = "AA:BB:CC:DD:EE:01";
    /**
     * PANICO and HID name the two characteristics built in conectarTag; boton compares only with
     * HID, so any other UUID lands on the panic characteristic.
     */
    private static final UUID PANICO = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID HID = UUID.fromString("00002a4d-0000-1000-8000-00805f9b34fb");
    /** The HID report's first byte for each button: ActivityBleListener's -74 (left) and -75 (right). */
    private static final int IZQUIERDA = 0xB6, DERECHA = 0xB5;

    /**
     * Shared by every test in the class, so what earlier tests sent to it can still be waiting
     * when a later test starts.
     */
    private static Central central;
    private Application app;
    private Configuracion conf;
    /**
     * gatt, hid and panico are set only by conectarTag and read by boton, so a test must call
     * conectarTag before pressing any button.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic hid, panico;

    @BeforeClass
    public static void iniciarCentral() {
        // An exception here, for instance when the ports are already held, fails every test in the
        // class, as there is no fallback to a running central.
        central = Central.start();
    }

    @Before
    public void ciudadQr() {
        // Called before anything of this test reaches the shared central.
        central.skipReceived();
        app = RuntimeEnvironment.getApplication();
        // Writes go to the same application the app reads, and they happen before any startApp, so
        // the app starts in this city.
        conf = new Configuracion(app);
        // What PaisScreen leaves for Cordoba, a QR city.
        conf.setInt("PAIS", PaisScreen.ARGENTINA);
        conf.setInt("CIUDAD", PaisScreen.CORDOBA);
        conf.setString("topic", "cordoba");
    }

    @After
    public void apagar() {
        Phone.shutdown();
    }

    // ---- job 1: QR login ----

    @Test
    public void loginConQrEscaneado() throws Exception {
        LoginScreen login = abrirLogin();
        // Robolectric's application has no FLAG_DEBUGGABLE: the build takes the camera path.
        assertFalse(Start.isDebuggable);
        // In the camera path the login button reads "Escanear", and the loop below checks that the
        // licence plate field, the password field and two labels are hidden.
        assertEquals("Escanear", texto(login, R.id.botonLogin));
        for (int id : new int[] {R.id.loginPatente, R.id.loginPassword, R.id.textView0, R.id.textView2}) {
            assertEquals(View.GONE, login.findViewById(id).getVisibility());
        }
        ((EditText) login.findViewById(R.id.loginUsuario)).setText("carlos");
        // The user name is typed before scanning because the login message carries it twice.
        ScanearQRNew scanner = escanear(login);

        // A frame without a code is analysed and scanning goes on; the next frame's QR code logs in.
        assertEquals(1, Phone.supplyFrame(new byte[400 * 400], 400, 400));
        assertEquals(1, Phone.supplyQr(LICENCIA));
        // The scanner finishes itself once it has read the code.
        assertTrue(Phone.waitFor(scanner::isDestroyed, 5000));
        // Worked example: user "carlos" and the scanned licence give "201," + "carlos" + an empty
        // field + the licence + "carlos" + a trailing empty field.
        assertEquals("201,carlos,," + LICENCIA + ",carlos,", recibido("201,", 20000));
        assertTrue(Phone.waitFor(() -> conf.getBoolean("logueado") && login.isDestroyed(), 10000));
        // Start is at index 0 of the activity list once the login screen is gone.
        assertTrue(Phone.activities().get(0) instanceof Start);
        assertEquals("carlos", conf.getString("USUARIO"));
    }

    @Test
    public void sinPermisoDeCamaraLoPideYEscaneaSoloSiSeConcede() {
        LoginScreen login = abrirLogin();
        // With the camera denied, the tap below asks for the permission instead of opening the
        // scanner.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        login.findViewById(R.id.botonLogin).performClick();
        Phone.pump();
        assertEquals(Manifest.permission.CAMERA, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        Phone.systemDialog(); // the permission prompt pauses the login: the app stays up
        assertTrue(Phone.current() instanceof LoginScreen);

        // The result is delivered by calling onRequestPermissionsResult directly, so it must carry
        // the request code the screen itself used.
        int codigo = shadowOf(login).getLastRequestedPermission().requestCode;
        login.onRequestPermissionsResult(codigo, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        Phone.pump();
        // A denial leaves the login screen up and no scanner is opened.
        assertTrue(Phone.current() instanceof LoginScreen);

        // Granted at the application too, not only in the result array, before the screen goes on
        // to open the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        login.onRequestPermissionsResult(codigo, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        Phone.waitForActivity(ScanearQRNew.class, 3000);
    }

    @Test
    public void elBotonDeFlashPrendeYApagaLaLinterna() {
        // tapped before the camera is set up: no crash, the flash is on for when it is
        ScanearQRNew antes = Robolectric.buildActivity(ScanearQRNew.class).create().get();
        antes.findViewById(R.id.fabFlash).performClick();
        // isFlashEnabled is private and is read through reflection.
        assertTrue(ReflectionHelpers.getField(antes, "isFlashEnabled"));
        antes.finish();
        ScanearQRNew scanner = escanear(abrirLogin());
        View flash = scanner.findViewById(R.id.fabFlash);
        flash.performClick();
        // First tap: torch on and ImageCapture flash mode 1; second tap: torch off and mode 2.
        assertTrue(ProcessCameraProvider.isTorchEnabled());
        assertEquals(1, flashMode());
        flash.performClick();
        assertFalse(ProcessCameraProvider.isTorchEnabled());
        assertEquals(2, flashMode());
    }

    // ---- job 3: BLE buttons ----

    @Test
    public void botonIzquierdoCierraLaListaDeViajesAbiertaDesdeElMenu() {
        Start start = principal();
        conectarTag();
        // The flag is set before the menu click, which the test then expects to open ViajesLista.
        conf.setBoolean("MENU_VIAJES_HISTORIAL", true);
        shadowOf(start).clickMenuItem(R.id.menuViajes);
        ViajesLista lista = Phone.waitForActivity(ViajesLista.class, 3000);
        boton(HID, IZQUIERDA);
        assertTrue(lista.isDestroyed());
        assertTrue(Phone.current() instanceof Start);
    }

    @Test
    public void soloElIzquierdoCierraLasPantallasYElPanicoVaASuManejador() {
        conectarTag();
        // Opened without principal(), so no Start screen lies under the dialog.
        Activity ok = abrir(OkDialog.class, new Intent().putExtra(OkDialog.MENSAJE, "Listo"));
        boton(HID, DERECHA);
        // The panic characteristic raises the panic whatever its value, never the left button.
        boton(PANICO, IZQUIERDA);
        assertFalse(ok.isFinishing());
        // Start.panico is static and is cleared right away so it does not carry into later
        // assertions or tests.
        assertTrue(Start.panico);
        Start.panico = false;
        boton(HID, IZQUIERDA);
        assertTrue(ok.isDestroyed());

        Activity a = abrir(MensajesDialogo.class, new Intent().putExtra(MensajesDialogo.MENSAJE, "Hola"));
        boton(HID, IZQUIERDA);
        assertTrue(a.isDestroyed());
        for (Class<? extends Activity> cls : Arrays.asList(MensajesLista.class, PaisScreen.class)) {
            a = abrir(cls, new Intent());
            boton(HID, IZQUIERDA);
            // The class's simple name is the assertion message, telling which screen stayed open.
            assertTrue(cls.getSimpleName(), a.isDestroyed());
        }
    }

    @Test
    public void losBotonesRespondenViajeYReclamoALaCentral() throws Exception {
        principal();
        conectarTag();
        abrir(ViajesDialogoYesNo.class, new Intent().putExtra(ViajesDialogoYesNo.MENSAJE, "San Martin 100")
                .putExtra(ViajesDialogoYesNo.ID_VIAJE, 4321L));
        boton(HID, IZQUIERDA);
        // Worked example: the left button answers "3,1,<trip id>" and the right one "3,0,<trip
        // id>", with 4321 from the ID_VIAJE extra.
        assertEquals("3,1,4321", recibido("3,", 10000));
        boton(HID, DERECHA);
        assertEquals("3,0,4321", recibido("3,", 10000));

        Activity reclamo = abrir(ReclamoDialog.class, new Intent().putExtra(ReclamoDialog.MENSAJE, "Dejaron un paraguas")
                .putExtra(ReclamoDialog.ID_VIAJE, 77L));
        // Its read receipt: the claim screen is bound to the sender now.
        assertEquals("301,Leido", recibido("301,", 10000));
        // With no reply written, the left button asks for one and sends nothing.
        boton(HID, IZQUIERDA);
        MensajesDialogo aviso = Phone.waitForActivity(MensajesDialogo.class, 3000);
        assertTrue(Phone.texts(aviso.getWindow().getDecorView()).contains("Debe escribir una respuesta"));
        aviso.finish();
        // Waits until the claim screen is current again before typing into it.
        assertTrue(Phone.waitFor(() -> Phone.current() == reclamo, 2000));
        ((EditText) reclamo.findViewById(R.id.reclamo_respuesta)).setText("Lo tengo, paso");
        boton(HID, IZQUIERDA);
        // Worked example: the reply "Lo tengo, paso" arrives as "ROP_Lo tengo; paso", its comma
        // turned into a semicolon, between the "35" code and trip id 77, all separated by commas.
        assertEquals("35,ROP_Lo tengo; paso,77", recibido("35,", 10000));
        assertTrue(reclamo.isDestroyed());
    }

    // ---- helpers ----

    /** A logged-in driver (what a login leaves) opens the app: Start's main screen, push connected. */
    private Start principal() {
        conf.setBoolean("logueado", true);
        conf.setString("TelefonoChofer", "3515550000");
        conf.setBoolean("OPTIMIZAR_BATERIA", false);
        // en_login is static and outlives a test, so it is cleared along with the settings before
        // the app starts.
        LoginScreen.en_login = false;
        Phone.startApp();
        Start start = Phone.waitForActivity(Start.class, 5000);
        // A one-element array lets the connection lambda hand back the binder.
        MqttServiceTest.MQTTBinder[] push = new MqttServiceTest.MQTTBinder[1];
        // Flag 0 (no BIND_AUTO_CREATE) does not create the service; the connection only arrives
        // once the app itself has the push service running.
        app.bindService(new Intent(app, MqttServiceTest.class), conexion(b -> push[0] = (MqttServiceTest.MQTTBinder) b), 0);
        assertTrue(Phone.waitFor(() -> push[0] != null && push[0].isConnected(), 60000));
        return start;
    }

    private static ServiceConnection conexion(Consumer<IBinder> alConectar) {
        return new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, IBinder b) {
                // Only the connection is handled; a disconnection is ignored.
                alConectar.accept(b);
            }
            @Override public void onServiceDisconnected(ComponentName n) { }
        };
    }

    private LoginScreen abrirLogin() {
        Phone.startApp();
        return Phone.waitForActivity(LoginScreen.class, 5000);
    }

    /** Taps "Escanear" and waits until the camera serves the scanner's analysis. */
    private ScanearQRNew escanear(LoginScreen login) {
        login.findViewById(R.id.botonLogin).performClick();
        ScanearQRNew scanner = Phone.waitForActivity(ScanearQRNew.class, 5000);
        // Three bound use cases is the scanner's full set; flashMode looks for the ImageCapture
        // among them.
        assertTrue(Phone.waitFor(() -> ProcessCameraProvider.getBoundUseCases().size() == 3, 3000));
        return scanner;
    }

    private static int flashMode() {
        for (UseCase u : ProcessCameraProvider.getBoundUseCases()) {
            if (u instanceof ImageCapture) return ((ImageCapture) u).getFlashMode();
        }
        throw new AssertionError("no ImageCapture bound");
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits (running the phone) for the central to get a message starting with prefix. */
    private static String recibido(String prefijo, long ms) throws InterruptedException {
        // m holds the message outside the lambda; it stays null when time runs out, since
        // waitFor's result is not checked here, and the caller's assertEquals then fails.
        String[] m = new String[1];
        Phone.waitFor(() -> {
            try {
                // A zero wait makes each poll return at once, so Phone.waitFor keeps running the
                // phone between polls.
                return (m[0] = central.awaitReceived(prefijo, 0)) != null;
            } catch (InterruptedException e) {
                // The lambda cannot throw a checked exception, so the interruption is wrapped in
                // an unchecked one.
                throw new IllegalStateException(e);
            }
        }, ms);
        return m[0];
    }

    /** Opens a screen the way the services do (from the application, in a new task). */
    private Activity abrir(Class<? extends Activity> cls, Intent extras) {
        // The copied intent keeps the extras; FLAG_ACTIVITY_NEW_TASK is needed because the
        // activity is started from the application context, not from an activity.
        app.startActivity(new Intent(extras).setClass(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return Phone.waitForActivity(cls, 3000);
    }

    /**
     * The button tag is in range: BluetoothLeService, bound as LoginScreen binds it in a tag build,
     * connects to it; Robolectric's Bluetooth plays the connection and the service discovery.
     */
    private void conectarTag() {
        BluetoothLeService[] servicio = new BluetoothLeService[1];
        app.bindService(new Intent(app, BluetoothLeService.class),
                conexion(b -> servicio[0] = ((BluetoothLeService.LocalBinder) b).getService()), Context.BIND_AUTO_CREATE);
        // The binding is asynchronous, so the test waits up to 2 seconds for the service instance.
        assertTrue(Phone.waitFor(() -> servicio[0] != null, 2000));
        servicio[0].connect(TAG);
        BluetoothDevice tag = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(TAG);
        // connect makes the service open a gatt on the shadow device; the first one recorded is
        // the one the service holds.
        gatt = shadowOf(tag).getBluetoothGatts().get(0);
        BluetoothGattService botones = new BluetoothGattService(UUID.fromString("00001812-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        hid = caracteristica(botones, HID);
        panico = caracteristica(botones, PANICO);
        // The service is added before the connection change so that the discovery run after
        // connecting finds it.
        shadowOf(gatt).addDiscoverableService(botones);
        shadowOf(tag).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        Phone.pump();
        // Checks the service saw the simulated connection after the queued callbacks were pumped.
        assertEquals(BluetoothProfile.STATE_CONNECTED, servicio[0].getConnectionState());
    }

    private static BluetoothGattCharacteristic caracteristica(BluetoothGattService s, UUID uuid) {
        // Each characteristic can notify and has no permissions, and gets one descriptor below.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        s.addCharacteristic(c);
        return c;
    }

    /** The tag notifies a button press (one byte) on that characteristic, as Android's stack calls the app. */
    private void boton(UUID uuid, int valor) {
        BluetoothGattCharacteristic c = uuid.equals(HID) ? hid : panico;
        // A null callback would mean the service never opened a gatt with a callback, so no button
        // could reach it.
        assertNotNull(shadowOf(gatt).getGattCallback());
        // The cast keeps the low 8 bits: 0xB6 (182) becomes -74 and 0xB5 becomes -75.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, new byte[] {(byte) valor});
        // Pumped so the screens' reactions have run before the test asserts on them.
        Phone.pump();
    }
}
