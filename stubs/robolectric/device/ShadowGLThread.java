// Stand-in for the device's GL thread behind android.opengl.GLSurfaceView (see README), a
// Robolectric shadow active in every test run (robolectric.properties). The renderer runs on a
// thread of its own: each requestRender wakes it to call onSurfaceCreated once, onSurfaceChanged
// when the view's size changed, then onDrawFrame. No EGL surface or GPU is behind it, so every
// frame read back is blank; render modes, pausing and queueEvent are left out.
package device;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.concurrent.Semaphore;

@Implements(GLSurfaceView.class)
public class ShadowGLThread extends ShadowGLSurfaceView {

    @RealObject
    private GLSurfaceView view;
    private final Semaphore requests = new Semaphore(0);

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        Thread thread = new Thread(() -> render(renderer), "GLThread stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
        requests.release();
    }

    private void render(GLSurfaceView.Renderer renderer) {
        int width = -1;
        int height = -1;
        while (true) {
            requests.acquireUninterruptibly();
            requests.drainPermits();
            if (width < 0) {
                renderer.onSurfaceCreated(null, null);
            }
            if (view.getWidth() != width || view.getHeight() != height) {
                width = view.getWidth();
                height = view.getHeight();
                renderer.onSurfaceChanged(null, width, height);
            }
            renderer.onDrawFrame(null);
        }
    }
}
