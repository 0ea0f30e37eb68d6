// Stand-in for CameraX's ImageAnalysis: CameraX needs a camera device, which Robolectric doesn't
// have. Frames come from the stand-in camera (ProcessCameraProvider.supplyFrame) and reach the
// analyzer on its executor one at a time, with CameraX's default keep-only-latest strategy: while
// the analyzer holds a frame open, only the newest frame that arrives is kept (older ones are
// closed) and it is handed over when the open one is closed.
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final int targetRotation;
    private Executor executor;
    private Analyzer analyzer;
    private ImageProxy abierto;
    private ImageProxy pendiente;

    private ImageAnalysis(int targetRotation) {
        this.targetRotation = targetRotation;
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public int getTargetRotation() {
        return targetRotation;
    }

    /**
     * Stand-in only: the camera device hands a frame over. Without an analyzer the frame is closed
     * and dropped.
     */
    public void deliverFrame(final ImageProxy frame) {
        final Analyzer destino;
        final Executor ejecutor;
        ImageProxy descartado = null;
        synchronized (this) {
            if (analyzer == null) {
                descartado = frame;
                destino = null;
                ejecutor = null;
            } else if (abierto != null) {
                descartado = pendiente;
                pendiente = frame;
                destino = null;
                ejecutor = null;
            } else {
                abierto = frame;
                frame.alCerrar = () -> cerrado(frame);
                destino = analyzer;
                ejecutor = executor;
            }
        }
        if (descartado != null) {
            descartado.close();
        }
        if (destino != null) {
            ejecutor.execute(() -> destino.analyze(frame));
        }
    }

    private void cerrado(ImageProxy frame) {
        ImageProxy siguiente;
        synchronized (this) {
            if (abierto != frame) return;
            abierto = null;
            siguiente = pendiente;
            pendiente = null;
        }
        if (siguiente != null) {
            deliverFrame(siguiente);
        }
    }

    public static final class Builder {
        private int targetRotation;

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetRotation);
        }
    }
}
