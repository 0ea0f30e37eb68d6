/*
 * Robolectric tests of the driver's profile screen, photo, Google account link and phone
 * validation. A central is started before each test, and Phone plays the device. Each test seeds
 * Configuracion, starts the app through Phone and taps views by id. It answers the requests meant
 * for other apps (camera, Google sign-in, number picker), then checks both the screen and the
 * requests the central recorded per path. The helpers at the end wrap the shared steps: a stored
 * login, opening Perfil from Start's menu, typing a phone in parts, and forcing the end of an SMS
 * wait. apagar shuts Phone down after every test, so no activity or service carries over.
 */
package ar.com.ixmerix.remisandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.pantallas.*;
import ar.com.ixmerix.remisandroid.receivers.SMSBroadCastReceiver;
import central.Central;

/** Issue 8: Perfil, driver photo, Google account, phone validation by Firebase and by the central's SMS. */
@RunWith(RobolectricTestRunner.class)
public class PerfilTest {
    /**
     * Uploaded photos are read from here: the upload test waits for juan.png to appear, and the
     * first test writes its own photo here.
     */
    private static final File FOTOS = new File("target/central/uploads/fotos");
    /**
     * The central paths whose recorded requests are counted. A count taken before an action is
     * then the index of the first request that action causes.
     */
    private static final String ACTUALIZAR = "/chofer/actualizarTelefono.php", SMS = "/chofer/SmsValidar.php", PERFIL = "/chofer/perfil.php";
    /**
     * One hour in milliseconds, used with hace to age the stored UltimoUpdatePerfil.
     */
    private static final long HORA = 3600_000L;

    /**
     * Returns the epoch time ms milliseconds ago as a decimal string, because the setting is
     * stored as a string. For example, hace(HORA) is now minus 3600000, and hace(0) is now.
     */
    private static String hace(long ms) {
        return "" + (System.currentTimeMillis() - ms);
    }

    private Central central;
    private Application app;
    private Configuracion conf;

