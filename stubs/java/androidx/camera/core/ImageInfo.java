// Stand-in for CameraX's ImageInfo: CameraX needs a camera device, which Robolectric doesn't have.
// What the stand-in camera says about one frame.
package androidx.camera.core;

public final class ImageInfo {

    private final int rotationDegrees;

    ImageInfo(int rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
