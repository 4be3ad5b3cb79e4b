package com.prirorio.nightmode;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * The phone that the tests run the app on, set up before an activity is built as a real one has
 * it: OpenGL ES 2, a back camera (id 0) and a front camera (id 1) that zoom, camera permission and
 * the public Pictures folder on external storage.
 */
final class Device {

    /** The camera whose parameters the app read last. */
    static Camera camera;

    @Implements(Camera.class)
    public static class ZoomCamera extends ShadowCamera {
        @RealObject
        private Camera real;

        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            if (parameters.get("max-zoom") == null) {
                parameters.set("zoom-supported", "true");
                parameters.set("max-zoom", "4");
                parameters.set("zoom-ratios", "100,150,200,250,300");
                parameters.set("zoom", "0");
            }
            camera = real;
            return parameters;
        }

        /** Set, the cameras are in use by another app and do not open. */
        static boolean busy;

        @Implementation
        protected static Camera open(int id) {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(id);
        }
    }

    static Application setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf(app.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gl);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps the roots of an earlier test's storage folder
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        camera = null;
        ZoomCamera.busy = false;
        return app;
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    static File album() {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                RuntimeEnvironment.getApplication().getString(R.string.app_name));
        album.mkdirs();
        return album;
    }

    /** A photo of one colour in the album, last modified at the given time. */
    static File photo(String name, int width, int height, int color, long modified) throws Exception {
        File file = new File(album(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        file.setLastModified(modified);
        return file;
    }

    /** A private field of a library object, where only it holds a result. */
    static Object read(Object object, String name) {
        return org.robolectric.util.ReflectionHelpers.getField(object, name);
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void waitFor(java.util.function.BooleanSupplier condition, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }
}
