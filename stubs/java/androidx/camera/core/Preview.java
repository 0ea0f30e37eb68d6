// Stand-in for CameraX's Preview: CameraX needs a camera device, which Robolectric doesn't have.
// Keeps the surface provider it is given; nothing is shown.
package androidx.camera.core;

public final class Preview extends UseCase {

    /** The real one is asked for surfaces to draw on; the stand-in never draws. */
    public interface SurfaceProvider {
    }

    private final int targetRotation;
    private SurfaceProvider surfaceProvider;

    private Preview(int targetRotation) {
        this.targetRotation = targetRotation;
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    /** Stand-in only: the provider given to setSurfaceProvider. */
    public SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public int getTargetRotation() {
        return targetRotation;
    }

    public static final class Builder {
        private int targetRotation;

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public Preview build() {
            return new Preview(targetRotation);
        }
    }
}
