/*
 * Stand-in for CameraX (androidx.camera), which is served but needs a camera device, and these
 * machines have none. A plain view: nothing renders the preview here.
 */
package androidx.camera.view;

import android.content.Context;
import android.view.View;
import androidx.camera.core.Preview;

public class PreviewView extends View {
    public enum ScaleType { FILL_CENTER }

    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() { };

    public PreviewView(Context context) {
        super(context);
    }

    public void setScaleType(ScaleType scaleType) {
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }
}
