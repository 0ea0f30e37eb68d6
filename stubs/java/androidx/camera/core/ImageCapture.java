// Stand-in for CameraX's ImageCapture: CameraX needs a camera device, which Robolectric doesn't
// have. Keeps the flash mode it is given (FLASH_MODE_OFF by default); no picture is taken.
package androidx.camera.core;

public final class ImageCapture extends UseCase {

    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    private volatile int flashMode = FLASH_MODE_OFF;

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
