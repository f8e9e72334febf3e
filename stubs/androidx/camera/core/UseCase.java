/*
 * Stand-in for CameraX (androidx.camera), which is served but needs a camera device, and these
 * machines have none. Base of the use cases that bindToLifecycle takes.
 */
package androidx.camera.core;

public abstract class UseCase {
}
