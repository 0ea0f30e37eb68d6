/*
 * Robolectric end-to-end tests of the app against a central started for each test. The central
 * sends commands to this phone's id, and the tests check stored Configuracion values, the current
 * screen and what the central got back. marca records how many messages the central held at setup,
 * so veces counts only those of the current test. pedir resends a command up to three times until
 * its answer arrives, while llega and esperar poll through Phone.waitFor. entrar logs in through
 * LoginScreen, and principal starts with a stored login and waits for MqttServiceTest to connect.
 * Setup stores Buenos Aires with push, clears static flags left by earlier tests and gives
 * ShadowMediaPlayer a length for both sounds; Phone.shutdown ends each test.
 */
package ar.com.ixmerix.remisandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.*;
import android.os.*;
import android.provider.Settings;
import android.widget.*;

import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import ar.com.ixmerix.remisandroid.datos.*;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.pantallas.*;
import ar.com.ixmerix.remisandroid.receivers.AlertReceiver;
import ar.com.ixmerix.remisandroid.receivers.PowerConnectionReceiver;
import ar.com.ixmerix.remisandroid.remoto.MensajeQueue;
import ar.com.ixmerix.remisandroid.servicios.*;
import ar.com.ixmerix.remisandroid.utiles.PhotoHandler;
import ar.com.ixmerix.remisandroid.utiles.StringFunctions;
import central.Central;

/** Issue 9: central commands, zones, panic, battery prompt, receivers, Pruebas, UDP, library calls. */
@RunWith(RobolectricTestRunner.class)
public class CentralTest {
    private static final String YO = Phone.ANDROID_ID;
    private static final String INICIAL = "1,0,0,0,0,0,"; // EnviarMensaje's start message, by UDP only
    private Central central;
    private Application app;
    private Configuracion conf;
    /**
     * The central's message count before this test; veces looks only past it.
     */
    private int marca;

    @Before
    public void preparar() {
        central = Central.start();
        marca = central.received().size();
        app = RuntimeEnvironment.getApplication();
        conf = new Configuracion(app);
        // what PaisScreen leaves for Buenos Aires (user and password login)
        conf.setInt("PAIS", 54);
        conf.setInt("CIUDAD", 5411);
        conf.setString("topic", "buenosaires");
        // Off so that no battery prompt covers the main screen, except in the test that turns it
        // on.
        conf.setBoolean("OPTIMIZAR_BATERIA", false);
        // Off for every test but panicoYReinicio, which needs a position to answer with.
        conf.setBoolean("activarGPS", false);
        // Static fields outlive the activities, so without this reset a previous test's panic,
        // disabled or zone flag would carry over.
        Start.panico = Start.deshabilitado = Start.envioZona = false;
        ProcessMessages.sonido = null;
        // the sounds: 881's short one and the notification tone
        for (String u : new String[]{"android.resource://" + app.getPackageName() + "/raw/job_done_corto",
                Settings.System.DEFAULT_NOTIFICATION_URI.toString()}) {
            // A 60000 ms length keeps each sound playing long enough for the tests to see it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(u)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @After
    public void apagar() {
        Phone.shutdown();
    }

    /** MqttServiceTest's status (1: connected), -1 when not running. */
    private static int push() {
        MqttServiceTest m = Phone.service(MqttServiceTest.class);
        // Reads the service's private status field by reflection.
        return m == null ? -1 : (int) ReflectionHelpers.getField(m, "status");
    }

    /** Logs in as juan through LoginScreen against the central: Start's main screen. */
    private Start entrar() {
        Phone.startApp();
        LoginScreen login = Phone.waitForActivity(LoginScreen.class, 10000);
        ((EditText) login.findViewById(R.id.loginUsuario)).setText("juan");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("1234");
        ((EditText) login.findViewById(R.id.loginPatente)).setText("AB123CD");
        login.findViewById(R.id.botonLogin).performClick();
        // Up to 30 s, because the login goes through a round trip with the central.
        return principalMostrado(30000);
    }

    /** Launches with what a login leaves stored: Start's main screen, push connected. */
    private Start principal() {
        conf.setBoolean("logueado", true);
        Phone.startApp();
        Start s = principalMostrado(10000);
        // Waits until push is connected, so the test's later commands reach the app through it.
        esperar(() -> push() == 1);
        return s;
    }

    private Start principalMostrado(long ms) {
        // Requires the state button as well as the activity, so the Start that is returned already
        // has its layout.
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof Start && Phone.current().findViewById(R.id.mainButtonEstado) != null, ms));
        return (Start) Phone.current();
    }

