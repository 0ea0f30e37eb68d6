/*
 * Drives the trip flows from end to end under Robolectric against the in-process Central. Before
 * each test, entrar() stores Lima's settings, logs in as juan through LoginScreen and waits for
 * Start. Each test then feeds comma-separated central messages, numeric code first, with
 * central(). It checks the app's replies with recibido() and looks at the screens, sounds,
 * notifications and stored trips that follow. Replies are matched by prefix among the lines
 * Central received after the count taken in entrar(). The default time zone is UTC during each
 * test and restored afterwards, so the hours shown are predictable.
 */
package ar.com.ixmerix.remisandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.datos.DbViajes;
import ar.com.ixmerix.remisandroid.datos.Viaje;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.pantallas.CancelarViaje;
import ar.com.ixmerix.remisandroid.pantallas.Cobrando;
import ar.com.ixmerix.remisandroid.pantallas.LoginScreen;
import ar.com.ixmerix.remisandroid.pantallas.Mapa;
import ar.com.ixmerix.remisandroid.pantallas.MensajesDialogo;
import ar.com.ixmerix.remisandroid.pantallas.PagoMovitaxi;
import ar.com.ixmerix.remisandroid.pantallas.ViajeUltimo;
import ar.com.ixmerix.remisandroid.pantallas.ViajesDialogoYesNo;
import ar.com.ixmerix.remisandroid.pantallas.ViajesLista;
import ar.com.ixmerix.remisandroid.servicios.GpsServicio;
import ar.com.ixmerix.remisandroid.servicios.ProcessMessages;
import ar.com.ixmerix.remisandroid.utiles.SonidoLollipop;
import central.Central;

/** Issue 5: invitations, reservations, assignment, trip chosen, map, history, cancel, collect, payments. */
@RunWith(RobolectricTestRunner.class)
public class ViajesTest {
    /**
     * Timeout in milliseconds for every wait on a screen or on a reply that goes round through
     * Central.
     */
    private static final long T = 8000;
    /**
     * Read when the test object is built, before entrar() replaces it, so salir() can restore it.
     */
    private final TimeZone zona = TimeZone.getDefault();
    private Central central;
    private Application app;
    private Configuracion conf;
    private Start start;
    /**
     * Size of Central's received list when the test began. Central.start() returns one shared
     * instance, so earlier tests' lines are still there, and recibido() skips them.
     */
    private int base;

    /** Logged in as juan in Lima (currency "S/") through LoginScreen and the central. */
    @Before
    public void entrar() {
        // Fixed zone for the hours the app shows: the trip-chosen test expects 10:30 sent by the
        // central to be shown as 13:30.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        central = Central.start();
        base = central.received().size();
        app = RuntimeEnvironment.getApplication();
        conf = new Configuracion(app);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Country, city, topic and car number are stored before the app starts. The payment test
        // later finds 77 as ra and 511 as pais in the page address.
        conf.setInt("PAIS", 51);
        conf.setInt("CIUDAD", 511);
        conf.setString("topic", "peru");
        conf.setString("NroMovil", "77");
        conf.setBoolean("activarGPS", false); // no GPS service: Mapa gets its fixes from gps() below
        // Unlike StartTest, a country is already stored here, and the app is expected to open
        // LoginScreen.
        Phone.startApp();
        LoginScreen login = Phone.waitForActivity(LoginScreen.class, T);
        ((TextView) login.findViewById(R.id.loginUsuario)).setText("juan");
        ((TextView) login.findViewById(R.id.loginPassword)).setText("1234");
        ((TextView) login.findViewById(R.id.loginPatente)).setText("AB123");
        // Sends a 201 login with user, password and plate. Central answers 201,ok only when
        // choferes.txt has that user with that password.
        login.findViewById(R.id.botonLogin).performClick();
        start = Phone.waitForActivity(Start.class, T);
        // Waiting for the login to reach Central means Central knows how to reach this driver
        // before any test sends it a message.
        recibido("201,");
    }

    @After
    public void salir() {
        Phone.shutdown();
        TimeZone.setDefault(zona);
    }

    // 1. invitation

