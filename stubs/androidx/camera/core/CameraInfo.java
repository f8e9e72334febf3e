/*
 * Stand-in for CameraX (androidx.camera), which is served but needs a camera device, and these
 * machines have none.
 */
package androidx.camera.core;

public final class CameraInfo {
    private final CameraControl control;

    CameraInfo(CameraControl control) {
        this.control = control;
    }

    /** 1 (on) or 0 (off), as CameraX's TorchState. */
    public int getTorchState() {
        return control.torch ? 1 : 0;
    }
}
