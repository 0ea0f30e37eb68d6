/*
 * Drives the app's GPS path end to end under Robolectric: each test feeds locations through the
 * shadow LocationManager with fix(), then checks two things. One is what GpsStrategy broadcast for
 * Mapa, gathered in fixesEnviados; the other is what reached the Central test server, scanned in
 * order by llega. The time between readings is played twice: fix advances its own nanosecond
 * clock, and pasan shifts GpsServicio's last-sent date back. The listener identity given by
 * escucha shows when the service reconnects. Tests start either the whole app through iniciarApp
 * or GpsServicio alone through iniciarGps, and apagar turns push off before shutting the phone
 * down.
 */
package ar.com.ixmerix.remisandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.pantallas.Mapa;
import ar.com.ixmerix.remisandroid.servicios.EnviarMensajesServicio;
import ar.com.ixmerix.remisandroid.servicios.GpsJobIntentService;
import ar.com.ixmerix.remisandroid.servicios.GpsServicio;
import ar.com.ixmerix.remisandroid.servicios.GpsStrategy;
import ar.com.ixmerix.remisandroid.servicios.GpsWorker;
import ar.com.ixmerix.remisandroid.servicios.MqttServiceTest;
import central.Central;

/**
 * GPS tracking. Fixes go to Android's LocationManager (Robolectric's ShadowLocationManager), 30 s
 * apart by their timestamps. GpsStrategy times its rules with the wall clock (new Date()), so the
 * time that passes between fixes is played by moving its last-sent date back by as much.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    /**
     * Latitude every test starts from; lat(km) gives points that many km north of it.
     */
    private static final double LAT = -32.95;
    /**
     * Static, so it keeps counting across the tests of one run and each preparar gets a new
     * longitude.
     */
    private static int corrida;
    /**
     * Gap between readings in ms; at 10 m/s (36 km/h) a car covers 0.3 km in one step.
     */
    private static final long PASO = 30000;

    private Application app;
    private Central central;
    private Configuracion conf;
    private final List<String> fixesEnviados = new ArrayList<>(); // Mapa's GPSRECEIVER broadcasts
    /**
     * inicio marks where this test's central messages begin, for cuenta; visto is the cursor
     * buscar moves past each match, so a message is taken once and messages skipped before a match
     * are never looked at again.
     */
    private int inicio, visto;
    /**
     * Location time in nanoseconds; fix adds 30 s before each reading, so the first gets elapsed
     * time 1.03e12 ns and time 1,030,000 ms.
     */
    private long reloj = 1_000_000_000_000L;
    /**
     * True while the push service's last status broadcast carried 1.
     */
    private boolean mqtt;
    private double lon; // one per test, so that no late message of another test matches

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        central = Central.start();
        // Starting both counters at the current size skips messages left by earlier tests.
        inicio = visto = central.received().size();
        // The first test gets -60.65, the next -60.64, so pos() prefixes never match another
        // test's messages.
        lon = -60.66 + 0.01 * ++corrida;
        conf = new Configuracion(app);
        // Stored as a logged-in phone for Buenos Aires, so iniciarApp can reach Start's main
        // screen.
        conf.setInt("PAIS", 54);
        conf.setInt("CIUDAD", 5411); // Buenos Aires: user and password login
        conf.setString("imei", Phone.ANDROID_ID);
        conf.setBoolean("logueado", true);
        conf.setString("topic", "movitaxichofer");
        conf.setBoolean("OPTIMIZAR_BATERIA", false);
        // Base distance in km for the bands: the tests expect 0.4 at 36 km/h, 0.8 at 72, 2.0 at
        // 108 and 0.1 in state 3.
        conf.setDouble("distancia", 0.4);
        // With the provider enabled, the simulated GPS locations are delivered to registered
        // listeners.
        lm().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Records every JSON message GpsStrategy broadcasts for Mapa; fix() compares the list size
        // before and after a reading to tell sent from dropped.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                fixesEnviados.add(i.getStringExtra(GpsStrategy.GPSJSONMESSAGE));
            }
        }, new IntentFilter(GpsStrategy.GPSRECEIVER));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Any status other than 1 counts as disconnected.
                mqtt = i.getIntExtra(MqttServiceTest.STATUSKEY, 0) == 1;
            }
        }, new IntentFilter(MqttServiceTest.STATUSRECEIVER));
    }

    @After
    public void apagar() {
        // panico is static and would carry into the next test.
        Start.panico = false;
        if (mqtt) { // push off first, as Start.apagar does: no central answer comes in while the app is torn down
            app.sendBroadcast(new Intent(MqttServiceTest.RECEIVERAPAGAR).putExtra("apagar", "siya").setPackage(app.getPackageName()));
            Phone.waitFor(() -> !mqtt, 5000);
        }
        Phone.shutdown();
    }

    // ---- job 1: fixes -> GpsStrategy -> central and Mapa ----

    @Test
    public void startLlevaLosFixesAlCentralYAlMapa() throws Exception {
        iniciarApp();
        GpsServicio gps = Phone.service(GpsServicio.class);
        Notification n = shadowOf(gps).getLastForegroundNotification();
        // The channel name of the last foreground notification shows GpsServicio runs in the
        // foreground.
        assertEquals("GPS Activado", app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getName());
        Phone.current().startActivity(new Intent(Phone.current(), Mapa.class));
        Mapa mapa = Phone.waitForActivity(Mapa.class, 5000);
        assertTrue(Phone.waitFor(() -> mapa.getCurrentPosition().latitude != 0, 5000));

        fix(LAT, lon, 10);
        String a = llega(m -> m.startsWith(pos("1", LAT)));
        // After code,lat,lon the message carries speed in km/h (10 m/s gives 36.0), bearing 90.0,
        // kilometres 0.0 for the first reading, one field of any value, and accuracy 5.0.
        assertTrue(a, a.substring(pos("1", LAT).length()).matches("36\\.0,90\\.0,0\\.0,[^,]+,5\\.0"));
        assertEquals(LAT, mapa.getCurrentPosition().latitude, 1e-9);

        assertNotNull(fix(lat(0.5), lon, 10));
        // Split fields are code, lat, lon, speed, bearing, kilometres, so index 5 holds the 0.5 km
        // covered.
        String[] b = llega(m -> m.startsWith(pos("1", lat(0.5)))).split(",");
        assertEquals(0.5, Double.parseDouble(b[5]), 0.005);
        assertEquals(lat(0.5), mapa.getCurrentPosition().latitude, 1e-9);
    }

    @Test
    public void bandasDeDistanciaSegunVelocidadYEstado() throws Exception {
        iniciarGps();
        assertNotNull("first fix always", fix(lat(0), lon, 10));
        // Distance counts from the last position sent: 0.3 km against the 0.4 needed at 36 km/h.
        assertNull("36 km/h, under distancia", fix(lat(0.3), lon, 10));
        assertNotNull(fix(lat(0.5), lon, 10));
        // 0.7 km from the sent 0.5 against 0.8 needed; the next reading at 1.4 is 0.9 km from 0.5,
        // because the dropped 1.2 does not count.
        assertNull("72 km/h needs twice distancia", fix(lat(1.2), lon, 20));
        assertNotNull(fix(lat(1.4), lon, 20));
        // 1.8 km from 1.4 against 2.0 needed; then 3.6 is 2.2 km and passes.
        assertNull("108 km/h needs five times distancia", fix(lat(3.2), lon, 30));
        assertNotNull(fix(lat(3.6), lon, 30));
        conf.setInt("estado", 3);
        // 0.15 km against the 0.1 needed in state 3.
        assertNotNull("state 3 checks a quarter of distancia", fix(lat(3.75), lon, 10));
        conf.setInt("estado", 22);
        // The same 0.15 km step now measured against the full 0.4.
        assertNull(fix(lat(3.9), lon, 10));
    }

    @Test
    public void saltoImposibleDosMinutosYKilometros() throws Exception {
        iniciarGps();
        assertEquals(0.0, fix(lat(0), lon, 10).getDouble(GpsStrategy.GPS_KMS), 0);
        assertEquals(0.5, fix(lat(0.5), lon, 10).getDouble(GpsStrategy.GPS_KMS), 0.005);
        // 3.5 km in one 30 s step is 420 km/h. The next reading at 1 km is 0.5 km from the last
        // sent one and 60 s after it, so it passes.
        assertNull("3.5 km in 30 s is over 240 km/h", fix(lat(4), lon, 10));
        JSONObject c = fix(lat(1), lon, 10);
        assertEquals(lat(1), c.getDouble(GpsStrategy.GPS_LATITUD), 1e-9);
        assertEquals("the jump adds no kilometres", 1.0, c.getDouble(GpsStrategy.GPS_KMS), 0.005);
        // 0.01 km is under the 0.4 km band.
        assertNull(fix(lat(1.01), lon, 10));
        // With the reading's own 30 s, 2.5 minutes have passed since the last send, so even a 0.01
        // km move goes out.
        pasan(2 * 60000);
        assertNotNull("2 minutes since the last one sent", fix(lat(1.02), lon, 10));
    }

    @Test
    public void mismoFixEnMovimientoEsErrorGps() throws Exception {
        iniciarGps();
        assertEquals("FINE", fix(LAT, lon, 10).getString(GpsStrategy.GPS_TIPO));
        // Kept so identity shows whether the repeated reading makes GpsServicio register a new
        // listener.
        LocationListener antes = escucha();
        JSONObject e = fix(LAT, lon, 10);
        assertNotNull("the same moving fix again is broadcast as an error", e);
        assertEquals(GpsStrategy.ERROR_GPS, e.getString(GpsStrategy.GPS_TIPO));
        assertNotSame("reconnected", antes, escucha());
        // Speed 0 here, so repeating this reading is simply dropped, not flagged as an error.
        assertEquals("FINE", fix(lat(0.01), lon, 0).getString(GpsStrategy.GPS_TIPO));
        assertNull("a stopped car may repeat its fix", fix(lat(0.01), lon, 0));
    }

    @Test
    public void sinSesionNoSeEnviaNada() throws Exception {
        conf.setBoolean("logueado", false);
        iniciarGps();
        assertNull(fix(LAT, lon, 10));
        assertNull(fix(lat(1), lon, 10));
        // The message-sending service must not have been started either.
        assertNull(Phone.service(EnviarMensajesServicio.class));
    }

    // ---- job 2: the central's 1, panic ----

    @Test
    public void centralPideUnoYPanicoCadaTresFixes() throws Exception {
        iniciarApp();
        fix(LAT, lon, 10);
        llega(m -> m.startsWith(pos("1", LAT)));
        // The central asks for the position with 1, and the answer repeats the last reading with
        // code 1 and speed 36.0.
        central.send(Phone.ANDROID_ID, "1");
        llega(m -> m.startsWith(pos("1", LAT) + "36.0,"));

        // 881,55 turns panic on. From then on, a requested position goes out with code 55, and a
        // bare 55 is sent on every third reading, which is the third and sixth here.
        central.send(Phone.ANDROID_ID, "881,55");
        assertTrue(Phone.waitFor(() -> Start.panico, 5000));
        fix(lat(0.05), lon, 10);
        fix(lat(0.1), lon, 10);
        central.send(Phone.ANDROID_ID, "1"); // answered in order after what the two fixes sent
        llega(m -> m.startsWith(pos("55", lat(0.1))));
        assertEquals("no 55 for the first two fixes", 0, cuenta("55"));
        fix(lat(0.15), lon, 10);
        // Third reading since panic began: the bare 55.
        llega(m -> m.equals("55"));
        fix(lat(0.2), lon, 10);
        fix(lat(0.25), lon, 10);
        central.send(Phone.ANDROID_ID, "1");
        llega(m -> m.startsWith(pos("55", lat(0.25))));
        assertEquals(1, cuenta("55"));
        fix(lat(0.3), lon, 10);
        llega(m -> m.equals("55"));
        assertEquals(2, cuenta("55"));
    }

    // ---- job 3: watchdog, job chain, apagar ----

    @Test
    public void vigilanteReconectaTrasTresMinutosSinFixes() throws Exception {
        iniciarApp();
        fix(LAT, lon, 10);
        llega(m -> m.startsWith(pos("1", LAT)));
        LocationListener antes = escucha();
        despertarVigilante(); // last fix just now: nothing to do
        assertSame(antes, escucha());

        // Three minutes and one second since the last send, past the watchdog's three-minute
        // limit.
        pasan(3 * 60000 + 1000);
        despertarVigilante();
        assertTrue(Phone.waitFor(() -> escucha() != antes, 5000));
        // After the reconnect, a code-1 message with the last latitude reaches the central.
        llega(m -> m.startsWith(pos("1", LAT)));
    }

    @Test
    public void cadenaDeJobsDeStartReconectaElGps() throws Exception {
        iniciarApp();
        JobScheduler js = app.getSystemService(JobScheduler.class);
        // The first pending job is GpsJobIntentService's, due after at least 60 s.
        JobInfo job = js.getAllPendingJobs().get(0);
        assertEquals(GpsJobIntentService.class.getName(), job.getService().getClassName());
        assertEquals(60000, job.getMinLatencyMillis());
        assertNotNull(fix(LAT, lon, 10));
        llega(m -> m.startsWith(pos("1", LAT)));
        // 0.01 km is under the band, so this reading is dropped before the job runs.
        assertNull(fix(lat(0.01), lon, 10));

        LocationListener antes = escucha();
        // Phone.runJobs is expected to run exactly one job, which reconnects GpsServicio.
        assertEquals(1, Phone.runJobs());
        assertNotSame("GpsServicio reconnected", antes, escucha());
        // Right after the reconnect, a reading 0.02 km from the last sent one is still sent, where
        // 0.01 km was dropped before.
        assertNotNull("after reconnecting the next fix is sent", fix(lat(0.02), lon, 10));
        llega(m -> m.startsWith(pos("1", lat(0.02))));
        // The job booked itself again, so one job runs and one stays pending.
        assertEquals("the job booked its next run", 1, Phone.runJobs());
        assertEquals(1, js.getAllPendingJobs().size());
    }

    @Test
    public void apagarEnElReceptorDeStartDetieneElGps() throws Exception {
        iniciarGps();
        assertNotNull(fix(LAT, lon, 10));
        LocationListener antes = escucha();
        app.sendBroadcast(new Intent(Start.RECEIVER).putExtra("apagar", "no").putExtra("iniciar", "si"));
        Phone.pump();
        assertSame("only si stops it, and apagar goes before iniciar", antes, escucha());
        // Read while the service still runs, because Phone.service cannot find it once it has
        // stopped.
        PowerManager.WakeLock candado = ReflectionHelpers.getField(Phone.service(GpsServicio.class), "wakeLock");
        app.sendBroadcast(new Intent(Start.RECEIVER).putExtra("apagar", "si"));
        assertTrue(Phone.waitFor(() -> Phone.service(GpsServicio.class) == null, 5000));
        // Stopping removes the location listener, so later readings reach no one.
        assertTrue(lm().getLocationUpdateListeners().isEmpty());
        assertNull(fix(lat(1), lon, 10));
        // its 10 s heartbeat stopped with it: the wake lock is not taken again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(candado.isHeld());
    }

    // ---- job 4: GpsWorker ----

    @Test
    public void gpsWorkerPublicaPorMqtt() throws Exception {
        iniciarApp();
        // as androidx.startup would; the test's Application runs in the app's default process
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build());
        // The worker takes the phone id from its input Data under imei.
        Data datos = new Data.Builder().putString("imei", Phone.ANDROID_ID).build();
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(GpsWorker.class).setInputData(datos).build());
        String m = llega(x -> x.startsWith("33,"));
        assertTrue(m, m.matches("33,-32\\.0,-60\\.0,0,0,0,[^,]+,0"));
        assertTrue(Phone.waitFor(() -> cola() < 0, 5000)); // the central's answer came in
    }

    // ---- helpers ----

    /** Logged in: Start's main screen, GPS listening, push connected. */
    private void iniciarApp() {
        Phone.startApp();
        Phone.waitForActivity(Start.class, 5000);
        assertTrue("GPS listening", Phone.waitFor(() -> Phone.service(GpsServicio.class) != null && escucha() != null, 5000));
        assertTrue("push connected", Phone.waitFor(() -> mqtt, 10000));
    }

    /** GpsServicio alone, as Android starts it. */
    private void iniciarGps() {
        Phone.pump();
        app.startService(new Intent(app, GpsServicio.class));
        // GpsServicio counts as ready once a location listener is registered.
        assertTrue(Phone.waitFor(() -> escucha() != null, 5000));
    }

    private static ShadowLocationManager lm() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** The location listener registered now (the fused stand-in's), or null. */
    private static LocationListener escucha() {
        List<LocationListener> l = lm().getLocationUpdateListeners();
        // The newest registration is last; a reconnect adds a new object, so comparing identity
        // reveals it.
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** The start of a position message: code,lat,lon, */
    private String pos(String codigo, double lat) {
        // Uses Java's double-to-string form, e.g. pos("1", -32.95) gives 1,-32.95, then the test's
        // lon and a comma.
        return codigo + "," + lat + "," + lon + ",";
    }

    private static double lat(double km) {
        // 111.19... is 6371 times pi over 180, the km per degree of latitude; lat(0.5) is about
        // -32.9455.
        return LAT + km / 111.19492664455873; // km north of LAT, on the app's 6371 km sphere
    }

    /** ms go by without fixes: GpsStrategy's last-sent date moves back by as much. */
    private void pasan(long ms) {
        GpsServicio g = Phone.service(GpsServicio.class);
        Date f = ReflectionHelpers.getField(g, "fechaPosicion");
        // Before anything is sent the date is null and there is nothing to shift.
        if (f != null) ReflectionHelpers.setField(g, "fechaPosicion", new Date(f.getTime() - ms));
    }

    /** A GPS fix 30 s after the last one; returns what was broadcast for Mapa, or null. */
    private JSONObject fix(double lat, double lon, float velocidad) throws Exception {
        // No service means no date to shift. Otherwise every call moves the date back 30 s more,
        // so after k dropped readings the next one sees (k+1)·30 s since the last send.
        if (Phone.service(GpsServicio.class) != null) pasan(PASO);
        // Location times advance with the shifted date: 30 s is 3e10 ns.
        reloj += PASO * 1_000_000L;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(velocidad);
        l.setBearing(90);
        l.setAccuracy(5);
        // Milliseconds taken from the same nanosecond clock, so time and elapsed realtime agree.
        l.setTime(reloj / 1_000_000L);
        l.setElapsedRealtimeNanos(reloj);
        // Broadcast count before delivery; if it grows afterwards, this reading was sent to Mapa.
        int n = fixesEnviados.size();
        lm().simulateLocation(l);
        Phone.pump();
        // Only the newest broadcast is parsed; null means GpsStrategy dropped the reading.
        return fixesEnviados.size() > n ? new JSONObject(fixesEnviados.get(fixesEnviados.size() - 1)) : null;
    }

    /** Wakes GpsServicio's watchdog as its 3-minute wait would, and waits until it sleeps again. */
    private void despertarVigilante() {
        // The watchdog thread sleeps in a timed wait; interrupting it ends that wait early, as the
        // timeout would.
        Thread t = ReflectionHelpers.getField(Phone.service(GpsServicio.class), "esperando");
        t.interrupt();
        // The wake has been handled once the interrupt flag is clear and the thread is back in a
        // timed wait.
        assertTrue(Phone.waitFor(() -> !t.isInterrupted() && t.getState() == Thread.State.TIMED_WAITING, 5000));
        Phone.pump();
    }

    /** The next message of this phone at the central that matches; waits for the central's answer too. */
    private String llega(Predicate<String> cual) {
        // A one-element array lets the lambda hand the match out.
        String[] r = new String[1];
        assertTrue("central got no such message: " + central.received(), Phone.waitFor(() -> (r[0] = buscar(cual)) != null, 8000));
        // MqttServiceTest drops the connection when two messages wait for an answer
        assertTrue(Phone.waitFor(() -> cola() <= 0, 5000));
        return r[0];
    }

    private String buscar(Predicate<String> cual) {
        List<String> l = central.received();
        for (int i = visto; i < l.size(); i++) {
            // Entries read phone id, a space, then the message; the message is whatever follows
            // the first space.
            String m = l.get(i).substring(l.get(i).indexOf(' ') + 1);
            if (l.get(i).startsWith(Phone.ANDROID_ID + " ") && cual.test(m)) {
                // Moves the cursor past the match, so later calls neither return it nor look at
                // the messages skipped before it.
                visto = i + 1;
                return m;
            }
        }
        return null;
    }

    private int cuenta(String msg) {
        List<String> l = central.received();
        // Counts only exact bare messages since the test began, e.g. 55 but not a 55 position
        // message.
        return (int) l.subList(inicio, l.size()).stream().filter((Phone.ANDROID_ID + " " + msg)::equals).count();
    }

    private static int cola() {
        MqttServiceTest m = Phone.service(MqttServiceTest.class);
        // Reads by reflection the push service's count of messages awaiting an answer; 0 when the
        // service is not running.
        return m == null ? 0 : (int) ReflectionHelpers.getField(ReflectionHelpers.getField(m, "esperarMensajeEnvio"), "colaMosquitto");
    }
}
