// Stand-in for CameraX's UseCase: CameraX needs a camera device, which Robolectric doesn't have.
// What ProcessCameraProvider binds.
package androidx.camera.core;

public abstract class UseCase {

    UseCase() {
    }
}