    @Test
    public void invitacionSuenaAvisaYSeAcepta() {
        // Code 3 is an invitation: address, then trip number.
        central("3,Mitre 100,501");
        // The app acknowledges with 11 and the trip number. Central only prints such
        // acknowledgements.
        assertEquals("11,501", recibido("11,"));
        ViajesDialogoYesNo d = Phone.waitForActivity(ViajesDialogoYesNo.class, T);
        assertEquals("Invitacion viaje 501", texto(start, R.id.mainTextMensajes));
        assertEquals("Nuevo Viaje|Mitre 100", shadowOf(d.getWindow()).getTitle() + "|" + texto(d, R.id.text));
        // Looks inside the SoundPool of ProcessMessages' new-trip sound.
        assertTrue(sono(ProcessMessages.sonidoViajeNuevo, R.raw.nuevoviaje_movitaxi));
        d.findViewById(R.id.btn_aceptar).performClick();
        // Accepting answers 3,1 plus the trip number; rejecting answers 3,0 plus the trip number.
        assertEquals("3,1,501", recibido("3,1,"));
        assertTrue(Phone.waitFor(d::isDestroyed, T));
    }

    @Test
    public void invitacionRechazadaOtraIgnoradaYCierreSoloA30s() {
        central("3,Uno,511");
        recibido("11,511");
        ViajesDialogoYesNo d = Phone.waitForActivity(ViajesDialogoYesNo.class, T);
        central("3,Dos,512");
        // While the first prompt is open, a second invitation gets no acknowledgement within 1.5 s
        // and leaves the prompt's text unchanged.
        assertNull(recibido("11,512", 1500));
        assertEquals("Uno", texto(d, R.id.text));
        d.findViewById(R.id.btn_cancelar).performClick();
        assertEquals("3,0,511", recibido("3,0,"));
        // Ten seconds of main-looper time pass here, so the first prompt's 30 s fall inside the 21
        // s idled below (10 + 21 = 31).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // closing lets the next one in; left alone it closes itself after 30 s, answering nothing
        central("3,Tres,513");
        recibido("11,513");
        ViajesDialogoYesNo d2 = Phone.waitForActivity(ViajesDialogoYesNo.class, T);
        // the first one's 30 s are up: its timer went with it and leaves the new prompt alone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // At 31 s after the first prompt opened, d2 is still in front.
        assertSame(d2, Phone.current());
        assertTrue(!"0".equals(conf.getString("FechaUltimoViaje")));
        // Another 31 s passes d2's own 30 s, so it closes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(Phone.waitFor(d2::isDestroyed, T));
        // A prompt that closed itself sent neither an acceptance nor a rejection for 513.
        assertNull(recibido("3,1,513", 0));
        assertNull(recibido("3,0,513", 0));
    }

    @Test
    public void invitacionConPantallaBloqueadaVaEnNotificacion() {
        // Restricted input mode makes KeyguardManager report a locked screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        central("3,Bloqueada,521");
        recibido("11,521");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification's id is the trip number, 521.
        assertTrue(Phone.waitFor(() -> shadowOf(nm).getNotification(521) != null, T));
        // getSavedIntent returns the Intent wrapped in the full-screen PendingIntent, which must
        // open ViajesDialogoYesNo with the address as MENSAJE.
        Intent i = shadowOf(shadowOf(nm).getNotification(521).fullScreenIntent).getSavedIntent();
        assertEquals(ViajesDialogoYesNo.class.getName(), i.getComponent().getClassName());
        assertEquals("Bloqueada", i.getStringExtra(ViajesDialogoYesNo.MENSAJE));
        // Start stays in front: the prompt exists only inside the notification.
        assertSame(start, Phone.current());
    }

    // 2. reservation

    @Test
    public void reservaSeAcepta() {
        // Code 81 is a reservation: trip number, address, day. The prompt joins address and day
        // with " :: Dia: ".
        central("81,701,Sarmiento 50,Lunes");
        ViajesDialogoYesNo d = Phone.waitForActivity(ViajesDialogoYesNo.class, T);
        assertEquals("RESERVA 701", texto(start, R.id.mainTextMensajes));
        assertEquals("Nueva Reserva|Sarmiento 50 :: Dia: Lunes", shadowOf(d.getWindow()).getTitle() + "|" + texto(d, R.id.text));
        d.findViewById(R.id.btn_aceptar).performClick();
        // The reply puts the 1 before the trip number.
        assertEquals("81,1,701", recibido("81,"));
    }