    @Before
    public void preparar() {
        // The tests read requests(path), lastSmsCode and lastSms from this instance.
        central = Central.start();
        app = RuntimeEnvironment.getApplication();
        // The settings are seeded through this Configuracion before the app is started, and read
        // back from it after the app has acted.
        conf = new Configuracion(app);
        // Removed so that a file left by an earlier test cannot satisfy the upload check in
        // fotoNuevaEsLaDelPerfilYSeSubeALaCentral before the upload happens.
        new File(FOTOS, "juan.png").delete();
        // A phone where the app is already exempt: no battery dialog over the main screen.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @After
    public void apagar() {
        // Finishes every activity and destroys every service, so the next test's Phone starts
        // empty.
        Phone.shutdown();
    }

    // ---- 1. Profile ----

    @Test
    public void perfilMuestraNombreYFotoDeLaCentralTrasElLogin() throws Exception {
        // A 40 by 30 image placed among the uploaded photos; the profile later showing width 40
        // and height 30 proves the photo came from there.
        png(new File(FOTOS, "juan.png"), 40, 30);
        ciudad("buenosaires");
        // A profile fetched an hour ago (another driver's): the login refreshes it.
        conf.setString("NombreChofer", "Otro Chofer");
        conf.setString("UltimoUpdatePerfil", hace(HORA));
        Phone.startApp();
        LoginScreen login = ver(LoginScreen.class);
        escribir(login, R.id.loginUsuario, "juan");
        escribir(login, R.id.loginPassword, "1234");
        escribir(login, R.id.loginPatente, "AB123CD");
        clic(login, R.id.botonLogin);
        // 20 seconds instead of ver's 5, because the login goes through the central first.
        Start start = Phone.waitForActivity(Start.class, 20000);
        assertNotNull(start.findViewById(R.id.mainButtonEstado));

        Perfil perfil = abrirPerfil(start);
        // Both the name and the photo width are checked in one wait, so the test passes only once
        // both are shown.
        assertTrue(Phone.waitFor(() -> "Juan Perez".equals(nombre(perfil)) && ancho(perfil) == 40, 10000));
        assertEquals(30, foto(perfil).getHeight());
        // With no phone stored as validated, the validated-phone text stays hidden and both action
        // buttons are shown.
        assertEquals(View.GONE, vis(perfil, R.id.perfil_text_telefonovalido));
        assertEquals(View.VISIBLE, vis(perfil, R.id.perfil_btn_telefono));
        assertEquals(View.VISIBLE, vis(perfil, R.id.perfil_btn_cuenta));
    }

    @Test
    public void perfilGuardadoHastaUnDiaConTelefonoValidadoYBotonesApagados() {
        // The profile is an hour old, which is less than a day, and both flags are 0. The stored
        // name and phone are shown, and neither button appears.
        logueado("maria");
        conf.setString("NombreChofer", "Nombre Guardado");
        conf.setString("UltimoUpdatePerfil", hace(HORA));
        conf.setString("TelefonoChofer", "+5491155551234");
        conf.setInt("SMS_VALIDAR", 0);
        conf.setInt("CUENTA_VINCULAR", 0);
        // Counted before opening, so the equal count after 300 ms of running shows that the
        // profile was not requested.
        int pedidos = central.requests(PERFIL).size();
        Perfil perfil = abrirPerfil(iniciar());
        assertTrue(Phone.waitFor(() -> "Nombre Guardado".equals(nombre(perfil)), 5000));
        assertEquals("Teléfono validado: +5491155551234", texto(perfil, R.id.perfil_text_telefonovalido));
        assertEquals(View.VISIBLE, vis(perfil, R.id.perfil_text_telefonovalido));
        assertEquals(View.GONE, vis(perfil, R.id.perfil_btn_telefono));
        assertEquals(View.GONE, vis(perfil, R.id.perfil_btn_cuenta));
        Phone.idle(300);
        assertEquals(pedidos, central.requests(PERFIL).size());
        perfil.finish();

        // More than a day later the profile is asked again.
        conf.setString("UltimoUpdatePerfil", hace(25 * HORA));
        // After Perfil finishes, Start is on top again.
        Perfil otro = abrirPerfil(ver(Start.class));
        assertTrue(Phone.waitFor(() -> "Maria Gomez".equals(nombre(otro)), 10000));
        // The first profile request after the count carries the user as its dni.
        assertEquals("maria", central.requests(PERFIL).get(pedidos).get("dni"));
    }

    // ---- 2. Photo ----

    @Test
    public void fotoNuevaEsLaDelPerfilYSeSubeALaCentral() throws Exception {
        logueado("juan");
        Perfil perfil = abrirPerfil(iniciar());
        clic(perfil, R.id.perfil_btn_foto);
        ver(FotoChofer.class);
        // A 64 by 48 bitmap returned as the "data" extra, in the way a camera app answers
        // ACTION_IMAGE_CAPTURE with a thumbnail.
        Bitmap nueva = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        assertTrue(Phone.answer(MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, new Intent().putExtra("data", nueva)));
        // FotoChofer closes back to the same Perfil instance, not a new one.
        assertSame(perfil, ver(Perfil.class));
        File subida = new File(FOTOS, "juan.png");
        assertTrue(Phone.waitFor(() -> subida.isFile() && "Archivo enviado".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The uploaded bytes equal the cached profile_driver.png byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(app.getCacheDir(), "profile_driver.png").toPath()), Files.readAllBytes(subida.toPath()));
        assertTrue(Phone.waitFor(() -> ancho(perfil) == 64, 5000));
    }

    @Test
    public void fotoSinPermisoOCanceladaNoCambiaNada() {
        logueado("juan");
        Perfil perfil = abrirPerfil(iniciar());
        // Upload count taken before the attempts, so that the final check proves neither attempt
        // uploaded anything.
        int subidas = central.requests("/chofer/FotoChofer.php").size();
        // The driver refuses the camera permission: FotoChofer closes without the camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        clic(perfil, R.id.perfil_btn_foto);
        FotoChofer foto = ver(FotoChofer.class);
        // Robolectric shows no permission prompt, so the test feeds the denial to FotoChofer
        // itself, using the request code of its last permission request.
        String[] pedido = shadowOf(foto).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, pedido[0]);
        foto.onRequestPermissionsResult(shadowOf(foto).getLastRequestedPermission().requestCode, pedido,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(perfil, ver(Perfil.class));
        // No camera request may be pending. On failure the assertion message lists the pending
        // requests.
        assertFalse(Phone.requests().toString(), Phone.answer(MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED, null));

        // With the permission the camera app opens; the driver backs out of it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        clic(perfil, R.id.perfil_btn_foto);
        ver(FotoChofer.class);
        assertTrue(Phone.answer(MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED, null));
        assertSame(perfil, ver(Perfil.class));
        Phone.idle(300);
        // A cancelled capture leaves no cached file, no upload and no image in Perfil.
        assertFalse(new File(app.getCacheDir(), "profile_driver.png").exists());
        assertEquals(subidas, central.requests("/chofer/FotoChofer.php").size());
        assertNull(foto(perfil));
    }

    // ---- 3. Google account ----

    @Test
    public void cuentaGoogleSeVinculaEnLaPaginaDeLaCentral() throws Exception {
        logueado("maria");
        // The stored phone, which must show up in the link page's form.
        conf.setString("TelefonoChofer", "+5491100001111");
        Perfil perfil = abrirPerfil(iniciar());
        assertTrue(Phone.waitFor(() -> "Maria Gomez".equals(nombre(perfil)), 10000));
        clic(perfil, R.id.perfil_btn_cuenta);
        ver(GoogleSignInActivity.class);
        // Answers the pending request whose component ends in SignInHubActivity with this account.
        assertTrue(Phone.signInGoogle("1098765432", "maria@correo.example"));
        // The page (its link "Vincular") as the WebView shows it; the driver taps the link.
        Map<String, String> pagina = tocarEnlace("vincular");
        // The whole form, compared as the map's string. guardado=false because no Google account
        // was stored before.
        assertEquals("{dni=maria, uuid=1098765432, email=maria@correo.example, telefono=+5491100001111, database=0, "
                + "pais=54, ciudad=5411, version=" + BuildConfig.VERSION_NAME + ", guardado=false}", pagina.toString());
        assertSame(perfil, ver(Perfil.class));
        // The account is stored only after the driver follows the Vincular link.
        assertEquals("1098765432", conf.getString("GOOGLE_UUID"));
        assertEquals("maria@correo.example", conf.getString("GOOGLE_EMAIL"));
        assertTrue(dialogo().contains("Cuenta vinculada con Exito"));
        aceptar();
        perfil.finish();
        // A Perfil opened afresh shows the stored email.
        Perfil otro = abrirPerfil(ver(Start.class));
        assertTrue(Phone.waitFor(() -> "maria@correo.example".equals(texto(otro, R.id.perfil_txt_google)), 5000));
    }

    @Test
    public void cuentaGoogleFallidaOCanceladaConservaLaAnterior() throws Exception {
        logueado("maria");
        // Marks the profile as fetched now, so the stored values stay as set.
        conf.setString("UltimoUpdatePerfil", hace(0));
        conf.setString("GOOGLE_UUID", "5550001");
        conf.setString("GOOGLE_EMAIL", "vieja@correo.example");
        Perfil perfil = abrirPerfil(iniciar());
        // Google Sign-In fails (no account comes back): no page opens.
        clic(perfil, R.id.perfil_btn_cuenta);
        ver(GoogleSignInActivity.class);
        // A null action answers the oldest pending request of any action, cancelled and with no
        // data.
        assertTrue(Phone.answer((String) null, Activity.RESULT_CANCELED, null));
        Phone.idle(200);
        // current() is used instead of ver, so the same instance on top after 200 ms shows that no
        // page opened.
        assertSame(perfil, Phone.current());

        // Another account: the page is told it replaces the stored one; the driver cancels there.
        clic(perfil, R.id.perfil_btn_cuenta);
        ver(GoogleSignInActivity.class);
        assertTrue(Phone.signInGoogle("1098765432", "nueva@correo.example"));
        Map<String, String> pagina = tocarEnlace("cancelar");
        assertEquals("nueva@correo.example", pagina.get("email"));
        // guardado is true because an account (5550001) is already stored.
        assertEquals("true", pagina.get("guardado"));
        assertSame(perfil, ver(Perfil.class));
        assertEquals("5550001", conf.getString("GOOGLE_UUID"));
        assertEquals("vieja@correo.example", conf.getString("GOOGLE_EMAIL"));
        // A cancelled link leaves the stored account as it was and shows no success dialog.
        assertFalse(dialogo().contains("Cuenta vinculada"));
    }

    // ---- 4. Phone by Firebase ----

    @Test
    public void telefonoElegidoSeValidaConFirebase() {
        logueado("juan");
        Perfil perfil = abrirPerfil(iniciar());
        clic(perfil, R.id.perfil_btn_telefono);
        // Runs the phone so the number picker's request is recorded before it is answered.
        Phone.pump();
        assertTrue(Phone.pickPhoneNumber("+5491155551234"));
        SmsValidationFirebase sms = ver(SmsValidationFirebase.class);
        // The picked number is shown without its leading plus sign.
        assertEquals("5491155551234", texto(sms, R.id.login_celular_full));
        int avisos = central.requests(ACTUALIZAR).size();
        clic(sms, R.id.sms_boton_validar);
        assertTrue(Phone.waitFor(() -> dialogo().contains("Teléfono validado con éxito"), 5000));
        assertEquals("+5491155551234", conf.getString("TelefonoChofer"));
        avisoALaCentral(avisos, "+5491155551234");
        aceptar();
        Start start = ver(Start.class);
        // After the dialog is accepted, only Start remains: Perfil and the validation screen are
        // both gone.
        assertEquals(1, Phone.activities().size());
        assertNotNull(start.findViewById(R.id.mainButtonEstado));
    }

    @Test
    public void telefonoSinElegirYMalFormadoNoSeValida() {
        logueado("juan");
        Perfil perfil = abrirPerfil(iniciar());
        clic(perfil, R.id.perfil_btn_telefono);
        Phone.pump();
        // The driver closes the number picker: the screen asks for the number in parts.
        assertTrue(Phone.answer("com.google.android.gms.auth.api.credentials.PICKER", Activity.RESULT_CANCELED, null));
        SmsValidationFirebase sms = ver(SmsValidationFirebase.class);
        assertEquals(View.VISIBLE, vis(sms, R.id.loginCelularDivididoLayout));
        assertEquals(View.GONE, vis(sms, R.id.sms_boton_cambiar));
        // Exactly one registration for the SMS notification action, flagged RECEIVER_NOT_EXPORTED.
        // The string is the assertion message.
        assertEquals("once, this app's only", List.of(Context.RECEIVER_NOT_EXPORTED), Phone.registrations(SMSBroadCastReceiver.NOTIFICATION, SmsValidationFirebase.class));
        int avisos = central.requests(ACTUALIZAR).size();
        // Enters the two-digit number 12 as the subscriber part.
        validar(sms, "12");
        // a code with no Firebase verification under way (here the stored default) validates nothing
        app.sendBroadcast(new Intent(SMSBroadCastReceiver.NOTIFICATION).putExtra(SMSBroadCastReceiver.RESULTADO, "0").setPackage(app.getPackageName()));
        Phone.idle(500);
        assertSame(sms, Phone.current());
        assertFalse(dialogo().contains("validado"));
        // The stored phone stays "0", and the central got no phone update.
        assertEquals("0", conf.getString("TelefonoChofer"));
        assertEquals(avisos, central.requests(ACTUALIZAR).size());
        esperaTerminadaConAviso(sms);
    }

    // ---- 5. Phone by the central's SMS ----

    @Test
    public void telefonoForzadoSeValidaConElSmsDeLaCentral() throws Exception {
        SmsValidation sms = smsForzado();
        assertEquals("once, this app's only", List.of(Context.RECEIVER_NOT_EXPORTED), Phone.registrations(SMSBroadCastReceiver.NOTIFICATION, SmsValidation.class));
        // Both counts are taken before validating, so the first new request of each kind can be
        // picked by index.
        int pedidos = central.requests(SMS).size(), avisos = central.requests(ACTUALIZAR).size();
        validar(sms, "55551234");
        // Waits until the central has received the SMS request and the code the app kept in
        // Sms_Codigo equals the code the central sent.
        assertTrue(Phone.waitFor(() -> central.requests(SMS).size() > pedidos
                && Integer.toString(conf.getInt("Sms_Codigo")).equals(central.lastSmsCode()), 10000));
        Map<String, String> pedido = central.requests(SMS).get(pedidos);
        // The three typed parts joined: 54, 11 and 55551234 give 541155551234.
        assertEquals("541155551234", pedido.get("NroTelefonoContacto"));
        String paquete = app.getPackageName();
        // The hash of the package name and its first signature, which Phone sets when the phone is
        // prepared. The andtoken sent to the central must contain it.
        String hash = Start.hash(paquete, app.getPackageManager().getPackageInfo(paquete, PackageManager.GET_SIGNATURES)
                .signatures[0].toCharsString());
        assertTrue(pedido.get("andtoken"), pedido.get("andtoken").contains(hash));
        // Hands the central's last SMS to the app as an SMS_RETRIEVED broadcast.
        Phone.deliverSms(central.lastSms());
        Start start = ver(Start.class);
        assertNotNull(start.findViewById(R.id.mainButtonEstado));
        assertEquals("541155551234", conf.getString("TelefonoChofer"));
        avisoALaCentral(avisos, "541155551234");
    }

    @Test
    public void smsConOtroCodigoNoValidaYLaEsperaTerminaConAviso() {
        SmsValidation sms = smsForzado();
        validar(sms, "55551234");
        assertTrue(Phone.waitFor(() -> Integer.toString(conf.getInt("Sms_Codigo")).equals(central.lastSmsCode()), 10000));
        // The Validar button stays disabled while the app waits for the SMS.
        assertFalse(sms.findViewById(R.id.sms_boton_validar).isEnabled());
        String codigo = central.lastSmsCode();
        // Sends the app's phrase with a different code. For codes from 1000 to 9999, 1000 + (c −
        // 999) % 9000 never equals c and stays in that range: 1000 gives 1001, and 9999 gives
        // 1000.
        Phone.deliverSms("Tu codigo de Movitaxichofer es " + (1000 + (Integer.parseInt(codigo) - 999) % 9000));
        // The right code without the app's phrase is no SMS of this app.
        Phone.deliverSms("Codigo " + codigo);
        // Neither SMS closes the screen or stores a phone.
        Phone.idle(300);
        assertSame(sms, Phone.current());
        esperaTerminadaConAviso(sms);
        assertEquals("0", conf.getString("TelefonoChofer"));
    }

    // ---- helpers ----

    /** What PaisScreen leaves for Buenos Aires (no QR login). */
    private void ciudad(String topic) {
        // Buenos Aires in Argentina. The topic differs per caller: the first test uses
        // buenosaires, and logueado uses movitaxichofer.
        conf.setInt("PAIS", PaisScreen.ARGENTINA);
        conf.setInt("CIUDAD", PaisScreen.BUENOS_AIRES);
        conf.setString("topic", topic);
    }

    /** What a login as usuario leaves (the login itself is perfilMuestraNombreYFotoDeLaCentralTrasElLogin's). */
    private void logueado(String usuario) {
        ciudad("movitaxichofer");
        conf.setString("USUARIO", usuario);
        // The same value Phone stores as the phone's ANDROID_ID.
        conf.setString("imei", Phone.ANDROID_ID);
        conf.setBoolean("logueado", true);
    }

    private static Start iniciar() {
        Phone.startApp();
        return ver(Start.class);
    }

    private static Perfil abrirPerfil(Start start) {
        // Taps the profile item of Start's options menu through its shadow.
        shadowOf(start).clickMenuItem(R.id.menuPerfil);
        return ver(Perfil.class);
    }

    /** Logged in, SMS_VALIDAR forced and no validated phone: the launcher opens SmsValidation. */
    private SmsValidation smsForzado() {
        logueado("juan");
        // VALUE_FORCE with no validated phone makes the launch show SmsValidation instead of
        // Start.
        conf.setInt("SMS_VALIDAR", Configuracion.VALUE_FORCE);
        Phone.startApp();
        return ver(SmsValidation.class);
    }

    /** Types +54 11 numero and taps Validar. */
    private static void validar(Activity sms, String numero) {
        escribir(sms, R.id.sms_pais_1, "54");
        escribir(sms, R.id.sms_codigo_area_1, "11");
        escribir(sms, R.id.sms_celular_1, numero);
        clic(sms, R.id.sms_boton_validar);
    }

    /** ActualizarDatosChoferServicio told the central this driver's phone. */
    private void avisoALaCentral(int antes, String telefono) {
        // The first phone update after the count must carry juan as dni and the given phone.
        assertTrue(Phone.waitFor(() -> central.requests(ACTUALIZAR).size() > antes, 5000));
        Map<String, String> f = central.requests(ACTUALIZAR).get(antes);
        assertEquals("juan/" + telefono, f.get("dni") + "/" + f.get("telefono"));
    }

    /** The SMS wait's time runs out (its thread, waiting on itself, wakes as at its time-out): the notice shows. */
    private static void esperaTerminadaConAviso(Activity pantalla) {
        // The name of the screen's inner SmsWaitingThread class.
        String clase = pantalla.getClass().getName() + "$SmsWaitingThread";
        Thread[] hilo = new Thread[1];
        // Scans all live threads for one of that class that is in a timed wait and whose enclosing
        // instance (this$0) is this screen, so a thread left by another screen is never picked.
        assertTrue(Phone.waitFor(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getClass().getName().equals(clase) && t.getState() == Thread.State.TIMED_WAITING
                        && ReflectionHelpers.getField(t, "this$0") == pantalla) hilo[0] = t;
            }
            return hilo[0] != null;
        }, 5000));
        // notifyAll needs the thread's monitor. Woken this way, the thread goes on as it would
        // when its wait times out.
        synchronized (hilo[0]) {
            hilo[0].notifyAll();
        }
        OkDialog ok = ver(OkDialog.class);
        assertTrue(texto(ok, R.id.ok_activity_textView).startsWith("Parece que el sms no llegó"));
        // After the notice, Validar is enabled again so the driver can retry.
        assertTrue(pantalla.findViewById(R.id.sms_boton_validar).isEnabled());
    }

    /** Plays the WebView on top (its page read from the central); the driver taps the link with that id. Returns the page's form. */
    private Map<String, String> tocarEnlace(String id) throws Exception {
        // Robolectric does not render the page, so the test reads the URL the WebView last loaded
        // and fetches that page straight from the central.
        WebView w = ver(Webview.class).findViewById(R.id.webView1);
        int antes = central.requests("/chofer/cuentaNew.php").size();
        String html;
        try (InputStream in = new URL(shadowOf(w).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Finds the href of the anchor with that id. Its &amp; entities are turned back into &
        // before the link is used.
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(html);
        assertTrue(html, m.find());
        // Gives the link to the app's WebViewClient as a tap would.
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, m.group(1).replace("&amp;", "&"));
        // The first cuentaNew.php request after the count, which the followed link produced.
        return central.requests("/chofer/cuentaNew.php").get(antes);
    }

    private static <A extends Activity> A ver(Class<A> c) {
        // Waits up to 5 seconds for that class to be on top; otherwise Phone throws an
        // AssertionError naming what is on top.
        return Phone.waitForActivity(c, 5000);
    }

    private static void clic(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Clicks the positive button of the latest dialog, which must be an appcompat AlertDialog.
     */
    private static void aceptar() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void escribir(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static String nombre(Activity perfil) {
        return texto(perfil, R.id.perfil_txt_nombre);
    }

    private static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Bitmap foto(Activity perfil) {
        // Null when the image has no bitmap drawable, as before any photo is set.
        Object d = ((ImageView) perfil.findViewById(R.id.perfil_foto)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static int ancho(Activity perfil) {
        // Returns −1 without a photo, so a width comparison in a wait stays false until the photo
        // is shown.
        return foto(perfil) == null ? -1 : foto(perfil).getWidth();
    }

    private static String dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Empty when no dialog is showing, so contains checks fail. Otherwise all visible texts of
        // the dialog are joined with "|".
        return d != null && d.isShowing() ? String.join("|", Phone.texts(d.getWindow().getDecorView())) : "";
    }

    /** A real PNG of that size. */
    private static void png(File f, int w, int h) throws Exception {
        // Writes a blank RGB image of that size as PNG, creating the folder first.
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
    }
}
