// Stand-in for CameraX's ImageProxy: CameraX needs a camera device, which Robolectric doesn't have.
// One frame of the stand-in camera over an android.media.Image; close() closes the Image and lets
// the ImageAnalysis hand over the next frame.
package androidx.camera.core;

import android.media.Image;

public final class ImageProxy implements AutoCloseable {

    private final Image image;
    private final ImageInfo imageInfo;
    private boolean cerrado;
    Runnable alCerrar;

    /** Stand-in only: the camera device (ProcessCameraProvider.supplyFrame) wraps its frames so. */
    public ImageProxy(Image image, int rotationDegrees) {
        this.image = image;
        this.imageInfo = new ImageInfo(rotationDegrees);
    }

    public Image getImage() {
        return image;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    @Override
    public void close() {
        Runnable avisar;
        synchronized (this) {
            if (cerrado) return;
            cerrado = true;
            avisar = alCerrar;
        }
        image.close();
        if (avisar != null) {
            avisar.run();
        }
    }
}
