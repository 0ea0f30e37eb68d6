package ar.com.ixmerix.remisandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import ar.com.ixmerix.remisandroid.servicios.MqttServiceTest;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Plays Android's part for the whole app under Robolectric, which by itself only records what the
 * app asks of the system: runs the services the app starts or binds (onBind's binder goes to the
 * ServiceConnection), launches the app's activities it starts (a back stack; results go back to
 * startActivityForResult), keeps what is meant for other apps (browser, camera app, Play services'
 * pickers) as pending requests that a test answers, delivers the SMS Retriever broadcast, runs
 * scheduled jobs, feeds camera frames, and idles the main looper (its clock following real time)
 * while the app's threads work, and downloads what the app enqueues. Needs the shadows {@link Host} and
 * {@link Descargas} (set in robolectric.properties).
 * State belongs to the current test's Application; call {@link #shutdown()} at the end of a test.
 */
public class Phone {
    /** The phone's Settings.Secure.ANDROID_ID (the app keeps it as its imei). */
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";
    private static final String PAQUETE = Phone.class.getPackage().getName() + ".";

    private static final List<Pantalla> pila = new ArrayList<>();
    private static final Map<String, Servicio> servicios = new LinkedHashMap<>();
    private static final List<Pedido> pedidos = new ArrayList<>();
    private static final Set<Object> senders = Collections.newSetFromMap(new IdentityHashMap<>());
    private static Application app;
    private static long reloj;
    /** The app is being shut down (end of a test): like a dead process, nothing starts a service any more. */
    private static boolean apagando;

    /** An activity of the back stack; llamador/codigo: who started it for a result. */
    private static class Pantalla {
        ActivityController<? extends Activity> c;
        Intent intent;
        Activity llamador;
        int codigo, estado; // estado: 0 created, 1 resumed, 2 paused, 3 stopped
    }

    private static class Servicio {
        ServiceController<? extends Service> c;
        IBinder binder;
        int startId;
        boolean iniciado;
        final List<ServiceConnection> conexiones = new ArrayList<>();
    }

    /** An intent for another app, waiting for that app's answer. */
    private static class Pedido {
        Intent intent;
        Activity llamador;
        int codigo;
        boolean porSender;
    }

    /** Android's side of Context: services started, bound, unbound and stopped really run. */
    @Implements(className = "android.app.ContextImpl")
    public static class Host extends ShadowContextImpl {
        @Override @Implementation
        protected ComponentName startService(Intent intent) {
            ComponentName c = super.startService(intent);
            enMain(() -> iniciar(intent));
            return c != null ? c : intent.getComponent();
        }

        @Override @Implementation
        protected ComponentName startForegroundService(Intent intent) {
            return startService(intent);
        }

        @Override @Implementation
        protected boolean stopService(Intent intent) {
            super.stopService(intent);
            enMain(() -> detener(intent));
            return intent.getComponent() != null;
        }

        @Override @Implementation
        protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
            if (intent.getComponent() == null) return false;
            enMain(() -> vincular(intent, conn));
            return true;
        }

        @Override @Implementation
        protected void unbindService(ServiceConnection conn) {
            enMain(() -> desvincular(conn));
        }

