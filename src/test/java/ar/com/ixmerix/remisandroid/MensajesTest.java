/*
 * Drives the driver app end to end under Robolectric against one central started for the whole
 * class. Each test logs in through the login screen, has the central push protocol lines to the
 * phone's id, and checks four things: the screens that open, the sounds and audio played, the rows
 * stored through DbMensajes, and the lines the app sends back. The central's received list keeps
 * growing across tests, so each test records its start index in desde, and recibido hands out each
 * matching line only once through vistos. preparar hooks the MediaPlayer shadows so that every
 * data source played is recorded and reported as lasting duracion ms. Upload counts are read
 * before login so they are relative to the test.
 */
package ar.com.ixmerix.remisandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import ar.com.ixmerix.remisandroid.datos.*;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.pantallas.*;
import ar.com.ixmerix.remisandroid.servicios.ProcessMessages;
import ar.com.ixmerix.remisandroid.utiles.SonidoLollipop;
import central.Central;

/** Issue 6: messages, claims, quick messages and audios, through Start, Phone and the central stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MensajesTest {
    /**
     * Every central.send in these tests targets this id, so the lines reach the app under test.
     */
    private static final String YO = Phone.ANDROID_ID;
    /**
     * Default wait in ms for activities and central lines; login alone waits 60000 ms.
     */
    private static final long T = 15000;
    /**
     * Shared by all tests and never stopped here, so its received lines and stored requests carry
     * over from one test to the next.
     */
    private static Central central;
    private Configuracion conf;
    /**
     * Index into central.received() at the start of the current test; recibido scans only from
     * here, so lines from earlier tests never match.
     */
    private int desde;
    /**
     * Indices already returned by recibido; because Set.add returns false for a seen index, two
     * calls with prefix "24" need two separate lines.
     */
    private final Set<Integer> vistos = new HashSet<>();
    /** Data sources the app played, and its players (each file lasts duracion ms). */
    private final List<DataSource> reproducidos = new ArrayList<>();
    /**
     * Shadows of every MediaPlayer created, in order; tests inspect reproductores.get(0) for its
     * playing and END states.
     */
    private final List<ShadowMediaPlayer> reproductores = new ArrayList<>();
    /**
     * The lambda in preparar reads this field each time it is called, so a test must change it
     * before the app prepares a player: 400 ms lets auto play end quickly, 60000 keeps playback
     * running until Stop.
     */
    private int duracion = 400;

    @BeforeClass
    public static void arrancarCentral() {
        central = Central.start();
    }

    @Before
    public void preparar() {
        // Settings written through this before login and during a test, such as FechaUltimoViaje,
        // are how tests steer the app's behaviour.
        conf = new Configuracion(RuntimeEnvironment.getApplication());
        conf.setInt("PAIS", PaisScreen.ARGENTINA);
        conf.setInt("CIUDAD", PaisScreen.BUENOS_AIRES);
        conf.setString("topic", "movitaxichofer"); // what getTopic.php left
        conf.setBoolean("OPTIMIZAR_BATERIA", false);
        conf.setBoolean("activarGPS", false);
        // Taken before the app starts, so every line this test causes sits at or after this index.
        desde = central.received().size();
        // Called for each data source the app prepares: it records the source and reports duracion
        // ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            reproducidos.add(ds);
            return new ShadowMediaPlayer.MediaInfo(duracion, 0);
        });
        ShadowMediaPlayer.setCreateListener((mp, sombra) -> reproductores.add(sombra));
    }

    @After
    public void apagar() {
        // JUnit runs this after every test, failed ones included.
        Phone.shutdown();
    }

    /** Logs in as juan through LoginScreen against the central: the main screen. */
    private Start entrar() {
        Phone.startApp();
        LoginScreen l = Phone.waitForActivity(LoginScreen.class, T);
        // Fills the three login fields before tapping the button; the central must accept these
        // credentials.
        escribir(l, R.id.loginUsuario, "juan");
        escribir(l, R.id.loginPassword, "1234");
        escribir(l, R.id.loginPatente, "AB123");
        tocar(l, R.id.botonLogin);
        // Login waits 60000 ms instead of T.
        Start s = Phone.waitForActivity(Start.class, 60000);
        // Consuming the login line here marks it as seen, so later prefix searches can't pick it
        // up.
        assertNotNull(recibido("201,juan"));
        return s;
    }

    private String recibido(String prefijo) { return recibido(prefijo, T); }

    /** The next message from the app (since the test began) starting with prefijo, or null. */
    private String recibido(String prefijo, long ms) {
        // A one-element array lets the lambda set the result, since a lambda can't assign a local
        // variable.
        String[] r = new String[1];
        // The condition rescans the whole list from desde each time it is evaluated; on timeout
        // r[0] stays null and null is returned.
        Phone.waitFor(() -> {
            List<String> l = central.received();
            for (int i = desde; i < l.size() && r[0] == null; i++) {
                // Drops everything up to the first space; with no space indexOf gives -1 and
                // substring(0) keeps the whole line.
                String m = l.get(i).substring(l.get(i).indexOf(' ') + 1);
                // vistos.add runs only after the prefix matches (short-circuit), so non-matching
                // lines stay unseen; the loop stops at the oldest unseen match.
                if (m.startsWith(prefijo) && vistos.add(i)) r[0] = m;
            }
            return r[0] != null;
        }, ms);
        return r[0];
    }

    private static void tocar(Activity a, int id) { a.findViewById(id).performClick(); }

    private static void escribir(Activity a, int id, String t) { ((EditText) a.findViewById(id)).setText(t); }

    private static String texto(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static boolean visible(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    /**
     * Fails the test if the condition isn't true within T ms.
     */
    private static void esperar(BooleanSupplier c) { assertTrue(Phone.waitFor(c, T)); }

    /**
     * In the argument, T resolves to the long field (15000 ms); the type parameter of the same
     * name only types the result.
     */
    private static <T extends Activity> T arriba(Class<T> cls) { return Phone.waitForActivity(cls, T); }

    /** The text of the MensajesDialogo shown. */
    private static String dialogo() { return texto(arriba(MensajesDialogo.class), R.id.textMensajes); }

    /**
     * Reads the stored messages afresh on each call, so counts reflect the database at that
     * moment.
     */
    private static List<Mensaje> mensajes() { return new DbMensajes().getMensajes(); }

    private static boolean sono(SonidoLollipop s, int raw) {
        // Reads the private field soundPool by reflection and asks Robolectric's SoundPool shadow
        // whether that raw resource was played; renaming the field breaks this.
        return shadowOf((SoundPool) ReflectionHelpers.getField(s, "soundPool")).wasResourcePlayed(raw);
    }

    /** The options menu the action bar holds (what the driver sees in the overflow). */
    private static Menu menu(Activity a) {
        Phone.pump();
        // The menu comes from the ActionMenuView found in the view tree, so hidden items are still
        // there and their isVisible can be checked.
        ActionMenuView v = buscar(a.getWindow().getDecorView());
        assertNotNull("no action bar menu", v);
        return v.getMenu();
    }

    private static ActionMenuView buscar(View v) {
        if (v instanceof ActionMenuView) return (ActionMenuView) v;
        // Depth-first in child order; the instanceof test in the loop condition makes leaf views
        // fall through to null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ActionMenuView h = buscar(((ViewGroup) v).getChildAt(i));
            if (h != null) return h;
        }
        return null;
    }

    private static void aceptar() {
        tocar(Phone.current(), R.id.btn_aceptar_mensajes);
        // Waiting until the dialog has gone lets the next central.send open a fresh
        // MensajesDialogo instead of matching the old one.
        esperar(() -> !(Phone.current() instanceof MensajesDialogo));
    }

    // ---- 1. 13 and any other text from the central ----

    @Test
    public void mensaje13YTextoDeLaCentral() {
        entrar();
        // The dialog shows the text with the tags rendered away ("Viaje cancelado"), while the
        // database keeps the raw "<b>Viaje</b> cancelado".
        central.send(YO, "13,<b>Viaje</b> cancelado");
        MensajesDialogo d = arriba(MensajesDialogo.class);
        assertEquals("Viaje cancelado", texto(d, R.id.textMensajes));
        assertTrue(sono(ProcessMessages.sonidoMensaje, R.raw.mensaje));
        assertEquals("13", recibido("13"));
        assertEquals("<b>Viaje</b> cancelado", mensajes().get(0).getMensaje());
        aceptar();

        // A line with no numeric prefix is also shown as a message, and the app answers it with
        // "24".
        central.send(YO, "Reunion de choferes a las 20");
        assertEquals("Reunion de choferes a las 20", dialogo());
        assertEquals("24", recibido("24"));
        assertEquals(2, mensajes().size());
        aceptar();

        // not within 30 s of a trip invitation
        conf.setString("FechaUltimoViaje", "" + (System.currentTimeMillis() - 20000));
        central.send(YO, "Aviso durante la invitacion");
        Phone.idle(2000);
        conf.setString("FechaUltimoViaje", "" + (System.currentTimeMillis() - 31000));
        central.send(YO, "Aviso despues de la invitacion");
        assertEquals("Aviso despues de la invitacion", dialogo());
        assertNotNull(recibido("24"));
        // Exactly one "24" came for the two sends, and three rows (not four) are stored, so the
        // message sent during the window was neither answered nor saved.
        assertNull(recibido("24", 1000));
        assertEquals(3, mensajes().size());
        aceptar();

        // screen locked: each goes in a notification that replaces the last one and opens this one
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(true);
        for (String m : new String[] {"Primero bloqueado", "Segundo bloqueado"}) {
            central.send(YO, m);
            assertNotNull(recibido("24"));
        }
        // Collects the MENSAJE extra of every notification that has a content intent; the single
        // "Segundo bloqueado" shows the second notification replaced the first.
        List<String> abren = new ArrayList<>();
        for (android.app.Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            if (n.contentIntent != null) abren.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra(MensajesDialogo.MENSAJE));
        }
        assertEquals(List.of("Segundo bloqueado"), abren);
    }

    // ---- 2. messages list ----

    @Test
    public void listaDeMensajesReabreSinGuardarYResponde() {
        Start s = entrar();
        Mensaje reclamo = new Mensaje(); // nothing in the app sets "responder": as the central's data would
        reclamo.setFecha(1000);
        reclamo.setMensaje("Objeto Perdido: Una campera");
        reclamo.setIdViaje(55);
        reclamo.setResponder(true);
        // fecha 1000 makes this the oldest row, so it is listed last.
        new DbMensajes().insertarMensaje(reclamo);
        for (String m : new String[]{"Primero", "Segundo"}) {
            central.send(YO, "13," + m);
            arriba(MensajesDialogo.class);
            aceptar();
        }
        // The list is reached through the quick message screen's "ver" button.
        shadowOf(s).clickMenuItem(R.id.menuMensajeRapido);
        tocar(arriba(MensajeRapido.class), R.id.mensajeRapido_boton_ver);
        ListView lv = arriba(MensajesLista.class).findViewById(R.id.mensajesListViewMain);
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built fresh (null convertView); its text gets " [responder]" appended
            // when the reply icon is visible.
            View f = lv.getAdapter().getView(i, null, lv);
            filas.add(((TextView) f.findViewById(R.id.textMensajeListaMensaje)).getText()
                    + (f.findViewById(R.id.mensajeResponderIcon).getVisibility() == View.VISIBLE ? " [responder]" : ""));
        }
        // Newest first, and only the row with responder set shows the icon.
        assertEquals(List.of("Segundo", "Primero", "Objeto Perdido: Una campera [responder]"), filas);

        // Clicking row 0 reopens its text in MensajesDialogo; the count of 3 later shows reopening
        // stores nothing new.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        assertEquals("Segundo", dialogo());
        aceptar();
        // Only the reply icon opens ReclamoDialog, with the trip id in the title and a back
        // button.
        lv.getAdapter().getView(2, null, lv).findViewById(R.id.mensajeResponderIcon).performClick();
        ReclamoDialog r = arriba(ReclamoDialog.class);
        assertEquals("Objeto Perdido Viaje 55", texto(r, R.id.reclamo_titulo));
        assertEquals("Objeto Perdido: Una campera", texto(r, R.id.reclamo_text));
        assertTrue(visible(r, R.id.btn_reclamo_volver));
        assertEquals(3, mensajes().size());
    }

    // ---- 3. support ----

    @Test
    public void soporteSeAcusaSeLeeYSeResponde() {
        entrar();
        // Text and trip id 77 (checked at the end as idViaje); the app acknowledges with
        // "301,Recibido" and, once the dialog shows, "301,Leido".
        central.send(YO, "301,Revise su documentacion,77");
        assertEquals("301,Recibido", recibido("301,Recibido"));
        ReclamoDialog r = arriba(ReclamoDialog.class);
        assertEquals("Mensaje Soporte", texto(r, R.id.reclamo_titulo));
        assertEquals("Revise su documentacion", texto(r, R.id.reclamo_text));
        assertEquals("301,Leido", recibido("301,Leido"));
        // A support message offers neither ignore nor back.
        assertFalse(visible(r, R.id.btn_reclamo_ignorar) || visible(r, R.id.btn_reclamo_volver));

        // A one-character reply is refused with a dialog, and nothing is added to the database.
        escribir(r, R.id.reclamo_respuesta, "x");
        tocar(r, R.id.btn_reclamo_responder);
        assertEquals("Debe escribir una respuesta", dialogo());
        aceptar();
        assertEquals(1, mensajes().size());
        r = arriba(ReclamoDialog.class);
        // Returning to ReclamoDialog must not send a second "301,Leido" within 1.5 s.
        assertNull("read once: not again when bound again", recibido("301,Leido", 1500));
        escribir(r, R.id.reclamo_respuesta, "Ya la mande, gracias");
        tocar(r, R.id.btn_reclamo_responder);
        // The comma in the reply becomes a semicolon, "Ya la mande, gracias" → "301,Ya la mande;
        // gracias", so the comma-separated line keeps its fields.
        assertEquals("301,Ya la mande; gracias", recibido("301,Ya"));
        arriba(Start.class);
        Mensaje m = mensajes().get(0);
        assertEquals(77, m.getIdViaje());
        assertTrue(m.isRespondido());
    }

    // ---- 4. lost objects ----

    @Test
    public void objetoPerdidoSeRespondeYElSegundoSeIgnora() {
        entrar();
        // The text after "ROP_" and trip 55 give the title "Objeto Perdido Viaje 55"; it is stored
        // with the "Objeto Perdido: " prefix.
        central.send(YO, "Pasajero:ROP_Olvide un paraguas,0,55");
        ReclamoDialog r = arriba(ReclamoDialog.class);
        assertEquals("Objeto Perdido Viaje 55", texto(r, R.id.reclamo_titulo));
        assertEquals("Olvide un paraguas", texto(r, R.id.reclamo_text));
        assertFalse(visible(r, R.id.btn_reclamo_ignorar));
        assertEquals("Objeto Perdido: Olvide un paraguas", mensajes().get(0).getMensaje());
        assertEquals("301,Leido", recibido("301,Leido"));
        escribir(r, R.id.reclamo_respuesta, "Lo tengo yo");
        tocar(r, R.id.btn_reclamo_responder);
        // The reply goes out as "35,ROP_<text>,<trip>".
        assertEquals("35,ROP_Lo tengo yo,55", recibido("35,"));
        arriba(Start.class);

        // A second claim for the same trip adds an ignore button; ignoring it shows an OkDialog
        // and sends nothing within 1 s.
        central.send(YO, "Pasajero:ROP_Sigue sin aparecer,0,55");
        r = arriba(ReclamoDialog.class);
        assertTrue(visible(r, R.id.btn_reclamo_ignorar));
        tocar(r, R.id.btn_reclamo_ignorar);
        assertEquals("Podés responder este mensaje desde Notificaciones", texto(arriba(OkDialog.class), R.id.ok_activity_textView));
        assertNull(recibido("35,", 1000));
    }

    // ---- 5. quick messages ----

    @Test
    public void mensajeRapidoEnviaElTextoElegido() {
        Start s = entrar();
        shadowOf(s).clickMenuItem(R.id.menuMensajeRapido);
        MensajeRapido m = arriba(MensajeRapido.class);
        ((Spinner) m.findViewById(R.id.mensajeRapidoLista)).setSelection(2);
        tocar(m, R.id.mensajeRapido_boton_enviar);
        assertEquals("301,LLEGANDO", recibido("301,"));
        assertTrue(Phone.current() instanceof Start);
    }

    @Test
    public void mensajeRapidoLibreYEnvioAutomatico() {
        Start s = entrar();
        shadowOf(s).clickMenuItem(R.id.menuMensajeRapido);
        MensajeRapido m = arriba(MensajeRapido.class);
        assertTrue(visible(m, R.id.mensajeRapidoTexto));
        // Two refusals in turn: a one-character text, then a text with a forbidden word; after
        // each OkDialog the test is back on MensajeRapido.
        for (String[] r : new String[][]{{"a", "Debe escribir un mensaje"}, {"Sos un boludo", "Su mensaje contiene palabras no permitidas"}}) {
            escribir(m, R.id.mensajeRapidoTexto, r[0]);
            tocar(m, R.id.mensajeRapido_boton_enviar);
            OkDialog ok = arriba(OkDialog.class);
            assertEquals(r[1], texto(ok, R.id.ok_activity_textView));
            tocar(ok, R.id.ok_activity_btn_aceptar);
            arriba(MensajeRapido.class);
        }
        escribir(m, R.id.mensajeRapidoTexto, "¡Ya llegué, estoy aquí!");
        tocar(m, R.id.mensajeRapido_boton_enviar);
        // Free text is upper-cased, its accents removed and its punctuation turned into spaces:
        // "¡Ya llegué, estoy aquí!" → " YA LLEGUE  ESTOY AQUI " (", " gives two spaces).
        assertEquals("301, YA LLEGUE  ESTOY AQUI ", recibido("301,"));

        // With automatic sending on, picking item 3 sends it at once, with no button.
        conf.setBoolean("ENVIAR_MENSAJES_AUTOMATICAMENTE", true);
        shadowOf(s).clickMenuItem(R.id.menuMensajeRapido);
        ((Spinner) arriba(MensajeRapido.class).findViewById(R.id.mensajeRapidoLista)).setSelection(3);
        assertEquals("301,ESTOY EN LA PUERTA", recibido("301,"));
    }

    // ---- 6. passenger audios ----

    @Test
    public void audioDelPasajeroSeDescargaYSeReproduce() throws Exception {
        entrar();
        // The trailing number becomes the row's fecha and is cut from the stored text.
        central.send(YO, "Pasajero:audios/prueba.ogg,1700000000000");
        MensajesDialogo d = arriba(MensajesDialogo.class);
        ShadowDownloadManager dm = shadowOf((DownloadManager) d.getSystemService(DownloadManager.class));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest pedido = shadowOf(dm.getRequest(0));
        // The download URL is the audio host plus the path after "Pasajero:".
        assertEquals("https://audios.example/audios/prueba.ogg", pedido.getUri().toString());
        File archivo = descargas(d);
        // The destination is only the last path segment, inside the app's external Downloads
        // folder.
        assertEquals(Uri.fromFile(archivo).toString(), pedido.getDestination().toString());
        assertTrue(visible(d, R.id.linearLayoutMensajesAudios));
        assertTrue(sono(ProcessMessages.sonidoMensajeAudio, R.raw.mensaje_audio));
        Mensaje m = mensajes().get(0);
        assertEquals("Pasajero:audios/prueba.ogg", m.getMensaje());
        assertEquals(1700000000000L, m.getFecha());
        // REPRODUCIR_AUDIO_AUTOMATICAMENTE is on by default: it plays by itself and closes at the end
        esperar(() -> !(Phone.current() instanceof MensajesDialogo));
        assertEquals(List.of(DataSource.toDataSource(archivo.getPath())), reproducidos);
        // the download service fetched it from the central
        byte[] audio = Files.readAllBytes(new File("stubs/audios/prueba.ogg").toPath());
        esperar(() -> archivo.length() == audio.length);
        assertArrayEquals(audio, Files.readAllBytes(archivo.toPath()));
        // Exactly one request for the file reached the central.
        assertEquals(1, central.requests("/audios/prueba.ogg").size());
    }

    /**
     * The file name is the last segment of the audio path, in the same folder the download
     * targets.
     */
    private static File descargas(Activity a) { return new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "prueba.ogg"); }

    /** MensajesDialogo opened as ProcessMessages opens it. */
    private static MensajesDialogo audio(String mensaje) {
        Context c = RuntimeEnvironment.getApplication();
        // NEW_TASK is required to start an activity from the application context.
        c.startActivity(new Intent(c, MensajesDialogo.class).putExtra(MensajesDialogo.MENSAJE, mensaje).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return arriba(MensajesDialogo.class);
    }

    @Test
    public void audioPlayStopYNombreFueraDeLaCarpeta() {
        // Auto play off: nothing plays until Play is tapped, as the empty list after 1.5 s shows;
        // the 60000 ms length keeps it playing until Stop.
        conf.setBoolean("REPRODUCIR_AUDIO_AUTOMATICAMENTE", false);
        duracion = 60000;
        MensajesDialogo d = audio("Pasajero:audios/prueba.ogg");
        assertTrue(visible(d, R.id.mensajesPlay));
        Phone.idle(1500);
        assertTrue(reproducidos.isEmpty());
        tocar(d, R.id.mensajesPlay);
        esperar(() -> visible(d, R.id.mensajesStop) && !reproductores.isEmpty() && reproductores.get(0).isReallyPlaying());
        assertEquals(DataSource.toDataSource(descargas(d).getPath()), reproducidos.get(0));
        tocar(d, R.id.mensajesStop);
        esperar(() -> visible(d, R.id.mensajesPlay) && !visible(d, R.id.mensajesStop));
        // END means the player was released, not just stopped.
        assertEquals("stopped and released", ShadowMediaPlayer.State.END, reproductores.get(0).getState());
        aceptar();

        // A name that climbs out of the folder with ".." is never played: Stop never shows, and
        // reproducidos still holds only the first file.
        MensajesDialogo fuera = audio("Pasajero:audios/../../shared_prefs/configuracionoeste.xml");
        tocar(fuera, R.id.mensajesPlay);
        Phone.idle(2000);
        assertFalse(visible(fuera, R.id.mensajesStop));
        assertEquals(1, reproducidos.size());
    }

    // ---- 7. record and send ----

    /** Once it records, writes to the recorder's output file what a recorder would. */
    private static ShadowMediaRecorder grabando(AudioRecord a, String voz) throws Exception {
        // Reads the private mediaRecorder by reflection; once it is recording, the test writes the
        // given text to its output file so the upload has content to compare.
        ShadowMediaRecorder r = shadowOf((MediaRecorder) ReflectionHelpers.getField(a, "mediaRecorder"));
        esperar(() -> r.getState() == ShadowMediaRecorder.STATE_RECORDING);
        Files.write(new File(r.getOutputPath()).toPath(), voz.getBytes());
        return r;
    }

    /**
     * Counts every upload the shared central ever stored, so tests take a baseline before logging
     * in.
     */
    private static int subidas() { return central.requests("/AudioChofer.php").size(); }

    /** The n-th upload the central stored from AudioChofer.php. */
    private static Map<String, String> subida(int n) {
        // n is 1-based; it waits until that request exists and carries the "archivo" field.
        esperar(() -> subidas() >= n && central.requests("/AudioChofer.php").get(n - 1).containsKey("archivo"));
        return central.requests("/AudioChofer.php").get(n - 1);
    }

    @Test
    public void grabarYEnviarAudioSiElPasajeroAcepta() throws Exception {
        // Automatic sending off, so the Send button is used.
        conf.setBoolean("ENVIAR_AUDIO_AUTOMATICAMENTE", false);
        int antes = subidas();
        Start s = entrar();
        // The audio item stays hidden until the messages "8" and "10" for trip 4321 have been
        // received and the detail screen has been accepted.
        assertFalse(menu(s).findItem(R.id.menuAudio).isVisible());
        central.send(YO, "8,4321,Calle Falsa 123,Centro,Ana,10:30,N,150,Plaza Mayor,-34.6,-58.4");
        assertNotNull(recibido("8,"));
        central.send(YO, "10,4321,Calle Falsa 123,1155550000,10:30 17-12,N,150,Plaza Mayor,-34.6,-58.4,Sin detalle,E,-34.61,-58.41,t");
        tocar(arriba(ViajeUltimo.class), R.id.btn_aceptar_detalles);
        s = arriba(Start.class);
        assertTrue(menu(s).findItem(R.id.menuAudio).isVisible());

        shadowOf(s).clickMenuItem(R.id.menuAudio);
        AudioRecord a = arriba(AudioRecord.class);
        grabando(a, "voz del chofer");
        tocar(a, R.id.audioRecord_btnSend);
        Map<String, String> f = subida(antes + 1);
        assertEquals("4321", f.get("idViaje"));
        assertEquals(BuildConfig.VERSION_NAME, f.get("version"));
        // Everything from the first " (" onward is dropped, leaving the stored file path.
        File guardado = new File(f.get("archivo").replaceAll(" \\(.*", ""));
        assertEquals("voz del chofer", new String(Files.readAllBytes(guardado.toPath())));
        esperar(() -> "Archivo enviado (viaje 4321)".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Phone.current() instanceof Start);
    }

    @Test
    public void audioAutomaticoCuentaYCancelar() throws Exception {
        // With the passenger accepting audios and TIEMPO_AUDIO at 2, recording is sent without a
        // Send button after 2 s.
        conf.setBoolean("PASAJERO_ACEPTA_AUDIOS", true);
        conf.setInt("TIEMPO_AUDIO", 2);
        Viaje viaje = new Viaje(); // the trip a message 8 leaves
        viaje.setIdViaje(987);
        viaje.setFecha(System.currentTimeMillis());
        new DbViajes().insertarViaje(viaje);
        int antes = subidas();
        Start s = entrar();
        shadowOf(s).clickMenuItem(R.id.menuAudio);
        AudioRecord a = arriba(AudioRecord.class);
        assertFalse(visible(a, R.id.audioRecord_btnSend));
        ShadowMediaRecorder r = grabando(a, "uno");
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog cuenta = ShadowDialog.getLatestDialog();
        // The countdown may already have ticked, so either the first text or a "1" or "0" second
        // count is accepted.
        assertTrue(((TextView) cuenta.findViewById(android.R.id.message)).getText().toString()
                .matches("Enviar audio en 2 segundos...|Enviando en [10] segundos..."));
        // The recorder reaches RELEASED once the time runs out, and the upload carries trip 987
        // from the inserted trip.
        esperar(() -> r.getState() == ShadowMediaRecorder.STATE_RELEASED); // TIEMPO_AUDIO reached
        assertEquals("987", subida(antes + 1).get("idViaje"));
        arriba(Start.class);

        shadowOf(s).clickMenuItem(R.id.menuAudio);
        grabando(arriba(AudioRecord.class), "dos");
        // The second countdown is a new dialog; its positive button cancels the send, so after 3 s
        // the upload count is still antes + 1.
        esperar(() -> ShadowDialog.getLatestDialog() != cuenta && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        arriba(Start.class);
        Phone.idle(3000);
        assertEquals(antes + 1, subidas());
    }
}
