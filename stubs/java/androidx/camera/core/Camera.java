// Stand-in for CameraX's Camera: CameraX needs a camera device, which Robolectric doesn't have.
// What ProcessCameraProvider.bindToLifecycle returns.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();
}
