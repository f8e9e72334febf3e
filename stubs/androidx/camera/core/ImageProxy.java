/*
 * Stand-in for CameraX (androidx.camera), which is served but needs a camera device, and these
 * machines have none. One frame, whole and upright; closing it lets the camera hand on the next.
 */
package androidx.camera.core;

import android.graphics.Rect;
import android.media.Image;

public final class ImageProxy implements AutoCloseable {
    private final Image image;
    private Runnable onClose;

    ImageProxy(Image image, Runnable onClose) {
        this.image = image;
        this.onClose = onClose;
    }

    public Image getImage() {
        return image;
    }

    public Rect getCropRect() {
        return new Rect(0, 0, image.getWidth(), image.getHeight());
    }

    public ImageInfo getImageInfo() {
        return new ImageInfo();
    }

    @Override
    public synchronized void close() {
        if (onClose != null) {
            onClose.run();
            onClose = null;
        }
    }
}