    // 3. assignment

    @Test
    public void asignacionGuardaElViajeYPasaAOcupado() {
        // Short form of code 8: address, then trip number.
        central("8,Mitre 200,801");
        assertEquals("8,801", recibido("8,"));
        // estado 3 is the state the button shows as OCUPADO.
        assertTrue(Phone.waitFor(() -> conf.getInt("estado") == 3, T));
        assertEquals("OCUPADO", texto(start, R.id.mainButtonEstado));
        Viaje v = new DbViajes().getViaje(801);
        assertEquals("Mitre 200", v.getViaje());
        // The short form carries no hour.
        assertNull(v.getHora());
    }

    @Test
    public void asignacionLargaGuardaCadaCampoYAcusaElNumero() {
        // Long form of code 8: number, address, location, passenger, hour, account, amount,
        // destination, latitude, longitude and a trailing 1.
        central("8,802,Mitre 300,Frente a la plaza,Ana,10:00,CC1,150,Centro,-32.95,-60.64,1");
        assertEquals("8,802", recibido("8,"));
        Viaje v = new DbViajes().getViaje(802);
        assertEquals("Mitre 300|Frente a la plaza|Ana|10:00|CC1|150|Centro", String.join("|", v.getDireccion(),
                v.getUbicacion(), v.getPasajero(), v.getHora(), v.getCtacte(), v.getImporte(), v.getDestino()));
        assertEquals(new LatLng(-32.95, -60.64), new LatLng(v.getLatitud(), v.getLongitud()));
        assertTrue(sono(ProcessMessages.sonidoMensajeTon, R.raw.messageton)); // the trailing 1
        // a new trip keeps its destination's coordinates too
        Viaje nuevo = new Viaje();
        nuevo.setIdViaje(803);
        nuevo.setLatitudDestino(-32.96);
        nuevo.setLongitudDestino(-60.66);
        // Stored with insertarViaje and read back with getViaje, checking that the destination's
        // coordinates survive the round trip.
        new DbViajes().insertarViaje(nuevo);
        Viaje guardado = new DbViajes().getViaje(803);
        assertEquals(new LatLng(-32.96, -60.66), new LatLng(guardado.getLatitudDestino(), guardado.getLongitudDestino()));
    }

    // 4. trip chosen

    @Test
    public void viajeElegidoMuestraViajeUltimo() {
        central("8,Mitre 400,1001");
        recibido("8,1001");
        // Code 10 gives the details of a trip already assigned by code 8. After the coordinates
        // come detail, payment code, destination coordinates and a final t.
        central("10,1001,esq.: Urquiza Det.: timbre,3415550000,10:30 05-03,CC7,150,Centro norte,-32.94,-60.65,Con valija,T,-32.96,-60.66,t");
        assertEquals("10,1001", recibido("10,"));
        ViajeUltimo u = Phone.waitForActivity(ViajeUltimo.class, T);
        // Worked values: the location "esq.: Urquiza Det.: timbre" is shown as "Urquiza ", "10:30
        // 05-03" as "13:30 05/03" under UTC, and amount 150 with code T as "S/150 T" in Lima's
        // currency.
        assertEquals("1001|Mitre 400|Urquiza |3415550000|13:30 05/03|CC7|S/150 T|Centro norte|Con valija", textos(u,
                R.id.textViewViajeUltimoViaje, R.id.textViewViajeUltimoDireccion, R.id.textViewViajeUltimoUbicacion,
                R.id.textViewViajeUltimoPasajero, R.id.textViewViajeUltimoHoraContacto, R.id.textViewViajeUltimoCtaCte,
                R.id.textViewViajeUltimoImporte, R.id.textViewViajeUltimoDestino, R.id.textViewViajeUltimoDetalle));
        assertTrue(conf.getBoolean("PASAJERO_ACEPTA_AUDIOS"));
        // -32.96 is the first coordinate after T in the message.
        assertEquals(-32.96, new DbViajes().getViaje(1001).getLatitudDestino(), 1e-9);
    }

