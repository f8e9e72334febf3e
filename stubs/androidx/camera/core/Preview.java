/*
 * Stand-in for CameraX (androidx.camera), which is served but needs a camera device, and these
 * machines have none. Nothing renders the preview here.
 */
package androidx.camera.core;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
