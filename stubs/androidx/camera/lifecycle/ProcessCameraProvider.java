/*
 * Stand-in for CameraX (androidx.camera), which is served but needs a camera device, and these
 * machines have none. The provider is ready at once; binding starts the camera's frames for the
 * image analysis (see ImageAnalysis), unbindAll stops them.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private final List<ImageAnalysis> bound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return INSTANCE;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return INSTANCE;
            }
        };
    }

    /**
     * The selector is ignored here, and only image analyses start; a Preview gets nothing. Each
     * call returns a new Camera with its torch off, whereas CameraX opens the camera that the
     * selector picks.
     */
    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases)
            throws IOException {
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                ImageAnalysis analysis = (ImageAnalysis) useCase;
                analysis.bind(owner);
                bound.add(analysis);
            }
        }
        return new Camera();
    }

    public synchronized void unbindAll() {
        for (ImageAnalysis analysis : bound) {
            analysis.unbind();
        }
        bound.clear();
    }
}