    @Test
    public void viajeAceptadoSinStartLoReabreYOcultaLoVacio() {
        // the invitation clears the task: after the answer no screen of the app is left
        central("3,Mitre 500,1002");
        Phone.waitForActivity(ViajesDialogoYesNo.class, T).findViewById(R.id.btn_aceptar).performClick();
        recibido("3,1,1002");
        // No screen of the app is current once the prompt closed.
        assertTrue(Phone.waitFor(() -> Phone.current() == null, T));
        central("8,Mitre 500,1002");
        recibido("8,1002");
        // Empty location, "sin hora" as hour, amount 0, and a three-letter destination and
        // two-letter detail, which count as short.
        central("10,1002,,3415550001,sin hora,CC8,0,abc,-32.9,-60.6,ab,T");
        recibido("10,1002");
        ViajeUltimo u = Phone.waitForActivity(ViajeUltimo.class, T);
        List<Activity> pila = Phone.activities();
        // Start was opened again beneath ViajeUltimo.
        assertEquals(2, pila.size());
        assertTrue(pila.get(0) instanceof Start);
        // no amount: only the payment code, without its label; empty or short parts hidden
        assertEquals(" T", texto(u, R.id.textViewViajeUltimoImporte));
        // "sin hora" has no hour to show and leaves the field empty.
        assertEquals("", texto(u, R.id.textViewViajeUltimoHoraContacto));
        for (int id : new int[]{R.id.viajeUltimoLabelImporte, R.id.textViewViajeUltimoUbicacion, R.id.textViewViajeUltimoUbicacionLabel,
                R.id.textViewViajeUltimoDestino, R.id.textViewViajeUltimoDestinoLabel, R.id.textViewViajeUltimoDetalle,
                R.id.textViewViajeUltimoDetalleLabel}) {
            assertEquals(View.GONE, u.findViewById(id).getVisibility());
        }
    }

    // 5. map

    @Test
    public void mapaMuestraViajeRutaYPosicionDelChofer() {
        central("8,Mitre 600,1101");
        recibido("8,1101");
        // Short code 10, ending at the trip's coordinates.
        central("10,1101,Urquiza,341,10:30 05-03,CC,150,Centro,-32.94,-60.65");
        menu(Phone.waitForActivity(ViajeUltimo.class, T), R.id.mapa);
        Mapa m = Phone.waitForActivity(Mapa.class, T);
        GoogleMap g = ((MapView) m.findViewById(R.id.mapview)).getMap();
        // Central's Directions page answers with a straight line from origin to destination, so
        // the route has just those end points.
        assertTrue(Phone.waitFor(() -> !g.getPolylines().isEmpty(), T));
        // rosario is the route's origin when no GPS fix has arrived.
        LatLng viaje = new LatLng(-32.94, -60.65), rosario = new LatLng(-32.95146, -60.65928);
        assertTrue(g.getMarkers().stream().anyMatch(k -> viaje.equals(k.getPosition()) && "Mitre 600".equals(k.getTitle())));
        List<LatLng> ruta = g.getPolylines().get(0).getPoints();
        assertEquals(rosario, ruta.get(0));
        assertEquals(viaje, ruta.get(ruta.size() - 1));
        m.findViewById(R.id.mapBotonDirections).performClick();
        Phone.pump();
        // The directions button starts a VIEW intent whose daddr is the trip's coordinates.
        assertEquals(Uri.parse("http://maps.google.com/maps?daddr=-32.94,-60.65"), Phone.requests().get(0).getData());
        // a GPS fix moves the driver's marker; one missing a field is dropped
        String fix = "{\"tipo\":\"gps\",\"precision\":5,\"latitud\":-32.93,\"longitud\":-60.64,\"velocidad\":0,\"angulo\":0,\"kms\":0,\"fecha\":\"x\"}";
        gps(fix);
        assertEquals(new LatLng(-32.93, -60.64), m.getCurrentPosition());
        // Latitude and longitude alone: this fix is dropped.
        gps("{\"latitud\":-32.5,\"longitud\":-60.5}");
        assertEquals(new LatLng(-32.93, -60.64), m.getCurrentPosition());
        // The fixes moved a marker and added none.
        assertEquals(2, g.getMarkers().size());
        // a fix that comes before the map is ready is no crash, and draws nothing yet
        ActivityController<Mapa> otro = Robolectric.buildActivity(Mapa.class).create();
        // The private receiver is taken by reflection to deliver the fix to this unstarted
        // activity directly.
        BroadcastReceiver r = ReflectionHelpers.getField(otro.get(), "gpsReceiver");
        r.onReceive(app, new Intent(GpsServicio.GPSRECEIVER).putExtra(GpsServicio.GPSJSONMESSAGE, fix));
        // Position (0,0) means no fix has been applied.
        assertEquals(new LatLng(0, 0), otro.get().getCurrentPosition());
        otro.destroy();
    }

