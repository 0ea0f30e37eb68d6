package ar.com.ixmerix.remisandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import central.Central;

/**
 * The README's start command: starts the central stand-in, then the app as Android would on a
 * phone (launcher intent on main.Start) under Robolectric through Phone. Each new screen is saved
 * to target/screens/NN-ClassName.png (Robolectric's native graphics, where its native runtime
 * exists for this machine) and its texts are printed. Meanwhile the central's console reads
 * standard input: "<imei> <message>" sends a central message to the phone.
 * -Dphone.seconds=N stops after N seconds; otherwise it runs until the app closes (or Ctrl-C).
 */
public class PhoneMain {
    public static void main(String[] args) throws Exception {
        Central central;
        try {
            central = Central.start();
        } catch (IllegalStateException e) {
            // e.g. one started by hand (java central.Central) already holds the ports: the app uses that one
            System.out.println("phone: no central stand-in started here (" + e.getMessage() + "); using the running one");
            central = null;
        }
        if (central != null) consola(central);
        String arch = System.getProperty("os.arch").replace("amd64", "x86_64");
        String os = System.getProperty("os.name").toLowerCase().contains("mac") ? "mac" : "linux";
        if (PhoneMain.class.getResource("/native/" + os + "/" + arch + "/librobolectric-nativeruntime."
                + (os.equals("mac") ? "dylib" : "so")) != null) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        } else {
            System.out.println("phone: no Robolectric native graphics for " + os + "/" + arch + ": texts only, no screenshots");
        }
        System.out.println("phone: imei " + Phone.ANDROID_ID + (central == null ? "" : "; console: '<imei> <message>' sends a central message"));
        Result r = JUnitCore.runClasses(Run.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        if (central != null) central.stop();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The central's operator console on standard input: "<imei> <message>". */
    private static void consola(Central central) {
        Thread t = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) {
                    int i = l.trim().indexOf(' ');
                    if (i > 0) central.send(l.trim().substring(0, i), l.trim().substring(i + 1).trim());
                    else if (!l.isBlank()) System.out.println("console: <imei> <message>");
                }
            } catch (Exception e) {
                System.out.println("console: " + e);
            }
        }, "consola");
        t.setDaemon(true);
        t.start();
    }

    /** The phone itself, inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-hdpi")
    public static class Run {
        @Test
        public void run() throws Exception {
            File dir = new File("target/screens");
            dir.mkdirs();
            for (File f : dir.listFiles()) f.delete();
            long segundos = Long.getLong("phone.seconds", 0);
            long fin = segundos > 0 ? System.currentTimeMillis() + segundos * 1000 : Long.MAX_VALUE;
            long jobs = System.currentTimeMillis();
            Set<Activity> vistas = Collections.newSetFromMap(new IdentityHashMap<>());
            Phone.startApp();
            while (System.currentTimeMillis() < fin) {
                Phone.idle(200);
                Activity a = Phone.current();
                if (a == null) {
                    System.out.println("phone: the app closed");
                    break;
                }
                if (vistas.add(a)) {
                    Phone.idle(500);
                    if (a == Phone.current()) pantalla(a, dir, vistas.size());
                }
                if (System.currentTimeMillis() - jobs > 60000) {
                    jobs = System.currentTimeMillis();
                    Phone.runJobs();
                }
            }
            Phone.shutdown();
        }

        /** Prints the texts of the screen (and of a dialog shown over it) and saves its picture. */
        private static void pantalla(Activity a, File dir, int n) throws Exception {
            View v = a.getWindow().getDecorView();
            Dialog d = ShadowDialog.getLatestDialog();
            Context k = d != null && d.isShowing() ? d.getContext() : null;
            while (k instanceof ContextWrapper && k != a) k = ((ContextWrapper) k).getBaseContext();
            View dv = k == a ? d.getWindow().getDecorView() : null;
            String nombre = String.format("%02d-%s", n, a.getClass().getSimpleName());
            System.out.println("== screen " + nombre + ": " + String.join(" | ", Phone.texts(v)));
            if (dv != null) System.out.println("   dialog: " + String.join(" | ", Phone.texts(dv)));
            if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode")) || v.getWidth() == 0) return;
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.draw(c);
            if (dv != null && dv.getWidth() > 0) {
                c.drawColor(0x99000000);
                c.translate((v.getWidth() - dv.getWidth()) / 2f, (v.getHeight() - dv.getHeight()) / 2f);
                dv.draw(c);
            }
            try (FileOutputStream o = new FileOutputStream(new File(dir, nombre + ".png"))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("   saved target/screens/" + nombre + ".png");
        }
    }
}
