/*
 * Stand-in for CameraX (androidx.camera), which is served but needs a camera device, and these
 * machines have none.
 */
package androidx.camera.core;

public final class ImageInfo {
    public int getRotationDegrees() {
        return 0;
    }
}