    /** Times the central got msg (ending in ",": a message it begins) in this test. */
    private int veces(String msg) {
        List<String> r = central.received();
        int n = 0;
        for (String l : r.subList(marca, r.size())) {
            // Each received entry is the sender, a space, then the message; only the part after
            // the first space is compared, so "- 56,00" gives "56,00".
            String m = l.substring(l.indexOf(' ') + 1);
            // A msg ending in a comma matches as a prefix: veces("55,") counts "55,x", but
            // veces("1") counts only an exact "1" and not "12,3".
            if (m.equals(msg) || msg.endsWith(",") && m.startsWith(msg)) n++;
        }
        return n;
    }

    private void llega(String msg, int n, long ms) {
        assertTrue(msg + " x" + n + ": " + central.received(), Phone.waitFor(() -> veces(msg) >= n, ms));
    }

    /** The central sends cmd (again, as a central does, while no answer comes) till it gets respuesta. */
    private void pedir(String cmd, String respuesta) {
        // The target is one more than already received, so an earlier answer does not count; with
        // two "202,22" already in, it waits for a third.
        int n = veces(respuesta) + 1;
        // At most three sends, with up to 4 s of waiting after each.
        for (int i = 0; i < 3 && veces(respuesta) < n; i++) {
            enviar(cmd);
            Phone.waitFor(() -> veces(respuesta) >= n, 4000);
        }
        // With zero wait this only asserts, showing the received list on failure.
        llega(respuesta, n, 0);
    }

    private void enviar(String cmd) {
        central.send(YO, cmd);
    }

