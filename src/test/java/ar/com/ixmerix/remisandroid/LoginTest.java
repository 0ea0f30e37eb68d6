/*
 * Walks the app's login life cycle against the Central test server. It covers first run through
 * PaisScreen and the terms page, logging in on LoginScreen and its options menu, the main screen's
 * state button and central messages, logging out, and starting at boot. Each test drives real
 * activities under Robolectric and waits up to T for screens, services or messages. Messages the
 * app sends are read from Central.received() past base, each handed out once through leidos, and
 * push service status broadcasts are gathered in push. apagar clears logueado before the phone
 * shuts down.
 */
package ar.com.ixmerix.remisandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.pantallas.ButtonMovi;
import ar.com.ixmerix.remisandroid.pantallas.LoginScreen;
import ar.com.ixmerix.remisandroid.pantallas.MensajesDialogo;
import ar.com.ixmerix.remisandroid.pantallas.PaisScreen;
import ar.com.ixmerix.remisandroid.pantallas.SalirDialogoYesNo;
import ar.com.ixmerix.remisandroid.pantallas.SwipeButton;
import ar.com.ixmerix.remisandroid.pantallas.Webview;
import ar.com.ixmerix.remisandroid.servicios.EnviarMensajesServicio;
import ar.com.ixmerix.remisandroid.servicios.MqttServiceTest;
import ar.com.ixmerix.remisandroid.servicios.RecibirMensajes;
import central.Central;

