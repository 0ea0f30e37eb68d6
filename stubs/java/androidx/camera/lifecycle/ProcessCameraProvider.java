// Stand-in for CameraX's ProcessCameraProvider: CameraX needs a camera device, which Robolectric
// doesn't have. It also plays the device: one camera whose frames are whatever a test supplies
// through supplyFrame. Use cases stay bound until unbound; as in CameraX, the camera works for them
// only while their lifecycle is at least STARTED, and a destroyed lifecycle drops them. Preview,
// torch and flash are kept, not acted on; the torch goes off when nothing is bound (camera closed).
package androidx.camera.lifecycle;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProcessCameraProvider {

    private static ProcessCameraProvider instancia;

    private final Context aplicacion;
    private final Map<UseCase, LifecycleOwner> vinculados = new LinkedHashMap<>();
    private volatile boolean linterna;

    private final CameraControl control = new CameraControl() {
        @Override
        public ListenableFuture<Void> enableTorch(boolean torch) {
            linterna = torch;
            ResolvableFuture<Void> hecho = ResolvableFuture.create();
            hecho.set(null);
            return hecho;
        }
    };

    private final Camera camara = () -> control;

    private ProcessCameraProvider(Context aplicacion) {
        this.aplicacion = aplicacion;
    }

    /**
     * One provider per application (a test's new Application gets a new one). As in CameraX, the
     * future is not done on return: it completes on a later main-looper message, so a listener added
     * in onResume runs after the activity's views are laid out.
     */
    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        Context aplicacion = context.getApplicationContext();
        if (instancia == null || instancia.aplicacion != aplicacion) {
            instancia = new ProcessCameraProvider(aplicacion);
        }
        final ProcessCameraProvider proveedor = instancia;
        final ResolvableFuture<ProcessCameraProvider> futuro = ResolvableFuture.create();
        new Handler(Looper.getMainLooper()).post(() -> futuro.set(proveedor));
        return futuro;
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        synchronized (vinculados) {
            for (UseCase useCase : useCases) {
                vinculados.put(useCase, owner);
            }
        }
        return camara;
    }

    public void unbind(UseCase... useCases) {
        synchronized (vinculados) {
            for (UseCase useCase : useCases) {
                vinculados.remove(useCase);
            }
            if (vinculados.isEmpty()) {
                linterna = false;
            }
        }
    }

    public void unbindAll() {
        synchronized (vinculados) {
            vinculados.clear();
            linterna = false;
        }
    }

    /**
     * Stand-in only: the camera takes a frame (a YUV android.media.Image; plane 0 is what the
     * barcode scanner reads). Every bound ImageAnalysis whose lifecycle is at least STARTED gets it
     * as an ImageProxy with that rotation, on its analyzer's executor. Does nothing before
     * getInstance. Returns how many analyses got the frame.
     */
    public static int supplyFrame(Image image, int rotationDegrees) {
        ProcessCameraProvider proveedor;
        synchronized (ProcessCameraProvider.class) {
            proveedor = instancia;
        }
        if (proveedor == null) return 0;
        List<ImageAnalysis> destinos = new ArrayList<>();
        synchronized (proveedor.vinculados) {
            Iterator<Map.Entry<UseCase, LifecycleOwner>> it = proveedor.vinculados.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UseCase, LifecycleOwner> entrada = it.next();
                Lifecycle.State estado = entrada.getValue().getLifecycle().getCurrentState();
                if (estado == Lifecycle.State.DESTROYED) {
                    it.remove();
                } else if (entrada.getKey() instanceof ImageAnalysis && estado.isAtLeast(Lifecycle.State.STARTED)) {
                    destinos.add((ImageAnalysis) entrada.getKey());
                }
            }
        }
        for (ImageAnalysis analisis : destinos) {
            analisis.deliverFrame(new ImageProxy(image, rotationDegrees));
        }
        return destinos.size();
    }

    /** Stand-in only: whether the torch is on (last enableTorch since the camera opened). */
    public static boolean isTorchEnabled() {
        ProcessCameraProvider proveedor;
        synchronized (ProcessCameraProvider.class) {
            proveedor = instancia;
        }
        return proveedor != null && proveedor.linterna;
    }

    /** Stand-in only: the use cases bound now, in binding order (e.g. to read ImageCapture's flash mode). */
    public static List<UseCase> getBoundUseCases() {
        ProcessCameraProvider proveedor;
        synchronized (ProcessCameraProvider.class) {
            proveedor = instancia;
        }
        if (proveedor == null) return new ArrayList<>();
        synchronized (proveedor.vinculados) {
            return new ArrayList<>(proveedor.vinculados.keySet());
        }
    }
}
