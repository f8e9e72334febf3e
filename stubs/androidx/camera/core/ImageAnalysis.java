/*
 * Stand-in for CameraX (androidx.camera), which is served but needs a camera device, and these
 * machines have none. The device here films one picture, the file that the system property
 * "camera.picture" names (no picture, no frames): while the analysis is bound with an analyzer
 * set and the owner's lifecycle is at least STARTED, it hands the analyzer, on the analyzer's
 * executor, YUV_420_888 frames of that picture, the next one only after the previous one was
 * closed (STRATEGY_KEEP_ONLY_LATEST).
 */
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Size;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    private static final long FRAME_MILLIS = 33;
    private static final ScheduledExecutorService CAMERA = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "camera");
        thread.setDaemon(true);
        return thread;
    });

    public interface Analyzer {
        void analyze(ImageProxy image);

        default Size getDefaultTargetResolution() {
            return null;
        }
    }

    private volatile Executor executor;
    private volatile Analyzer analyzer;
    private volatile boolean frameOpen;
    private ScheduledFuture<?> filming;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        analyzer = null;
    }

    /** Called by ProcessCameraProvider.bindToLifecycle: the camera starts filming for the owner. */
    public synchronized void bind(LifecycleOwner owner) throws IOException {
        String picture = System.getProperty("camera.picture");
        if (picture == null || filming != null) {
            return;
        }
        BufferedImage image = ImageIO.read(new File(picture));
        if (image == null) {
            throw new IOException("not a picture: " + picture);
        }
        int width = image.getWidth() & ~1;
        int height = image.getHeight() & ~1;
        byte[][] planes = yuvPlanes(image, width, height);
        filming = CAMERA.scheduleWithFixedDelay(() -> {
            Analyzer target = analyzer;
            if (target == null || frameOpen || !owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                return;
            }
            frameOpen = true;
            ImageProxy frame = new ImageProxy(new Frame(width, height, planes), () -> frameOpen = false);
            try {
                executor.execute(() -> target.analyze(frame));
            } catch (RuntimeException stopped) {
                frameOpen = false;
            }
        }, 0, FRAME_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Called by ProcessCameraProvider.unbindAll: no frames after this. */
    public synchronized void unbind() {
        if (filming != null) {
            filming.cancel(false);
            filming = null;
        }
    }

    /** Y from the picture's luminance, then V and U interleaved (pixel stride 2) per 2x2 block. */
    private static byte[][] yuvPlanes(BufferedImage image, int width, int height) {
        byte[] y = new byte[width * height];
        byte[] vu = new byte[width * height / 2];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int rgb = image.getRGB(col, row);
                int r = (rgb >> 16) & 0xff;
                int g = (rgb >> 8) & 0xff;
                int b = rgb & 0xff;
                y[row * width + col] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if (row % 2 == 0 && col % 2 == 0) {
                    int at = row / 2 * width + col;
                    vu[at] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    vu[at + 1] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        return new byte[][] {y, vu};
    }

    private static final class Frame extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        Frame(int width, int height, byte[][] yuv) {
            this.width = width;
            this.height = height;
            byte[] vu = yuv[1];
            planes = new Plane[] {
                new FramePlane(ByteBuffer.wrap(yuv[0]), width, 1),
                new FramePlane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), width, 2),
                new FramePlane(ByteBuffer.wrap(vu, 0, vu.length - 1).slice(), width, 2),
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return System.nanoTime();
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }

    private static final class FramePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        FramePlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }

    public static final class Builder {
        /**
         * The size is ignored in this stub: frames keep the picture's size, with each side rounded
         * down to even, whereas CameraX picks an output resolution near the requested one.
         */
        public Builder setTargetResolution(Size size) {
            return this;
        }

        /**
         * The strategy is ignored in this stub: whatever is asked, no frame is handed on while the
         * previous one is still open, whereas CameraX applies the strategy chosen.
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