    private void esperar(BooleanSupplier c) {
        // Every condition gets a 10 s limit.
        assertTrue(Phone.waitFor(c, 10000));
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // 1. state commands

    @Test
    public void estadosQueOrdenaLaCentral() {
        Start s = entrar();
        // the central's messages reach RecibirMensajes' receiver, registered once, for this app only,
        // and are split on whole delimiters
        for (String a : new String[] {MqttServiceTest.RECEIVER, PushGetTopicServicio.RECEIVER, "ar.com.ixmerix.movitaxichofer.EnviarMensajesServicio.receiver"}) {
            assertEquals(a, List.of(Context.RECEIVER_NOT_EXPORTED), Phone.registrations(a, RecibirMensajes.class));
        }
        // Four colons in a row are two delimiters, which leaves an empty field between b and c.
        assertArrayEquals(new String[] {"a", "b", "", "c"}, StringFunctions.split("a::b::::c", "::"));
        enviar("881,0");
        esperar(() -> conf.getInt("estado") == 0 && texto(s, R.id.mainButtonEstado).equals("OCUPADO"));
        assertEquals(0, conf.getInt("estadoAnteriorAnterior"));
        esperar(() -> ProcessMessages.sonido != null && ProcessMessages.sonido.isPlaying()); // the short sound
        enviar("881,26"); // 26 and 27: libre
        esperar(() -> texto(s, R.id.mainButtonEstado).equals("LIBRE") && conf.getInt("estado") == 22);
        enviar("7,3");
        esperar(() -> conf.getInt("estado") == 3);
        enviar("881,27");
        esperar(() -> conf.getInt("estado") == 22);
        // 202 asks for the state, and the reply carries the stored state, 22.
        pedir("202", "202,22");
        // 4, 206, 27 change nothing (state, screen, no "24"); a bad 881,29 is dropped
        for (String m : new String[]{"4", "206", "27,0", "881,29"}) enviar(m);
        // Asked twice so that the ignored commands sent just before have been handled before the
        // checks.
        pedir("202", "202,22");
        pedir("202", "202,22");
        assertEquals(0, veces("24"));
        assertTrue(Phone.current() instanceof Start);
        enviar("881,33");
        Phone.waitForActivity(Cobrando.class, 8000);
        // 881,33 opens Cobrando and pushes the previous state 22 into estadoAnteriorAnterior.
        assertEquals(33, conf.getInt("estado"));
        assertEquals(22, conf.getInt("estadoAnteriorAnterior"));
    }

    @Test
    public void deshabilitadoHabilitadoYSalida() {
        Start s = entrar();
        // A 201 with 0 and a text disables the app and shows the text both in a dialog and in a
        // popup.
        enviar("201,ok,0,Sin saldo");
        MensajesDialogo m = Phone.waitForActivity(MensajesDialogo.class, 8000);
        assertEquals("Sin saldo", texto(m, R.id.textMensajes));
        esperar(() -> Start.deshabilitado && !s.findViewById(R.id.mainSwipeButton).isEnabled());
        assertTrue(conf.getBoolean("deshabilitado"));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals("Sin saldo", ((TextView) popup.getContentView().findViewById(R.id.popupwindow_text)).getText().toString());
        m.finish();
        // 29 enables the app again and sets the state that follows it.
        enviar("881,29,22");
        esperar(() -> !Start.deshabilitado && s.findViewById(R.id.mainSwipeButton).isEnabled() && conf.getInt("estado") == 22);
        assertFalse(conf.getBoolean("deshabilitado"));
        enviar("881,30");
        esperar(() -> Start.deshabilitado && !s.findViewById(R.id.mainSwipeButton).isEnabled());
        // The same popup object means that 30 disabled the app without opening a new one.
        assertSame("no message, no popup", popup, shadowOf(app).getLatestPopupWindow());
        enviar("881,28,1");
        // 28 ends the session: the login flag is cleared and every activity closes.
        esperar(() -> !conf.getBoolean("logueado") && Phone.activities().isEmpty());
    }

    // 2. configuration commands

    @Test
    public void configuracionQueMandaLaCentral() {
        entrar();
        // Command 2 stores a key and its value, and the app answers 2,1.
        pedir("2,NombreEmpresa,Remises Norte", "2,1");
        assertEquals("Remises Norte", conf.getString("NombreEmpresa"));
        // A JSON array of one-pair objects stores each pair; the getters then read them as
        // boolean, int, double or text.
        enviar("[{\"SonidoZona\":\"true\"},{\"VIAJE_NEGATIVO\":\"false\"},{\"llamadaTiempo\":\"90\"},{\"distancia\":\"0.5\"},"
                + "{\"MENSAJE_DESHABILITADO\":\"Sin saldo, llame\"}]");
        // Waits for the last key, then reads the others.
        esperar(() -> "Sin saldo, llame".equals(conf.getString("MENSAJE_DESHABILITADO")));
        assertTrue(conf.getBoolean("SonidoZona"));
        assertFalse(conf.getBoolean("VIAJE_NEGATIVO"));
        assertEquals(90, conf.getInt("llamadaTiempo"));
        assertEquals(0.5, conf.getDouble("distancia"), 1e-6);
        // Phone numbers: 5 adds or updates a number with its send flag, 9 removes it, and each
        // answer echoes the flag or the number.
        DbTelefonos tel = new DbTelefonos();
        long n = 1155550000L;
        pedir("5," + n + ",true", "5,true");
        assertTrue(tel.isEnvia(n));
        pedir("5," + n + ",false", "5,false");
        assertTrue(tel.isNro(n) && !tel.isEnvia(n));
        pedir("9," + n, "9," + n);
        assertFalse(tel.isNro(n));
    }

    // 3. zones

    @Test
    public void zonaFuturaDesdeLaPantallaPrincipalYElMenu() {
        Start s = principal();
        s.findViewById(R.id.mainButtonZonaFutura).performClick();
        // List position 5 is zone 6, sent as the two-digit 06.
        elegirZona(5); // "06 - Zona 6"
        llega("56,06", 1, 8000);
        assertTrue(Start.envioZona);
        principalMostrado(5000);
        assertTrue(shadowOf(s).clickMenuItem(R.id.menuZonas));
        // Position 12 gives zone 13, sent as 56,13.
        elegirZona(12);
        llega("56,13", 1, 8000);
    }

    private void elegirZona(int posicion) {
        Zonas z = Phone.waitForActivity(Zonas.class, 5000);
        // Waits until Zonas has bound its service before picking.
        esperar(() -> ReflectionHelpers.getField(z, "mBound"));
        z.getListView().performItemClick(null, posicion, posicion);
        assertEquals(Activity.RESULT_OK, shadowOf(z).getResultCode());
        // The result is the position plus one: position 5 returns 6.
        assertEquals(posicion + 1, shadowOf(z).getResultIntent().getIntExtra(Zonas.STR_ZONA, -1));
    }

    @Test
    public void avisoDeZonaFuturaSuenaYSeCierra() {
        // A non-zero alarm volume so that the warning's sound plays.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        entrar();
        enviar("881,25");
        ZonaAvisoDialogo aviso = Phone.waitForActivity(ZonaAvisoDialogo.class, 8000);
        long abierto = System.currentTimeMillis();
        assertEquals(25, conf.getInt("estado"));
        assertEquals("POR FAVOR INGRESE ZONA FUTURA", texto(aviso, R.id.textMensajes));
        android.media.MediaPlayer player = ReflectionHelpers.getField(aviso, "player");
        assertTrue(player.isPlaying());
        assertTrue("rings 3 s", Phone.waitFor(() -> !player.isPlaying(), 6000));
        // 2.5 s rather than 3 s leaves some slack in the timing.
        assertTrue(System.currentTimeMillis() - abierto >= 2500);
        assertSame(aviso, Phone.current());
        // then it waits 20 s and closes: the wait is cut short here
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Interrupting every such thread cuts the 20 s wait, so the dialog closes now.
            if (t.getClass().getName().endsWith("ZonaAvisoDialogo$PararSonido")) t.interrupt();
        }
        principalMostrado(5000);
        enviar("881,25");
        // The second time the dialog is closed with its accept button.
        Phone.waitForActivity(ZonaAvisoDialogo.class, 8000).findViewById(R.id.btn_aceptar_mensajes).performClick();
        principalMostrado(5000);
    }