    // 6. trip history

    @Test
    public void historialNuevoPrimeroYViajeSinHoraPideSusDatos() {
        central("8,Viaje corto,1201");
        recibido("8,1201");
        // Long form with an empty location and hour 11:00, assigned after 1201.
        central("8,1202,Mitre 700,,Ana,11:00,CC,100,Centro,-32.9,-60.6");
        recibido("8,1202");
        menu(start, R.id.menuViajes);
        ViajesLista l = Phone.waitForActivity(ViajesLista.class, T);
        ListView lv = l.findViewById(R.id.viajesListViewMain);
        // Newest first: 1202, assigned last, is at position 0.
        assertEquals(1202, ((Viaje) lv.getItemAtPosition(0)).getIdViaje());
        assertEquals(1201, ((Viaje) lv.getItemAtPosition(1)).getIdViaje());
        lv.performItemClick(null, 0, 0);
        ViajeUltimo u = Phone.waitForActivity(ViajeUltimo.class, T);
        assertEquals("1202|11:00", textos(u, R.id.textViewViajeUltimoViaje, R.id.textViewViajeUltimoHoraContacto));
        u.findViewById(R.id.btn_aceptar_detalles).performClick();
        // The accept button closes ViajeUltimo and returns to the same list.
        assertSame(l, Phone.waitForActivity(ViajesLista.class, T));
        // a trip without an hour is not shown: its number goes back to Start, which asks the central
        lv.performItemClick(null, 1, 1);
        // 101 and the trip number ask the central for that trip's data.
        assertEquals("101,1201", recibido("101,"));
        assertSame(start, Phone.waitForActivity(Start.class, T));
    }

    // 7. cancel

    @Test
    public void cancelarViajeEnviaElMotivoYCancelarNada() {
        menu(start, R.id.menuCancelarViaje);
        // Cancel returns to Start.
        Phone.waitForActivity(CancelarViaje.class, T).findViewById(R.id.cancelar_viaje_cancelar).performClick();
        Phone.waitForActivity(Start.class, T);
        menu(start, R.id.menuCancelarViaje);
        TextView motivo = Phone.waitForActivity(CancelarViaje.class, T).findViewById(R.id.cancelar_viaje_noencuentra);
        motivo.performClick();
        // recibido returns the first 301 since the test began, so this also shows that Cancel sent
        // no 301.
        assertEquals("301," + motivo.getText(), recibido("301,"));
    }

    // 8. collect

    @Test
    public void cobrarEnviaTipoNumeroEImporte() {
        // Code 881 opens Cobrando.
        central("881,33");
        Cobrando c = Phone.waitForActivity(Cobrando.class, T);
        View nro = c.findViewById(R.id.cobrandoNro);
        // The number field stays invisible until the payment type at position 1 is chosen.
        assertEquals(View.INVISIBLE, nro.getVisibility());
        ((Spinner) c.findViewById(R.id.cobrandoTipo)).setSelection(1);
        Phone.pump();
        assertEquals(View.VISIBLE, nro.getVisibility());
        ((TextView) nro).setText("4509");
        ((TextView) c.findViewById(R.id.cobrandoImporte)).setText("500");
        c.findViewById(R.id.cobrandoAceptar).performClick();
        // Payment type 1, number 4509 and amount 500, in that order.
        assertEquals("27,1,4509,500", recibido("27,"));
    }

    // 9. payments

