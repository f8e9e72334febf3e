/*
 * Stand-in for CameraX (androidx.camera), which is served but needs a camera device, and these
 * machines have none.
 */
package androidx.camera.core;

public final class CameraControl {
    volatile boolean torch;

    public void enableTorch(boolean torch) {
        this.torch = torch;
    }
}
