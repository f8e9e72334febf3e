/*
 * Stand-in for CameraX (androidx.camera), which is served but needs a camera device, and these
 * machines have none. The one camera device serves every lens.
 */
package androidx.camera.core;

public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    public static final class Builder {
        public Builder requireLensFacing(int lensFacing) {
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