        /** As Android does, a receiver registered again with an equal filter is not added twice. */
        @Override @Implementation
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (w.broadcastReceiver == receiver && texto(w.intentFilter).equals(texto(filter))) return null;
            }
            return super.registerReceiver(receiver, filter);
        }

        private static String texto(IntentFilter f) {
            StringBuilder sb = new StringBuilder();
            f.dump(l -> sb.append(l).append('\n'), "");
            return sb.toString();
        }
    }

    /** Android's download service: each request is fetched from its URI into its destination file, in the background. */
    @Implements(DownloadManager.class)
    public static class Descargas extends ShadowDownloadManager {
        @Override @Implementation
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            ShadowDownloadManager.ShadowRequest r = shadowOf(request);
            new Thread(() -> {
                File destino = new File(r.getDestination().getPath());
                destino.getParentFile().mkdirs();
                try (InputStream in = new URL(r.getUri().toString()).openStream()) {
                    Files.copy(in, destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    System.out.println("download " + r.getUri() + ": " + e);
                }
            }, "download-" + id).start();
            return id;
        }
    }

    private static void enMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Sets the phone up for the current Application (once per test): what a phone has. */
    private static void preparar() {
        Application a = RuntimeEnvironment.getApplication();
        if (a == app) return;
        app = a;
        pila.clear();
        servicios.clear();
        pedidos.clear();
        senders.clear();
        // The support library's LocalBroadcastManager (Paho's MqttService) is one per process: a new
        // phone starts without it, or the last test's MQTT clients would get this phone's broadcasts.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        reloj = System.nanoTime();
        apagando = false;
        if (Settings.Secure.getString(a.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        }
        try {
            String[] permisos = a.getPackageManager().getPackageInfo(a.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (permisos != null) shadowOf(a).grantPermissions(permisos);
            // The installed app is signed (SmsServicio hashes its signature for the SMS Retriever).
            shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures =
                    new Signature[] {new Signature("3082010a0282010100c0ffee")};
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- app and screens ----

    /** Touches the launcher icon: the launcher intent of the app (main.Start). */
    public static void startApp() {
        preparar();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        pump();
    }

    /** The activity on top (shown), or null. */
    public static Activity current() {
        preparar();
        return pila.isEmpty() ? null : pila.get(pila.size() - 1).c.get();
    }

    /** The app's activities, bottom to top. */
    public static List<Activity> activities() {
        preparar();
        List<Activity> l = new ArrayList<>();
        for (Pantalla p : pila) l.add(p.c.get());
        return l;
    }

    /** The running instance of a service, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        preparar();
        Servicio s = servicios.get(cls.getName());
        return s == null ? null : cls.cast(s.c.get());
    }

    /** Runs the phone (main looper, starts, finishes) until cond holds or timeoutMs passes. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long fin = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= fin) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the phone run for ms milliseconds. */
    public static void idle(long ms) {
        waitFor(() -> false, ms);
    }

    /** Waits until an activity of that class is on top, and returns it. */
    public static <T extends Activity> T waitForActivity(Class<T> cls, long timeoutMs) {
        if (!waitFor(() -> cls.isInstance(current()), timeoutMs)) {
            throw new AssertionError(cls.getSimpleName() + " not shown within " + timeoutMs + " ms; on top: "
                    + (current() == null ? "nothing" : current().getClass().getSimpleName()));
        }
        return cls.cast(current());
    }

    /** One step: idles the main looper (clock advanced by the real time gone by), then handles what it asked for. */
    public static void pump() {
        preparar();
        long ahora = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(0, ahora - reloj)));
        reloj = ahora;
        boolean cambio = true;
        while (cambio) {
            shadowOf(Looper.getMainLooper()).idle();
            cambio = false;
            ShadowApplication sa = shadowOf(app);
            List<ShadowActivity.IntentForResult> nuevas = new ArrayList<>();
            ShadowActivity.IntentForResult r;
            while ((r = sa.getNextStartedActivityForResult()) != null) {
                nuevas.add(0, r);
                sa.getNextStartedActivity();
            }
            Activity llamador = current();
            for (ShadowActivity.IntentForResult n : nuevas) {
                lanzar(n.intent, llamador, n.requestCode);
                cambio = true;
            }
            cambio |= cerrarTerminadas(true);
            for (Servicio s : new ArrayList<>(servicios.values())) {
                ShadowService ss = shadowOf(s.c.get());
                if (!ss.isStoppedBySelf()) continue;
                ReflectionHelpers.setField(ss, "selfStopped", false);
                if (ss.getStopSelfId() <= 0 || ss.getStopSelfId() == s.startId) {
                    s.iniciado = false;
                    if (s.conexiones.isEmpty()) destruir(s);
                    cambio = true;
                }
            }
        }
    }

    private static void lanzar(Intent intent, Activity llamador, int codigo) {
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        if (ri == null || !ri.activityInfo.name.startsWith(PAQUETE)) {
            if (ri == null && intent.getComponent() != null && intent.getComponent().getClassName().startsWith(PAQUETE)) {
                System.err.println("Phone: not in the manifest, not launched: " + intent.getComponent().getClassName());
            }
            Pedido e = new Pedido();
            e.intent = intent;
            e.llamador = llamador;
            e.codigo = codigo;
            ShadowActivity.IntentSenderRequest s = llamador == null ? null : shadowOf(llamador).getLastIntentSenderRequest();
            if (codigo < 0 && s != null && senders.add(s)) {
                e.codigo = s.requestCode;
                e.porSender = true;
            }
            pedidos.add(e);
            return;
        }
        Class<? extends Activity> cls = clase(ri.activityInfo.name).asSubclass(Activity.class);
        int f = intent.getFlags();
        boolean singleTop = (f & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if ((f & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (f & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            for (Pantalla p : pila) p.c.get().finish();
        } else if ((f & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < pila.size(); i++) {
                if (pila.get(i).c.get().getClass() == cls && !pila.get(i).c.get().isFinishing()) {
                    for (int j = pila.size() - 1; j > i; j--) pila.get(j).c.get().finish();
                    if (!singleTop) pila.get(i).c.get().finish();
                    break;
                }
            }
        }
        cerrarTerminadas(false);
        Pantalla tope = pila.isEmpty() ? null : pila.get(pila.size() - 1);
        if (tope != null && tope.estado == 1) {
            tope.c.pause();
            tope.estado = 2;
        }
        if (singleTop && tope != null && tope.c.get().getClass() == cls) {
            tope.c.newIntent(intent);
            mostrarTope();
            return;
        }
        Pantalla p = new Pantalla();
        p.c = Robolectric.buildActivity(cls, intent);
        p.intent = intent;
        p.codigo = codigo;
        p.llamador = codigo >= 0 ? llamador : null;
        if (p.llamador != null) shadowOf(p.c.get()).setCallingActivity(llamador.getComponentName());
        pila.add(p);
        p.c.create();
        if (p.c.get().isFinishing()) {
            cerrarTerminadas(true);
            return;
        }
        p.c.start().postCreate(null).resume().visible();
        p.estado = 1;
        if (tope != null && tope.estado == 2) {
            tope.c.stop();
            tope.estado = 3;
        }
    }

    /** Destroys the finishing activities, returns their results, and shows the new top if mostrar. */
    private static boolean cerrarTerminadas(boolean mostrar) {
        boolean hubo = false;
        for (int i = pila.size() - 1; i >= 0; i--) {
            Pantalla p = pila.get(i);
            Activity a = p.c.get();
            if (!a.isFinishing()) continue;
            hubo = true;
            pila.remove(i);
            if (p.estado == 1) p.c.pause();
            if (p.estado == 1 || p.estado == 2) p.c.stop();
            p.c.destroy();
            if (p.llamador != null && !p.llamador.isDestroyed()) {
                shadowOf(p.llamador).receiveResult(p.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
        }
        if (hubo && mostrar) mostrarTope();
        return hubo;
    }

    private static void mostrarTope() {
        if (pila.isEmpty()) return;
        Pantalla p = pila.get(pila.size() - 1);
        if (p.estado == 3) p.c.restart();
        if (p.estado != 1) p.c.resume();
        p.estado = 1;
    }

    /** A system window over the top activity (a permission prompt) pauses it; answered, it resumes it. */
    public static void systemDialog() {
        Pantalla p = pila.get(pila.size() - 1);
        p.c.pause();
        p.estado = 2;
        pump();
        mostrarTope();
    }

    /** The flags of each registration now of owner's receivers (its inner classes) for that action. */
    public static List<Integer> registrations(String action, Class<?> owner) {
        preparar();
        List<Integer> l = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(action) && w.broadcastReceiver.getClass().getEnclosingClass() == owner) l.add(w.flags);
        }
        return l;
    }

    /** Closes every activity and service of the app (end of a test). */
    public static void shutdown() {
        preparar();
        // a push connection still being made would outlive the phone and take over the next one's
        waitFor(() -> service(MqttServiceTest.class) == null
                || (int) ReflectionHelpers.getField(service(MqttServiceTest.class), "status") != 0, 10000);
        apagando = true;
        for (Pantalla p : pila) p.c.get().finish();
        cerrarTerminadas(false);
        for (Servicio s : new ArrayList<>(servicios.values())) destruir(s);
        shadowOf(Looper.getMainLooper()).idle();
        pedidos.clear();
    }

    /** The texts on screen: every shown TextView's (buttons and edit fields too), top-down. */
    public static List<String> texts(View v) {
        List<String> l = new ArrayList<>();
        if (v == null || v.getVisibility() != View.VISIBLE) return l;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) l.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return l;
    }

    // ---- services ----

    private static Servicio servicio(Intent intent, boolean crear) {
        preparar();
        String nombre = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        Servicio s = nombre == null ? null : servicios.get(nombre);
        if (s == null && crear && nombre != null && !apagando) {
            s = new Servicio();
            s.c = Robolectric.buildService(clase(nombre).asSubclass(Service.class), intent);
            servicios.put(nombre, s);
            s.c.create();
        }
        return s;
    }

    private static void iniciar(Intent intent) {
        Servicio s = servicio(intent, true);
        if (s == null) return;
        s.iniciado = true;
        s.c.get().onStartCommand(intent, 0, ++s.startId);
    }

    private static void detener(Intent intent) {
        Servicio s = servicio(intent, false);
        if (s == null) return;
        s.iniciado = false;
        if (s.conexiones.isEmpty()) destruir(s);
    }

    private static void vincular(Intent intent, ServiceConnection conn) {
        Servicio s = servicio(intent, true);
        if (s == null) return;
        if (s.binder == null) s.binder = s.c.get().onBind(intent);
        if (!s.conexiones.contains(conn)) s.conexiones.add(conn);
        ComponentName cn = new ComponentName(app, s.c.get().getClass());
        if (s.binder != null) conn.onServiceConnected(cn, s.binder);
        else conn.onNullBinding(cn);
    }

    private static void desvincular(ServiceConnection conn) {
        for (Servicio s : new ArrayList<>(servicios.values())) {
            if (s.conexiones.remove(conn) && s.conexiones.isEmpty()) {
                s.c.unbind();
                if (!s.iniciado) destruir(s);
            }
        }
    }

    private static void destruir(Servicio s) {
        if (!servicios.values().remove(s)) return;
        s.conexiones.clear();
        s.c.destroy();
        // As Android does, the receivers a destroyed service left registered (its inner classes) go with it.
        Set<BroadcastReceiver> suyos = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            try {
                java.lang.reflect.Field f = w.broadcastReceiver.getClass().getDeclaredField("this$0");
                f.setAccessible(true);
                if (f.get(w.broadcastReceiver) == s.c.get()) suyos.add(w.broadcastReceiver);
            } catch (ReflectiveOperationException e) {
                // not an inner class
            }
        }
        for (BroadcastReceiver r : suyos) app.unregisterReceiver(r);
    }

    private static Class<?> clase(String nombre) {
        try {
            return Class.forName(nombre, true, Phone.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- what Play services, other apps, the camera and the job scheduler would do ----

    /** Intents the app sent to other apps that nobody answered yet (browser, camera app, pickers...). */
    public static List<Intent> requests() {
        preparar();
        List<Intent> l = new ArrayList<>();
        for (Pedido e : pedidos) l.add(e.intent);
        return l;
    }

    /**
     * The other app answers the oldest pending request with that action (null: any): the result goes
     * to the activity that asked (startActivityForResult / startIntentSenderForResult). False if none.
     */
    public static boolean answer(String action, int resultCode, Intent data) {
        return answer(i -> action == null || action.equals(i.getAction()), resultCode, data);
    }

    private static boolean answer(Predicate<Intent> cual, int resultCode, Intent data) {
        preparar();
        for (Pedido e : pedidos) {
            if (!cual.test(e.intent)) continue;
            pedidos.remove(e);
            if (e.codigo >= 0 && e.llamador != null && !e.llamador.isDestroyed()) {
                if (e.porSender) shadowOf(e.llamador).internalCallDispatchActivityResult(null, e.codigo, resultCode, data);
                else shadowOf(e.llamador).receiveResult(e.intent, resultCode, data);
            }
            pump();
            return true;
        }
        return false;
    }

    /** Google's account picker returns this account to the pending Google Sign-In request. */
    public static boolean signInGoogle(String id, String email) {
        GoogleSignInAccount cuenta = GoogleSignInAccount.zaa(id, null, email, email, null, null, null, Long.MAX_VALUE / 1000, id, new HashSet<>());
        Intent data = new Intent().putExtra("googleSignInAccount", cuenta);
        return answer(i -> i.getComponent() != null && i.getComponent().getClassName().endsWith(".SignInHubActivity"), Activity.RESULT_OK, data);
    }

    /** The phone-number hint picker returns this number to the pending request. */
    public static boolean pickPhoneNumber(String number) {
        Intent data = new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder(number).build());
        return answer("com.google.android.gms.auth.api.credentials.PICKER", Activity.RESULT_OK, data);
    }

    /** Play services' SMS Retriever got this SMS: the SMS_RETRIEVED broadcast. */
    public static void deliverSms(String text) {
        preparar();
        Intent i = new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        i.putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(CommonStatusCodes.SUCCESS));
        i.putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", text);
        app.sendBroadcast(i);
        pump();
    }

    /** Runs every pending JobScheduler job now (each job once); returns how many ran. */
    public static int runJobs() {
        preparar();
        JobScheduler js = app.getSystemService(JobScheduler.class);
        List<JobInfo> jobs = js.getAllPendingJobs();
        for (JobInfo j : jobs) {
            js.cancel(j.getId());
            ServiceController<? extends Service> c = Robolectric.buildService(clase(j.getService().getClassName()).asSubclass(Service.class)).create();
            if (!((JobService) c.get()).onStartJob(null)) c.destroy();
        }
        pump();
        return jobs.size();
    }

    /** The camera sees a grey image (luminance, width x height); returns how many analyzers got it. */
    public static int supplyFrame(byte[] luma, int width, int height) {
        int n = ProcessCameraProvider.supplyFrame(new Frame(luma, width, height), 0);
        pump();
        return n;
    }

    /** The camera sees this QR code. */
    public static int supplyQr(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            byte[] luma = new byte[400 * 400];
            for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) luma[y * 400 + x] = (byte) (m.get(x, y) ? 0 : 255);
            return supplyFrame(luma, 400, 400);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A YUV_420_888 camera frame: the given luminance, neutral colour. */
    static class Frame extends Image {
        private final int w, h;
        private final Plane[] planos;

        Frame(byte[] luma, int w, int h) {
            this.w = w;
            this.h = h;
            byte[] croma = new byte[(w / 2) * (h / 2)];
            Arrays.fill(croma, (byte) 128);
            planos = new Plane[] {plano(luma, w), plano(croma, w / 2), plano(croma, w / 2)};
        }

        private static Plane plano(byte[] b, int stride) {
            return new Plane() {
                @Override public int getRowStride() { return stride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(b); }
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return w; }
        @Override public int getHeight() { return h; }
        @Override public long getTimestamp() { return System.nanoTime(); }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planos; }
        @Override public void close() { }
    }
}
