// Stand-in for the device's EGL driver behind GPUImage's off-screen PixelBuffer (see README), a
// Robolectric shadow active in every test run (robolectric.properties). eglChooseConfig finds one
// config; every other EGL call stays Robolectric's no-op, so no context or surface is made and
// what is read back is blank. It takes hold only under EGLTestRunner.
package device;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class ShadowEGL {

    @Implementation
    protected boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
        count[0] = 1;
        return true;
    }
}
