package com.prirorio.nightmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirorio.nightmode.utils.FileManager;
import com.prirorio.nightmode.utils.GPUImageMonochromeFilter;
import com.prirorio.nightmode.utils.GPUImageThermalFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ZoomCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
    }

    private MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        return activity;
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private GPUImageView preview() {
        return (GPUImageView) ((ViewGroup) view(R.id.layRoot)).getChildAt(0);
    }

    private List<GPUImageFilter> chain() {
        return ((GPUImageFilterGroup) preview().getFilter()).getFilters();
    }

    private float exposure() throws Exception {
        for (GPUImageFilter filter : chain()) {
            if (filter instanceof GPUImageExposureFilter) {
                return (float) Device.read(filter, "mExposure");
            }
        }
        throw new AssertionError("no exposure filter");
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    private static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** C1: the launcher opens the camera screen full-screen with the newest photo as thumbnail. */
    @Test
    public void startOpensCameraScreen() throws Exception {
        Device.photo("1.jpg", 20, 20, Color.RED, 1_000_000L);
        Device.photo("2.jpg", 40, 20, Color.BLUE, 2_000_000L);
        start();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(shadowOf(Device.camera).isReleased());
        assertTrue(view(R.id.btnColorCamera).isSelected());
        assertTrue(view(R.id.btnThermalOff).isSelected());
        assertTrue(chain().get(1) instanceof GPUImageSaturationFilter);
        assertEquals(View.VISIBLE, view(R.id.layZoom).getVisibility());
        assertEquals(4, ((SeekBar) view(R.id.seekBarZoom)).getMax());
        ImageView gallery = view(R.id.imgGallery);
        waitFor(() -> gallery.getDrawable() != null, 5000);
        BitmapDrawable thumbnail = (BitmapDrawable) gallery.getDrawable();
        assertEquals(2, thumbnail.getBitmap().getWidth() / thumbnail.getBitmap().getHeight());
    }

    /** C3, C4: colour drives saturation through its slider; green hides it. */
    @Test
    public void colourAndGreenModes() throws Exception {
        start();
        click(R.id.btnGreen);
        assertTrue(chain().get(0) instanceof GPUImageMonochromeFilter);
        assertEquals(View.GONE, view(R.id.layColor).getVisibility());
        assertTrue(view(R.id.btnGreen).isSelected());
        assertFalse(view(R.id.btnColorCamera).isSelected());

        click(R.id.btnColorCamera);
        assertEquals(View.VISIBLE, view(R.id.layColor).getVisibility());
        ((SeekBar) view(R.id.seekBarColor)).setProgress(100);
        assertEquals(2.0f, (float) Device.read(chain().get(1), "mSaturation"), 0.001f);
        ((SeekBar) view(R.id.seekBarColor)).setProgress(50);
        assertEquals(1.0f, (float) Device.read(chain().get(1), "mSaturation"), 0.001f);
    }

    /** C5: the thermal row picks A, B or back to the last of colour and green. */
    @Test
    public void thermalModes() throws Exception {
        start();
        click(R.id.btnGreen);
        click(R.id.btnThermal);
        assertEquals(View.VISIBLE, view(R.id.layThermalButtons).getVisibility());

        click(R.id.btnThermalA);
        assertEquals(View.INVISIBLE, view(R.id.layThermalButtons).getVisibility());
        assertTrue(chain().get(0) instanceof GPUImageThermalFilter);
        assertFalse(chain().get(1) instanceof GPUImageSaturationFilter);
        assertEquals(R.drawable.ic_a, shadowOf(((ImageView) view(R.id.icThermalState)).getDrawable()).getCreatedFromResId());
        assertFalse(view(R.id.btnGreen).isSelected());

        click(R.id.btnThermalB);
        assertTrue(chain().get(0) instanceof GPUImageThermalFilter);
        assertEquals(0f, (float) Device.read(chain().get(1), "mSaturation"), 0f);
        assertEquals(R.drawable.ic_b, shadowOf(((ImageView) view(R.id.icThermalState)).getDrawable()).getCreatedFromResId());

        click(R.id.btnThermalOff);
        assertTrue(chain().get(0) instanceof GPUImageMonochromeFilter);
        assertTrue(view(R.id.btnGreen).isSelected());
        assertEquals(R.drawable.ic_off, shadowOf(((ImageView) view(R.id.icThermalState)).getDrawable()).getCreatedFromResId());
    }

    /** C6: the exposure slider drives the active chain's exposure filter. */
    @Test
    public void exposureSliderDrivesActiveChain() throws Exception {
        start();
        click(R.id.btnThermal);
        click(R.id.btnThermalA);
        assertEquals(0f, exposure(), 0f);
        ((SeekBar) view(R.id.seekBarExposure)).setProgress(50);
        assertEquals(1.0f, exposure(), 0.001f);
    }

    /** C7: the zoom slider zooms the camera and shows the ratio. */
    @Test
    public void zoomSliderZoomsCamera() {
        start();
        ((SeekBar) view(R.id.seekBarZoom)).setProgress(3);
        assertEquals(3, Device.camera.getParameters().getZoom());
        assertEquals("x 2.5", ((TextView) view(R.id.txtZoom)).getText().toString());
    }

    /** C8: with storage allowed, capture and the volume keys go on to GPUImage without asking. */
    @Test
    public void photoCaptureGoesToGpuImage() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        click(R.id.btnCapture);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(View.GONE, view(R.id.layInfo).getVisibility());
        assertFalse(activity.isFinishing());
    }

    /** C9: the timer row picks 3 s, the countdown runs and captures at its end. */
    @Test
    public void selfTimerCapturesAtEnd() throws Exception {
        start();
        click(R.id.btnTimer);
        LinearLayout layTimer = view(R.id.layTimer);
        assertEquals(View.VISIBLE, layTimer.getVisibility());
        assertEquals(7, layTimer.getChildCount());
        layTimer.getChildAt(1).performClick();
        assertTrue(layTimer.getChildAt(1).isSelected());
        assertFalse(layTimer.getChildAt(0).isSelected());

        click(R.id.btnCapture);
        TextView txtTimer = view(R.id.txtTimer);
        assertEquals("00:03", txtTimer.getText().toString());
        waitFor(() -> txtTimer.getText().toString().equals("00:02"), 3000);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        waitFor(() -> txtTimer.getVisibility() == View.GONE, 6000);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** C9: while counting down, capture captures at once; camera type and switch do nothing. */
    @Test
    public void selfTimerInterruptedByCapture() {
        start();
        click(R.id.btnTimer);
        ((LinearLayout) view(R.id.layTimer)).getChildAt(6).performClick();
        click(R.id.btnCapture);
        assertEquals("00:30", ((TextView) view(R.id.txtTimer)).getText().toString());

        click(R.id.btnChangeCameraType);
        click(R.id.btnSwitchCamera);
        assertEquals(View.INVISIBLE, view(R.id.btnRecord).getVisibility());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        click(R.id.btnCapture);
        assertEquals(View.GONE, view(R.id.txtTimer).getVisibility());
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /** C10: video mode records an .mp4 into the album, counting and blinking meanwhile. */
    @Test
    public void videoRecording() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        start();
        click(R.id.btnChangeCameraType);
        assertEquals(View.VISIBLE, view(R.id.btnRecord).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btnCapture).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.txtDuration).getVisibility());

        GPUImageFilter writer = chain().get(chain().size() - 1);
        assertTrue(writer instanceof GPUImageMovieWriter);
        click(R.id.btnRecord);
        File[] files = Device.album().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{8}_\\d{6}\\.mp4"));
        assertFalse(view(R.id.imgGallery).isEnabled());
        assertFalse(view(R.id.btnGreen).isEnabled());
        assertEquals(View.GONE, view(R.id.btnRefresh).getVisibility());
        waitFor(() -> ((TextView) view(R.id.txtDuration)).getText().toString().equals("00:01"), 3000);
        assertEquals(View.VISIBLE, view(R.id.imgAnim).getVisibility());

        click(R.id.btnRecord);
        assertEquals(files[0].getAbsolutePath(), FileManager.getInstance().getPath(0));
        assertTrue(view(R.id.imgGallery).isEnabled());
        assertTrue(view(R.id.btnChangeCameraType).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.btnRefresh).getVisibility());
    }

    /** C11: the flash button toggles the torch. */
    @Test
    public void flashTogglesTorch() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        start();
        click(R.id.btnFlash);
        assertTrue(view(R.id.btnFlash).isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Device.camera.getParameters().getFlashMode());
        click(R.id.btnFlash);
        assertFalse(view(R.id.btnFlash).isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Device.camera.getParameters().getFlashMode());
    }

    /** C11: a device without flash says so. */
    @Test
    public void flashMissingShowsToast() {
        start();
        click(R.id.btnFlash);
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.btnFlash).isSelected());
    }

    /** C12: switch cycles to the front camera, mirrored, and back. */
    @Test
    public void switchCameraCycles() throws Exception {
        start();
        GPUImageRenderer renderer = (GPUImageRenderer) Device.read(preview().getGPUImage(), "mRenderer");
        assertFalse(renderer.isFlippedHorizontally() || renderer.isFlippedVertically());
        click(R.id.btnSwitchCamera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(renderer.isFlippedHorizontally() || renderer.isFlippedVertically());
        click(R.id.btnSwitchCamera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    /** C12: a device with one camera has no switch. */
    @Test
    public void switchHiddenWithOneCamera() {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        start();
        assertEquals(View.GONE, view(R.id.btnSwitchCamera).getVisibility());
    }

    /** C13: a tap shows the focus ring there, focuses and hides the result after 1 s. */
    @Test
    public void tapToFocus() {
        start();
        long now = SystemClock.uptimeMillis();
        preview().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 150, 0));
        preview().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 102, 151, 0));
        ImageView focus = view(R.id.imgFocus);
        assertEquals(View.VISIBLE, focus.getVisibility());
        assertEquals(102 - focus.getWidth() / 2f, focus.getX(), 0.5f);
        assertEquals(R.drawable.focus, shadowOf(focus.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(Device.camera).hasRequestedAutoFocus());

        shadowOf(Device.camera).invokeAutoFocusCallback(true, Device.camera);
        assertEquals(R.drawable.focus_succeed, shadowOf(focus.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, focus.getVisibility());
    }

    /** C14: refresh reopens the camera unzoomed and resets the sliders and the chain. */
    @Test
    public void refreshResets() throws Exception {
        start();
        ((SeekBar) view(R.id.seekBarZoom)).setProgress(2);
        ((SeekBar) view(R.id.seekBarExposure)).setProgress(40);
        ((SeekBar) view(R.id.seekBarColor)).setProgress(80);
        Camera before = Device.camera;
        GPUImageFilter chainBefore = preview().getFilter();

        click(R.id.btnRefresh);
        assertTrue(shadowOf(before).isReleased());
        assertNotSame(before, Device.camera);
        assertEquals(0, ((SeekBar) view(R.id.seekBarZoom)).getProgress());
        assertEquals(50, ((SeekBar) view(R.id.seekBarColor)).getProgress());
        assertEquals(0, ((SeekBar) view(R.id.seekBarExposure)).getProgress());
        assertNotSame(chainBefore, preview().getFilter());
        assertEquals(0f, exposure(), 0f);
        assertEquals(1.0f, (float) Device.read(chain().get(1), "mSaturation"), 0.001f);
    }

    /** C15: refused storage shows why; its button opens the app's settings; Back hides it first. */
    @Test
    public void permissionInfo() {
        start();
        click(R.id.btnCapture);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, view(R.id.layInfo).getVisibility());
        assertEquals(activity.getString(R.string.capture_permission), ((TextView) view(R.id.txtInfo)).getText().toString());

        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.layInfo).getVisibility());
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.record_permission), ((TextView) view(R.id.txtInfo)).getText().toString());
        ((ViewGroup) view(R.id.layInfo)).getChildAt(1).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.prirorio.nightmode", settings.getDataString());
        assertEquals(View.GONE, view(R.id.layInfo).getVisibility());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** C16, C17: the thumbnail opens the gallery; the ad stand-in never has an ad to show. */
    @Test
    public void galleryOpensWithoutAd() {
        start();
        click(R.id.imgGallery);
        assertEquals(Gal_fundayvity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** C18: after the first layout the bottom bar is scaled from bg_bottom's width to the screen's. */
    @Test
    public void layoutScalesBottomBarOnPhone() {
        start();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        View bottomBar = view(R.id.bottomBar);
        assertEquals(screenWidth / 360f, bottomBar.getScaleX(), 0.001f);
        assertEquals((screenWidth - 360) / 2, bottomBar.getX(), 0.5f);
        assertEquals(View.GONE, view(R.id.layTimer).getVisibility());
    }

    /** C18: a tablet centres the bottom bar unscaled. */
    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    public void layoutCentresBottomBarOnTablet() {
        start();
        View bottomBar = view(R.id.bottomBar);
        assertEquals(1f, bottomBar.getScaleX(), 0f);
        assertEquals((activity.getResources().getDisplayMetrics().widthPixels - bottomBar.getWidth()) / 2, bottomBar.getX(), 0.5f);
    }
}
