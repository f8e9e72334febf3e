/*
 * Stand-in for CameraX (androidx.camera), which is served but needs a camera device, and these
 * machines have none. A bound camera: its control sets the torch state that its info reports.
 */
package androidx.camera.core;

public final class Camera {
    private final CameraControl control = new CameraControl();
    private final CameraInfo info = new CameraInfo(control);

    public CameraControl getCameraControl() {
        return control;
    }

    public CameraInfo getCameraInfo() {
        return info;
    }
}