    @Test
    public void pagoElectronicoAbreLaPaginaYPagoRecibidoLaAvisa() {
        // Code 14: message, then month 3, which preselects Abril; the page address later carries
        // it as mes=4.
        central("14,Pague su abono,3");
        PagoMovitaxi p = Phone.waitForActivity(PagoMovitaxi.class, T);
        assertEquals("Pague su abono", texto(p, R.id.pagoMensaje));
        assertEquals("Abril", ((Spinner) p.findViewById(R.id.pagoMes)).getSelectedItem());
        // no browser on the phone: the screen stays
        p.findViewById(R.id.pagoBtnPagar).performClick();
        Phone.pump();
        // No activity resolves the https VIEW intent, so PagoMovitaxi stays in front.
        assertSame(p, Phone.current());
        ComponentName web = new ComponentName("com.android.browser", "com.android.browser.Browser");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(web);
        // Registers a browser activity for https VIEW intents so the second click resolves.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(web, f);
        p.findViewById(R.id.pagoBtnPagar).performClick();
        Phone.pump();
        assertEquals(Uri.parse("https://pagos.example/choferes/pago_abono.php?appid=YOUR_APP_ID&ra=77&mes=4&txtMes=Abril&pais=511"),
                Phone.requests().get(0).getData());
        // PagoMovitaxi finishes once the page is opened.
        assertTrue(p.isDestroyed());

        // Code 15: trip number, then text. The app shows the text and reports the trip and car
        // number to the payment page.
        central("15,1301,Pago recibido");
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof MensajesDialogo
                && Phone.texts(Phone.current().getWindow().getDecorView()).contains("Pago recibido"), T));
        String pagina = "/mercadopago/chofer_recibio_notificacion.php";
        assertTrue(Phone.waitFor(() -> !central.requests(pagina).isEmpty(), T));
        Map<String, String> aviso = central.requests(pagina).get(0);
        assertEquals("1301|77", aviso.get("id_viaje") + "|" + aviso.get("nro"));
    }

    // helpers

    private void central(String mensaje) {
        // Central routes the message by the topic or address this device id last used.
        central.send(Phone.ANDROID_ID, mensaje);
    }

    /** The first message from the app since the test began that starts with prefijo (waits for it). */
    private String recibido(String prefijo) {
        String m = recibido(prefijo, T);
        assertTrue("central did not receive " + prefijo, m != null);
        return m;
    }

    /**
     * Scans from base on each poll and consumes nothing, unlike Central.awaitReceived, so a line
     * can match again. Returns null if nothing matched within ms.
     */
    private String recibido(String prefijo, long ms) {
        // One-element array so the lambda can hand back its result.
        String[] r = new String[1];
        Phone.waitFor(() -> {
            List<String> l = central.received();
            for (int i = base; i < l.size() && r[0] == null; i++) {
                // Drops the "<imei> " in front of each line.
                String m = l.get(i).substring(l.get(i).indexOf(' ') + 1);
                if (m.startsWith(prefijo)) r[0] = m;
            }
            return r[0] != null;
        }, ms);
        return r[0];
    }

    private void menu(Activity a, int id) {
        // clickMenuItem returns false when the id is not in the activity's options menu.
        assertTrue(shadowOf(a).clickMenuItem(id));
        Phone.pump();
    }

    private static boolean sono(SonidoLollipop s, int raw) {
        // Reads the private soundPool of that SonidoLollipop and asks the shadow SoundPool whether
        // the raw resource was played.
        return shadowOf(ReflectionHelpers.<SoundPool>getField(s, "soundPool")).wasResourcePlayed(raw);
    }

    private void gps(String json) {
        // Uses GpsServicio's action and extra, as GPS fixes are sent, so Mapa's receiver picks it
        // up.
        app.sendBroadcast(new Intent(GpsServicio.GPSRECEIVER).putExtra(GpsServicio.GPSJSONMESSAGE, json));
        Phone.pump();
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String textos(Activity a, int... ids) {
        StringBuilder sb = new StringBuilder();
        // Separator only between values, e.g. "1202|11:00".
        for (int id : ids) sb.append(sb.length() > 0 ? "|" : "").append(texto(a, id));
        return sb.toString();
    }
}
