// Stand-in for CameraX's CameraControl: CameraX needs a camera device, which Robolectric doesn't
// have. The stand-in camera keeps the torch state (ProcessCameraProvider.isTorchEnabled) but lights
// nothing.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> enableTorch(boolean torch);
}
