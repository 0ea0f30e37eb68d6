// Stand-in for CameraX's ImageCapture: CameraX needs a camera device, which Robolectric doesn't
// have. Keeps the flash mode it is given (1 on, 2 off, the default); no picture is taken.
package androidx.camera.core;

public final class ImageCapture extends UseCase {

    private volatile int flashMode = 2;

    private ImageCapture() {
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public static final class Builder {
        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