/** Issue 4: first run, log in, LoginScreen menu, main screen, log out, boot (StartTest: launcher -> PaisScreen). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Timeout in ms for every wait in these tests.
     */
    private static final long T = 20000;
    private static final String IMEI = Phone.ANDROID_ID;

    private Central central;
    private Application app;
    private Configuracion conf;
    /**
     * Size of the central's log when the test began; earlier entries belong to other tests.
     */
    private int base;
    /**
     * Indices of central messages recibidoYa has already returned, so no entry is handed out
     * twice.
     */
    private final Set<Integer> leidos = new HashSet<>();
    /**
     * Every status the push service broadcasts, in order; -1 shows up once it stops, which
     * claveIncorrecta waits for.
     */
    private final List<Integer> push = new ArrayList<>();

    @Before
    public void preparar() {
        central = Central.start();
        base = central.received().size();
        app = RuntimeEnvironment.getApplication();
        conf = new Configuracion(app);
        // A phone where the app is already exempt: no battery dialog over the main screen.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                push.add(i.getIntExtra(MqttServiceTest.STATUSKEY, 0));
            }
        }, new IntentFilter(MqttServiceTest.STATUSRECEIVER));
    }

    @After
    public void apagar() {
        // else GpsStrategy.onDestroy's last send reaches the dead push service's receiver (Robolectric only)
        conf.setBoolean("logueado", false);
        Phone.shutdown();
    }

    // ---- 1. first run ----

    @Test
    public void primeraVezPaisCiudadYTerminosLlevanAlLogin() {
        Phone.startApp();
        PaisScreen pais = Phone.waitForActivity(PaisScreen.class, T);
        Dialog aviso = ShadowDialog.getLatestDialog();
        // The first dialog over PaisScreen is the notice about collecting location data.
        assertTrue(textos(aviso.getWindow().getDecorView()).contains("recoge datos de ubicación"));
        aviso.dismiss();
        Spinner paises = pais.findViewById(R.id.paisAutocompleteTextView);
        Spinner ciudades = pais.findViewById(R.id.paisCiudad);
        View siguiente = pais.findViewById(R.id.paisBtnSiguiente);
        // Argentina first: its cities, Rosario chosen
        assertEquals("Rosario", ciudades.getSelectedItem());
        assertEquals(View.VISIBLE, siguiente.getVisibility());
        // Choosing the second country swaps the city list for that country's three cities.
        paises.setSelection(1);
        Phone.pump();
        assertEquals(Arrays.asList("Bucaramanga", "Bogota", "Medellin"), items(ciudades));
        paises.setSelection(0);
        Phone.pump();
        assertTrue(items(ciudades).containsAll(Arrays.asList("Ninguna", "Buenos Aires", "Cordoba", "Rosario")));
        ciudades.setSelection(items(ciudades).indexOf("Buenos Aires"));
        Phone.pump();

        // Pressing next before the terms box is checked shows a must-accept dialog, stays on
        // PaisScreen and saves nothing, so PAIS is still 0.
        siguiente.performClick();
        Phone.pump();
        Dialog debe = ShadowDialog.getLatestDialog();
        assertTrue(debe != aviso && debe.isShowing());
        assertTrue(textos(debe.getWindow().getDecorView()).contains(pais.getString(R.string.pais_debeaceptar)));
        debe.dismiss();
        assertSame(pais, Phone.current());
        assertEquals(0, conf.getInt("PAIS"));

        ((CheckBox) pais.findViewById(R.id.pais_btn_acepto)).setChecked(true);
        siguiente.performClick();
        Phone.waitForActivity(LoginScreen.class, T);
        assertEquals(54, conf.getInt("PAIS"));
        assertEquals(5411, conf.getInt("CIUDAD"));
        assertEquals("buenosaires", conf.getString("topic"));
        // Start redirected to LoginScreen and stays below it
        assertEquals(Arrays.asList(Start.class, LoginScreen.class), clases());
    }

    @Test
    public void verTerminosAbreWebviewConSusReglas() {
        Phone.startApp();
        PaisScreen pais = Phone.waitForActivity(PaisScreen.class, T);
        ShadowDialog.getLatestDialog().dismiss();
        Webview web = terminos(pais);
        WebView wv = web.findViewById(R.id.webView1);
        assertEquals("https://www.remisapp.example/terms/", shadowOf(wv).getLastLoadedUrl());
        WebViewClient cliente = shadowOf(wv).getWebViewClient();
        // app.example pages and other schemes stay in the WebView; other web links go to the browser
        assertFalse(cliente.shouldOverrideUrlLoading(wv, "https://app.example/ayuda"));
        assertFalse(cliente.shouldOverrideUrlLoading(wv, "tel:123"));
        // Links kept in the WebView start no outside activity.
        assertTrue(Phone.requests().isEmpty());
        // A link to another site returns true and leaves an ACTION_VIEW intent for the browser.
        assertTrue(cliente.shouldOverrideUrlLoading(wv, "http://otra.example/x"));
        Phone.pump();
        assertEquals(Intent.ACTION_VIEW, Phone.requests().get(0).getAction());
        assertEquals(Uri.parse("http://otra.example/x"), Phone.requests().get(0).getData());
        assertSame(web, Phone.current());
        // the page's "Volver" link (https://exitme) closes it with RESULT_OK
        assertTrue(cliente.shouldOverrideUrlLoading(wv, "https://exitme"));
        assertSame(pais, Phone.waitForActivity(PaisScreen.class, T));
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        // guardaruuid closes it with the fixed text as its result
        Webview web2 = terminos(pais);
        WebView wv2 = web2.findViewById(R.id.webView1);
        assertTrue(shadowOf(wv2).getWebViewClient().shouldOverrideUrlLoading(wv2, "https://guardaruuid?uuid=u1"));
        Phone.waitForActivity(PaisScreen.class, T);
        assertEquals(Activity.RESULT_OK, shadowOf(web2).getResultCode());
        assertEquals("guardaruuid", shadowOf(web2).getResultIntent().getStringExtra(Webview.MENSAJE));
        // opened with no page, it shows the app's own site for this phone
        Webview sola = Robolectric.buildActivity(Webview.class).create().get();
        WebView wv3 = sola.findViewById(R.id.webView1);
        assertEquals("https://app.example/?imei=" + conf.getString("imei"), shadowOf(wv3).getLastLoadedUrl());
    }

    // ---- 2. log in ----

    @Test
    public void ingresarConUsuarioClaveYPatente() {
        enSesion();
        // Login message format: 201, user, password, an empty field, the user again, then the
        // plate.
        assertEquals("201,juan,1234,,juan,ABC123", recibido("201,"));
        assertTrue(conf.getBoolean("logueado"));
        // On success LoginScreen finishes and only Start stays open.
        assertEquals(Arrays.asList(Start.class), clases());
        // A successful login starts the push, receiving and sending services.
        assertTrue(Phone.service(MqttServiceTest.class) != null && Phone.service(RecibirMensajes.class) != null
                && Phone.service(EnviarMensajesServicio.class) != null);
    }

    @Test
    public void claveIncorrectaMuestraElMotivoSinPatente() {
        ciudad();
        // With LOGIN_PATENTE off, the plate field is hidden and the login message ends with an
        // empty plate.
        conf.setBoolean("LOGIN_PATENTE", false);
        Phone.startApp();
        LoginScreen login = Phone.waitForActivity(LoginScreen.class, T);
        assertEquals(View.GONE, login.findViewById(R.id.loginPatente).getVisibility());
        ingresar(login, "juan", "mala", null);
        assertEquals("201,juan,mala,,juan,", recibido("201,"));
        // The central's reason appears in MensajesDialogo over LoginScreen, and the session stays
        // closed.
        MensajesDialogo motivo = Phone.waitForActivity(MensajesDialogo.class, T);
        assertTrue(textos(motivo.getWindow().getDecorView()).contains("Clave incorrecta"));
        assertFalse(conf.getBoolean("logueado"));
        assertEquals(Arrays.asList(Start.class, LoginScreen.class, MensajesDialogo.class), clases());
        // LoginScreen left after an attempt: finishApp via the push service, which says 28 and stops
        assertEquals("28", recibido("28"));
        assertTrue(Phone.waitFor(() -> push.contains(-1), T));
        // Accepting the dialog returns to the same LoginScreen instance.
        motivo.findViewById(R.id.btn_aceptar_mensajes).performClick();
        assertSame(login, Phone.waitForActivity(LoginScreen.class, T));
    }

    @Test
    public void salirDelLoginSinIngresarCierraLaApp() {
        ciudad();
        Phone.startApp();
        LoginScreen login = Phone.waitForActivity(LoginScreen.class, T);
        // Going back on LoginScreen with no session closes every activity.
        login.onBackPressed();
        assertTrue(Phone.waitFor(() -> Phone.activities().isEmpty(), T));
        assertFalse(conf.getBoolean("logueado"));
    }

    // ---- 3. LoginScreen menu ----

    @Test
    public void menuDelLoginVersionYActualizar() {
        ciudad();
        Phone.startApp();
        LoginScreen login = Phone.waitForActivity(LoginScreen.class, T);
        // The toast shows the build's version name followed by the stored topic.
        menu(login, R.id.version);
        assertEquals("Version: " + BuildConfig.VERSION_NAME + " buenosaires", ShadowToast.getTextOfLatestToast());
        // Update replaces the stored topic buenosaires with what the central returns, along with
        // the company name and the car number.
        menu(login, R.id.update);
        assertTrue(Phone.waitFor(() -> "movitaxichofer".equals(conf.getString("topic"))
                && "Remises Central".equals(conf.getString("NombreEmpresa")) && "100".equals(conf.getString("NroMovil")), T));
        assertTrue("asked for over HTTPS, never in clear", central.requests("http:/push/getTopic.php").isEmpty());
        // ActualizarTitulo looks at the topic every 10 s
        assertTrue(Phone.waitFor(() -> "Remises Central::100".equals(String.valueOf(login.getTitle())), 15000));
    }

    // ---- 4. main screen ----

    @Test
    public void pantallaPrincipalEstadoYDeslizar() {
        Start start = enSesion();
        // The title joins company name and car number with ::.
        assertEquals("Remises Central::100", String.valueOf(start.getTitle()));
        ButtonMovi estado = start.findViewById(R.id.mainButtonEstado);
        SwipeButton swipe = start.findViewById(R.id.mainSwipeButton);
        assertEquals("LIBRE", estado.getText().toString());
        // LIBRE is green and OCUPADO red, each checked by the drawable resource its background was
        // built from.
        assertEquals(R.drawable.shadow_verde, shadowOf(estado.getBackground()).getCreatedFromResId());
        assertTrue(swipe.isEnabled() && textos(swipe).contains("PASAR A OCUPADO"));
        // Swiping from LIBRE stores state 0, keeps 22 as the previous state and tells the central
        // 202,0.
        deslizar(swipe);
        assertEquals("OCUPADO", estado.getText().toString());
        assertEquals(R.drawable.shadow_rojo, shadowOf(estado.getBackground()).getCreatedFromResId());
        assertEquals(0, conf.getInt("estado"));
        assertEquals(22, conf.getInt("estadoAnterior"));
        assertEquals("202,0", recibido("202,"));
        deslizar(swipe);
        assertEquals("LIBRE", estado.getText().toString());
        assertEquals("202,22", recibido("202,"));
        // the swipe follows the state the central sets
        central.send(IMEI, "881,0");
        assertTrue(Phone.waitFor(() -> "OCUPADO".equals(estado.getText().toString()), T));
        // The central put the phone in state 0, so the swipe goes back to 22.
        deslizar(swipe);
        assertEquals("202,22", recibido("202,"));
        assertEquals("LIBRE", estado.getText().toString());
        // With state 22 set by the central, the next swipe goes to 0.
        central.send(IMEI, "881,22");
        assertTrue(Phone.waitFor(() -> conf.getInt("estadoAnterior") == 22, T));
        deslizar(swipe);
        assertEquals("202,0", recibido("202,"));
        assertEquals("OCUPADO", estado.getText().toString());
    }

    @Test
    public void mensajesDeLaCentralEnPantalla() {
        Start start = enSesion();
        TextView zona = start.findViewById(R.id.mainTextZonaActual);
        TextView futura = start.findViewById(R.id.mainButtonZonaFutura);
        TextView mensajes = start.findViewById(R.id.mainTextMensajes);
        // 203 sets the current zone, shown as Z:, and the app acknowledges with a bare 203.
        central.send(IMEI, "203,5");
        assertTrue(Phone.waitFor(() -> "Z:5".equals(zona.getText().toString()), T));
        assertEquals("5", conf.getString("Zona"));
        assertEquals("203", recibido("203"));
        // 204 sets the future zone, shown as ZF:.
        central.send(IMEI, "204,7");
        assertTrue(Phone.waitFor(() -> "ZF:7".equals(futura.getText().toString()), T));
        assertEquals("7", conf.getString("ZonaFutura"));
        // 205 shows a text that is later cleared on its own.
        central.send(IMEI, "205,Hola chofer,0,300");
        assertTrue(Phone.waitFor(() -> "Hola chofer".equals(mensajes.getText().toString()), T));
        assertTrue(Phone.waitFor(() -> mensajes.getText().length() == 0, T));
        // 12 changes the stored car number, and the title follows it.
        central.send(IMEI, "12,321");
        assertTrue(Phone.waitFor(() -> "Remises Central::321".equals(String.valueOf(start.getTitle())), T));
        assertEquals("321", conf.getString("NroMovil"));
    }

    @Test
    public void deshabilitadoPorLaCentralYHabilitadoDeNuevo() {
        Start start = enSesion();
        SwipeButton swipe = start.findViewById(R.id.mainSwipeButton);
        TextView estado = start.findViewById(R.id.mainButtonEstado);
        // 29 while enabled: the new state; the swipe button stays as it is
        central.send(IMEI, "881,29,0");
        assertTrue(Phone.waitFor(() -> "OCUPADO".equals(estado.getText().toString()), T));
        assertTrue(swipe.isEnabled() && textos(swipe).contains("PASAR A OCUPADO"));

        // A 201 carrying a reason while logged in disables the phone: the reason appears in
        // MensajesDialogo and in a popup, and the swipe button reads ESPERE....
        central.send(IMEI, "201,ok,0,Adeuda el abono");
        MensajesDialogo dialogo = Phone.waitForActivity(MensajesDialogo.class, T);
        assertTrue(textos(dialogo.getWindow().getDecorView()).contains("Adeuda el abono"));
        assertTrue(Phone.waitFor(() -> !swipe.isEnabled(), T));
        assertTrue(conf.getBoolean("deshabilitado"));
        assertTrue(textos(swipe).contains("ESPERE..."));
        assertTrue(textos(shadowOf(app).getLatestPopupWindow().getContentView()).contains("Adeuda el abono"));
        dialogo.findViewById(R.id.btn_aceptar_mensajes).performClick();
        Phone.waitForActivity(Start.class, T);
        // While the phone is disabled, swiping changes no state.
        int antes = conf.getInt("estado");
        deslizar(swipe);
        assertEquals(antes, conf.getInt("estado"));

        // 881,29,22 enables it again and sets state 22, shown as LIBRE.
        central.send(IMEI, "881,29,22");
        assertTrue(Phone.waitFor(swipe::isEnabled, T));
        assertFalse(conf.getBoolean("deshabilitado"));
        assertEquals("LIBRE", estado.getText().toString());
        assertTrue(textos(swipe).contains("PASAR A OCUPADO"));
    }

    // ---- 5. log out ----

    @Test
    public void salirCierraLaSesionYCancelarNo() {
        Start start = enSesion();
        // Cancel keeps the session and the push service.
        menu(start, R.id.menuSalir);
        SalirDialogoYesNo salir = Phone.waitForActivity(SalirDialogoYesNo.class, T);
        assertEquals("Atención", String.valueOf(shadowOf(salir.getWindow()).getTitle()));
        salir.findViewById(R.id.btn_cancelar).performClick();
        assertSame(start, Phone.waitForActivity(Start.class, T));
        assertTrue(conf.getBoolean("logueado"));
        assertNotNull(Phone.service(MqttServiceTest.class));

        menu(start, R.id.menuSalir);
        // Accept sends 28, closes every activity and stops the push and receiving services.
        Phone.waitForActivity(SalirDialogoYesNo.class, T).findViewById(R.id.btn_aceptar).performClick();
        assertEquals("28", recibido("28"));
        assertTrue(Phone.waitFor(() -> Phone.activities().isEmpty() && Phone.service(MqttServiceTest.class) == null
                && Phone.service(RecibirMensajes.class) == null, T));
        assertFalse(conf.getBoolean("logueado"));
        assertNull(recibidoYa("28")); // Cancel sent none
        // After logging out, the next start lands on LoginScreen again.
        Phone.startApp();
        Phone.waitForActivity(LoginScreen.class, T);
    }

    // ---- 6. boot ----

    @Test
    public void alArrancarElTelefonoAbreStart() {
        ciudad();
        // With a city stored and no session, the boot broadcast opens Start, which sends the user
        // on to LoginScreen.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.waitForActivity(LoginScreen.class, T);
        assertEquals(Arrays.asList(Start.class, LoginScreen.class), clases());
    }

    // ---- helpers ----

    /** What PaisScreen leaves for Buenos Aires (a city without QR login). */
    private void ciudad() {
        conf.setInt("PAIS", 54);
        conf.setInt("CIUDAD", 5411);
        conf.setString("topic", "buenosaires");
    }

    /** Logs in as juan through LoginScreen and the central; returns the main screen. */
    private Start enSesion() {
        ciudad();
        // Company name and car number that the title shows as Remises Central::100.
        conf.setString("NombreEmpresa", "Remises Central");
        conf.setString("NroMovil", "100");
        Phone.startApp();
        ingresar(Phone.waitForActivity(LoginScreen.class, T), "juan", "1234", "ABC123");
        Start start = Phone.waitForActivity(Start.class, T);
        assertTrue(Phone.waitFor(() -> Phone.service(RecibirMensajes.class) != null, T));
        return start;
    }

    /**
     * A null plate leaves the plate field untouched, as it must when that field is hidden.
     */
    private void ingresar(LoginScreen login, String usuario, String clave, String patente) {
        ((TextView) login.findViewById(R.id.loginUsuario)).setText(usuario);
        ((TextView) login.findViewById(R.id.loginPassword)).setText(clave);
        if (patente != null) ((TextView) login.findViewById(R.id.loginPatente)).setText(patente);
        login.findViewById(R.id.botonLogin).performClick();
        Phone.pump();
    }

    private Webview terminos(PaisScreen pais) {
        pais.findViewById(R.id.pais_btn_verterminos).performClick();
        return Phone.waitForActivity(Webview.class, T);
    }

    /** Opens the options menu as the system does and chooses the item, which must be shown. */
    private void menu(Activity a, int id) {
        // The PopupMenu only supplies an empty Menu tied to the activity; the activity fills it as
        // it would its options menu.
        Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        MenuItem item = m.findItem(id);
        // Visibility is checked after onPrepareOptionsMenu, which can hide items.
        assertTrue("menu item not shown", item != null && item.isVisible());
        a.onOptionsItemSelected(item);
        Phone.pump();
    }

    /** A finger drags the swipe button to the right end and lifts. */
    private void deslizar(SwipeButton b) {
        assertTrue(b.getWidth() > 0);
        // x is the right-most pixel, e.g. 499 for a 500 px button; y is the vertical middle.
        float x = b.getWidth() - 1, y = b.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int accion : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN lands at x = 1, MOVE and UP at the right end, all with the same time stamp.
            b.dispatchTouchEvent(MotionEvent.obtain(t, t, accion, accion == MotionEvent.ACTION_DOWN ? 1 : x, y, 0));
        }
        Phone.pump();
    }

    /** Waits for a message from the app (since the test began) starting with prefijo. */
    private String recibido(String prefijo) {
        String[] r = new String[1];
        assertTrue("central did not receive " + prefijo, Phone.waitFor(() -> (r[0] = recibidoYa(prefijo)) != null, T));
        return r[0];
    }

    private String recibidoYa(String prefijo) {
        List<String> l = central.received();
        for (int i = base; i < l.size(); i++) {
            String m = l.get(i).substring(l.get(i).indexOf(' ') + 1);
            // leidos.add is false for an index already handed out, so each matching message is
            // returned once in the order the central got it, while earlier unread ones stay
            // available.
            if (m.startsWith(prefijo) && leidos.add(i)) return m;
        }
        return null;
    }

    private static String textos(View v) {
        // Joins every text under the view with |, so a contains check searches all labels at once.
        return String.join("|", Phone.texts(v));
    }

    private static List<String> items(Spinner s) {
        List<String> l = new ArrayList<>();
        // String.valueOf turns each adapter item into its label for comparison.
        for (int i = 0; i < s.getCount(); i++) l.add(String.valueOf(s.getItemAtPosition(i)));
        return l;
    }

    private static List<Class<?>> clases() {
        List<Class<?>> l = new ArrayList<>();
        // Activity classes as Phone.activities lists them; the tests expect Start before
        // LoginScreen.
        for (Activity a : Phone.activities()) l.add(a.getClass());
        return l;
    }
}