    // 4. panic, and 1: position now

    @Test
    public void panicoYReinicio() {
        // GPS on so the app can answer with a position.
        conf.setBoolean("activarGPS", true);
        Start s = entrar();
        enviar("881,55");
        esperar(() -> Start.panico && texto(s, R.id.mainButtonEstado).equals("55"));
        // 66 ends the panic, and the state goes back to 0.
        pedir("66", "66");
        esperar(() -> !Start.panico && conf.getInt("estado") == 0);
        enviar("881,55");
        esperar(() -> Start.panico);
        // The count of plain "1" before the request, so the check below needs one more.
        int unos = veces("1");
        enviar("1"); // ProcessMessages answers 1, the GPS reports its position as 55
        llega("55,", 1, 8000);
        llega("1", unos + 1, 8000);
    }

    // 5. battery prompt

    @Test
    public void pedidoDeNoOptimizarLaBateria() {
        conf.setBoolean("OPTIMIZAR_BATERIA", true);
        conf.setBoolean("logueado", true);
        // The prompt's title; Si sends the app to the battery optimization settings and keeps the
        // flag on.
        assertTrue(texto(bateria(R.id.dialogo_sino_btnSi), R.id.dialogo_sino_titulo).contains("No optimizar")); // Ir
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Phone.requests().get(0).getAction());
        assertTrue(conf.getBoolean("OPTIMIZAR_BATERIA"));
        bateria(R.id.dialogo_sino_btnNo); // Volver
        assertFalse(conf.getBoolean("OPTIMIZAR_BATERIA"));
        assertEquals("Cuando se apague la pantalla puede no recibir viajes", ShadowToast.getTextOfLatestToast());
        conf.setBoolean("OPTIMIZAR_BATERIA", true);
        // Once the package is exempt, the prompt is skipped even with the flag on.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        apagar();
        Phone.startApp();
        principalMostrado(10000);
        // A short idle gives the prompt time to appear if it were going to.
        Phone.idle(300);
        assertTrue("exempt: no prompt", Phone.current() instanceof Start);
    }

    /** Launches again: the prompt over the main screen, answered with that button. */
    private Activity bateria(int boton) {
        // Stops the running app first, so startApp launches afresh and the prompt shows again.
        apagar();
        Phone.startApp();
        Activity d = Phone.waitForActivity(BateriaOptimizacionDialog.class, 10000);
        d.findViewById(boton).performClick();
        principalMostrado(5000);
        return d;
    }

    // 6. receivers

    @Test
    public void apagadoCargadorYAvisosDeLosServicios() {
        // Shutdown makes the app send zone 00.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        Phone.pump();
        llega("56,00", 1, 5000);
        assertTrue("by UDP, no imei", central.received().contains("- 56,00"));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        Phone.pump();
        List<Integer> enchufado = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts on LoginScreen's action that are addressed to this package are
            // collected.
            if (LoginScreen.RECEIVER.equals(i.getAction()) && app.getPackageName().equals(i.getPackage())) {
                enchufado.add(i.getIntExtra(PowerConnectionReceiver.POWEROFFSTATUSKEY, 0));
            }
        }
        // Power connected carries the plug type, and disconnected carries -1.
        assertEquals(List.of(BatteryManager.BATTERY_PLUGGED_USB, -1), enchufado);
        Phone.startApp();
        Phone.waitForActivity(LoginScreen.class, 10000);
        // AlertReceiver's message shows as a toast.
        app.sendBroadcast(new Intent(AlertReceiver.RECEIVER).putExtra(AlertReceiver.MESSAGE, "Error conectando al servidor"));
        Phone.pump();
        assertEquals("Error conectando al servidor", ShadowToast.getTextOfLatestToast());
    }

    // 7. test screen

    @Test
    public void pantallaDePruebas() {
        Start s = principal();
        assertTrue(shadowOf(s).clickMenuItem(R.id.menuPruebas));
        // Pruebas hands the text to the app as if the central had sent it: 3 with an address and a
        // trip id opens the yes/no trip dialog.
        probar("3,Calle Falsa 123,77");
        ViajesDialogoYesNo v = Phone.waitForActivity(ViajesDialogoYesNo.class, 5000);
        assertEquals("Calle Falsa 123", texto(v, R.id.text));
        // The trip id 77 travels as a long extra.
        assertEquals(77L, v.getIntent().getLongExtra(ViajesDialogoYesNo.ID_VIAJE, 0));
        v.finish();
        probar("5,1155550000,true");
        assertTrue(new DbTelefonos().isEnvia(1155550000L));
        // 8 stores the trip text under id 91 and shows it in ViajeUltimo.
        probar("8,Viaje a Retiro,91");
        ViajeUltimo u = Phone.waitForActivity(ViajeUltimo.class, 5000);
        assertEquals("Viaje a Retiro", u.getIntent().getStringExtra(ViajeUltimo.MENSAJE));
        assertEquals("Viaje a Retiro", new DbViajes().getViaje(91).getViaje());
        u.finish();
        // Text that matches no command shows as a plain message.
        probar("Hola, que tal");
        assertEquals("Hola, que tal", texto(Phone.waitForActivity(MensajesDialogo.class, 5000), R.id.textMensajes));
    }

    private void probar(String texto) {
        Pruebas p = Phone.waitForActivity(Pruebas.class, 5000);
        ((EditText) p.findViewById(R.id.editTextPrueba)).setText(texto);
        p.findViewById(R.id.btn_enviar_prueba).performClick();
        Phone.pump();
    }

    // 8. UDP transport (no push topic stored)

    @Test
    public void sinTopicoElPrimerMensajeVaPorUdp() {
        // An empty topic fails the length check (more than two characters), so
        // EnviarMensajesServicio sends by UDP.
        conf.setString("topic", "");
        conf.setBoolean("logueado", true);
        Phone.startApp();
        principalMostrado(10000);
        // Exactly one start message from EnviarMensaje.
        esperar(() -> veces(INICIAL) == 1);
        assertNull("no topic at start: MQTTservice not bound", Phone.service(MQTTservice.class));
    }

    private static MensajeQueue mensaje(String texto, int tipo) {
        MensajeQueue m = new MensajeQueue();
        m.setMensaje(texto);
        // The type sets the resending: type 1 is sent again until removed, type 2 only once.
        m.setTipo(tipo);
        return m;
    }

    @Test
    public void udpSinRedEsperaTipo1SeReenviaHastaQuitarlo() {
        conf.setString("topic", "");
        conf.setString("imei", YO);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo red = cm.getActiveNetworkInfo();
        // No active network, so the UDP sender holds messages rather than sending them.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Only created, not bound: onCreate starts the UDP thread with the stored imei.
        ServiceController<EnviarMensajesServicio> sc = Robolectric.buildService(EnviarMensajesServicio.class).create();
        EnviarMensajesServicio e = sc.get();
        e.enviarMensaje(mensaje("301,Sin red", 2), true);
        Phone.idle(1500);
        // Neither the start message nor the queued one leaves while offline.
        assertEquals("offline: nothing sent", 0, veces("301,Sin red") + veces(INICIAL));
        shadowOf(cm).setActiveNetworkInfo(red);
        llega("301,Sin red", 1, 6000);
        // The start message went out once, when the network came back.
        assertEquals(1, veces(INICIAL));
        e.enviarMensaje(mensaje("56,07", 1), true);
        llega("56,07", 1, 5000);
        long primero = System.currentTimeMillis();
        llega("56,07", 2, 9000);
        // Resent about every 5 s while it stays queued.
        assertTrue(System.currentTimeMillis() - primero >= 5000);
        // A separate object with the same text and type takes the queued message out.
        e.removerMensaje(mensaje("56,07", 1));
        e.enviarMensaje(mensaje("301,Prueba", 2), true);
        e.enviarMensaje(mensaje("301,Prueba", 2), true); // same as the last one: not queued again
        e.enviarMensaje(mensaje("301,Fin", 2), true);
        llega("301,Fin", 1, 9000);
        // Still two: it was removed before a third send.
        assertEquals(2, veces("56,07"));
        assertEquals(1, veces("301,Prueba"));
        assertEquals("type 2: once", 2, veces("301,Sin red") + veces(INICIAL));
        // Destroying the service stops the UDP thread.
        sc.destroy();
    }

    // 9. library calls

    @Test
    public void networkReceiverServicioVinculaMqttServiceConTopico() {
        principal();
        assertNotNull(Phone.service(MQTTservice.class));
    }

    @Test
    public void pahoDemoContraElBrokerDeLaCentral() throws Exception {
        Phone.startApp();
        PahoDemo demo = new PahoDemo(Phone.waitForActivity(LoginScreen.class, 10000));
        demo.doDemo(); // without a user and password
        MqttClient c = ReflectionHelpers.getField(demo, "client");
        assertEquals("tcp://buenosaires.servidor.example:1885", c.getServerURI());
        assertTrue(c.isConnected());
        // The demo publishes to topic foo, and the central records the topic, a space and the
        // payload.
        assertEquals("foo A single message from my computer fff", central.awaitReceived("foo ", 5000));
        // what the central sends on <topic>/<imei> reaches the demo's client
        List<String> llegados = Collections.synchronizedList(new ArrayList<>());
        c.setCallback(new MqttCallback() {
            public void connectionLost(Throwable e) { demo.connectionLost(e); }
            public void messageArrived(String t, MqttMessage m) throws Exception { llegados.add(t + " " + m); demo.messageArrived(t, m); }
            public void deliveryComplete(IMqttDeliveryToken t) { demo.deliveryComplete(t); }
        });
        // Addressed to the stored imei, so it arrives on topic buenosaires/<imei>.
        central.send(conf.getString("imei"), "12,321");
        assertTrue(Phone.waitFor(() -> llegados.contains("buenosaires/" + conf.getString("imei") + " 12,321"), 5000));
        c.disconnect();
        // the app's user with a wrong password is still refused
        MqttConnectOptions o = new MqttConnectOptions();
        o.setUserName("taxisatelital_cel");
        o.setPassword("otra".toCharArray());
        // A new client id with the wrong password must fail with the authentication reason code.
        MqttException e = assertThrows(MqttException.class, () -> new MqttClient(c.getServerURI(), "otro", new MemoryPersistence()).connect(o));
        assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, e.getReasonCode());
    }

    @Test
    public void notificacionEnPrimerPlano() {
        Service s = Robolectric.buildService(MQTTservice.class).create().get();
        int api = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O); // API 26, the first with channels
        try {
            new NotificationForeground().startNotificationForeground(s, 77, "Remis", "Push");
        } finally {
            // Restored in finally, so a failure here does not leave later tests on API 26.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", api);
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The channel id is the notification id as text, created at importance none.
        assertEquals(NotificationManager.IMPORTANCE_NONE, nm.getNotificationChannel("77").getImportance());
        assertEquals(77, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("Remis", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void photoHandlerGuardaLaFoto() throws Exception {
        // The bytes are written as given; the saved file must match them byte for byte.
        byte[] jpg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        Camera camara = Camera.open();
        new PhotoHandler(app, camara).onPictureTaken(jpg, camara);
        // The handler saves under the public pictures directory, in CameraAPIDemo.
        File[] fotos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CameraAPIDemo").listFiles();
        assertEquals(1, fotos.length);
        assertArrayEquals(jpg, Files.readAllBytes(fotos[0].toPath()));
        assertEquals("New Image saved:" + fotos[0].getName(), ShadowToast.getTextOfLatestToast());
        // The camera is released after a successful save as well.
        assertTrue(shadowOf(camara).isReleased());
        // a file where the directory goes: not saved, the camera released all the same
        File dir = fotos[0].getParentFile();
        assertTrue(fotos[0].delete() && dir.delete());
        // A one-byte file now stands where the directory should be.
        Files.write(dir.toPath(), new byte[1]);
        Camera otra = Camera.open();
        new PhotoHandler(app, otra).onPictureTaken(jpg, otra);
        assertEquals("Image could not be saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(otra).isReleased());
        // no directory can be made there (a link to nowhere in its place): released all the same
        assertTrue(dir.delete());
        Files.createSymbolicLink(dir.toPath(), new File(dir.getParentFile(), "ninguna/parte").toPath());
        Camera tercera = Camera.open();
        new PhotoHandler(app, tercera).onPictureTaken(jpg, tercera);
        assertEquals("Can't create directory to save image.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(tercera).isReleased());
    }
}
