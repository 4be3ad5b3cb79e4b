/*
 * Robolectric tests that launch MainActivity from the app's launcher intent and drive it only
 * through its views, keys, touches and lifecycle. They check the camera, the GPUImage filter
 * chain, the saved files, the media store and the permission prompts. setUp refreshes the shared
 * Application before every test, and each test arranges photos, permissions, features or a busy
 * camera first, because start() runs the whole launch lifecycle at once. The helpers read views
 * from whatever activity start() last stored. Results that arrive after the call that caused them
 * are polled with Device.waitFor and a millisecond limit.
 */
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
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Native graphics mode gives bitmaps real pixels and sizes, which the thumbnail test measures;
 * every test's camera goes through Device.ZoomCamera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ZoomCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Assigned anew for each test in setUp; start() launches from it.
     */
    private Application app;
    /**
     * Null until start() runs; every view helper below reads from it, so none may be called before
     * start().
     */
    private MainActivity activity;
    /**
     * Kept so that a test can drive later lifecycle steps, as videoRecording does with pause and
     * resume.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
    }

    private MainActivity start() {
        // Asserting the resolved class makes the test fail if the manifest's launcher entry stops
        // pointing at MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the activity is fully shown when this
        // returns.
        activity = (controller = Robolectric.buildActivity(MainActivity.class, launch).setup()).get();
        return activity;
    }

    /**
     * The generic return lets callers assign straight to an ImageView or LinearLayout; a wrong
     * view type fails there with a ClassCastException.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    /**
     * SeekBar.setProgress notifies the change listener with fromUser false, so these tests reach
     * only the path that ignores or accepts non-user changes.
     */
    private void seek(int id, int progress) {
        ((SeekBar) view(id)).setProgress(progress);
    }

    private int progress(int id) {
        return ((SeekBar) view(id)).getProgress();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int visibility(int id) {
        return view(id).getVisibility();
    }

    /**
     * Returns the resource id the drawable was inflated from, through Robolectric's shadow, so
     * tests compare it with R.drawable ids instead of pixels.
     */
    private int shown(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private GPUImageView preview() {
        // Depends on the GPUImageView being the first child of layRoot.
        return (GPUImageView) ((ViewGroup) view(R.id.layRoot)).getChildAt(0);
    }

    private List<GPUImageFilter> chain() {
        // Reads the current group each time; callers call chain() again after every click instead
        // of keeping the list, since a mode change can install new filters.
        return ((GPUImageFilterGroup) preview().getFilter()).getFilters();
    }

    /**
     * Searches the whole chain because the exposure filter's index differs between modes; the
     * private mExposure field is read directly, and a missing filter throws AssertionError so the
     * test fails.
     */
    private float exposure() throws Exception {
        for (GPUImageFilter filter : chain()) {
            if (filter instanceof GPUImageExposureFilter) {
                return (float) Device.read(filter, "mExposure");
            }
        }
        throw new AssertionError("no exposure filter");
    }

    /** The launcher opens the camera screen full-screen with the newest photo as thumbnail. */
    @Test
    public void startOpensCameraScreen() throws Exception {
        // 2.jpg gets the later time value and is 40x20, so the integer ratio 40/20 = 2 below
        // identifies it; the square 1.jpg would give 20/20 = 1.
        Device.photo("1.jpg", 20, 20, Color.RED, 1_000_000L);
        Device.photo("2.jpg", 40, 20, Color.BLUE, 2_000_000L);
        start();

        // FLAG_FULLSCREEN is a bit inside the flags word, so it is masked out before testing.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(shadowOf(Device.camera).isReleased());
        // Preview starts after setup returns, so it is polled rather than asserted.
        Device.waitFor(() -> shadowOf(Device.camera).isPreviewing(), 5000);
        assertTrue(view(R.id.btnColorCamera).isSelected());
        assertTrue(view(R.id.btnThermalOff).isSelected());
        // In colour mode, index 0 holds the mode filter and index 1 the saturation filter that the
        // colour slider drives.
        assertTrue(chain().get(1) instanceof GPUImageSaturationFilter);
        assertEquals(View.VISIBLE, visibility(R.id.layZoom));
        assertEquals(4, ((SeekBar) view(R.id.seekBarZoom)).getMax());
        ImageView gallery = view(R.id.imgGallery);
        Device.waitFor(() -> gallery.getDrawable() != null, 5000);
        BitmapDrawable thumbnail = (BitmapDrawable) gallery.getDrawable();
        // Integer division, so the check passes only for the 2:1 photo.
        assertEquals(2, thumbnail.getBitmap().getWidth() / thumbnail.getBitmap().getHeight());
    }

    /** A camera in use by another app leaves the screen up and its filters set up. */
    @Test
    public void busyCameraKeepsScreen() throws Exception {
        // Set before start so the very first camera open meets a busy camera.
        Device.ZoomCamera.busy = true;
        start();
        // The test has no assertion of its own: it passes only if the activity survives and its
        // first filter still gets initialized.
        Device.waitFor(() -> chain().get(0).isInitialized(), 5000);
    }

    /** Colour drives saturation through its slider; green hides it. */
    @Test
    public void colourAndGreenModes() throws Exception {
        start();
        click(R.id.btnGreen);
        GPUImageFilter green = chain().get(0);
        assertTrue(green instanceof GPUImageMonochromeFilter);
        // Both conditions are polled because initialization and the colour value land after the
        // click; {0, 1, 0, 1} is pure green with full alpha.
        Device.waitFor(() -> green.isInitialized() && Arrays.equals(new float[]{0, 1, 0, 1}, (float[]) Device.read(green, "mColor")), 5000);
        assertEquals(View.GONE, visibility(R.id.layColor));
        assertTrue(view(R.id.btnGreen).isSelected());
        assertFalse(view(R.id.btnColorCamera).isSelected());

        click(R.id.btnColorCamera);
        assertEquals(View.VISIBLE, visibility(R.id.layColor));
        // Progress 100 gives saturation 2.0 and progress 50 gives 1.0, which fits saturation =
        // progress / 50.
        seek(R.id.seekBarColor, 100);
        assertEquals(2.0f, (float) Device.read(chain().get(1), "mSaturation"), 0.001f);
        seek(R.id.seekBarColor, 50);
        assertEquals(1.0f, (float) Device.read(chain().get(1), "mSaturation"), 0.001f);
    }

    /** The thermal row picks A, B or back to the last of colour and green. */
    @Test
    public void thermalModes() throws Exception {
        start();
        click(R.id.btnGreen);
        // Green is chosen first so that the Off case below can show that the previous mode comes
        // back.
        click(R.id.btnThermal);
        assertEquals(View.VISIBLE, visibility(R.id.layThermalButtons));

        click(R.id.btnThermalA);
        // INVISIBLE rather than GONE keeps the row's space in the layout.
        assertEquals(View.INVISIBLE, visibility(R.id.layThermalButtons));
        assertTrue(chain().get(0) instanceof GPUImageThermalFilter);
        // Thermal A puts no saturation filter at index 1; thermal B keeps one but at 0, so its
        // output is grey.
        assertFalse(chain().get(1) instanceof GPUImageSaturationFilter);
        assertEquals(R.drawable.ic_a, shown(R.id.icThermalState));
        assertFalse(view(R.id.btnGreen).isSelected());

        click(R.id.btnThermalB);
        assertTrue(chain().get(0) instanceof GPUImageThermalFilter);
        assertEquals(0f, (float) Device.read(chain().get(1), "mSaturation"), 0f);
        assertEquals(R.drawable.ic_b, shown(R.id.icThermalState));

        // Off goes back to green because green was the last mode picked before thermal, with
        // btnGreen selected again.
        click(R.id.btnThermalOff);
        assertTrue(chain().get(0) instanceof GPUImageMonochromeFilter);
        assertTrue(view(R.id.btnGreen).isSelected());
        assertEquals(R.drawable.ic_off, shown(R.id.icThermalState));
    }

    /** The exposure slider drives the active chain's exposure filter. */
    @Test
    public void exposureSliderDrivesActiveChain() throws Exception {
        start();
        click(R.id.btnThermal);
        click(R.id.btnThermalA);
        // Starts at exposure 0; progress 50 must give 1.0 in the thermal chain, whose filter
        // layout differs from the colour chain.
        assertEquals(0f, exposure(), 0f);
        seek(R.id.seekBarExposure, 50);
        assertEquals(1.0f, exposure(), 0.001f);
    }

    /** The zoom slider zooms the camera and shows the ratio. */
    @Test
    public void zoomSliderZoomsCamera() {
        start();
        // Progress is used as the camera's zoom index, and the label shows the ratio for that
        // index.
        seek(R.id.seekBarZoom, 3);
        assertEquals(3, Device.camera.getParameters().getZoom());
        assertEquals("x 2.5", text(R.id.txtZoom));
    }

    /** Waits for the capture listener's photo; checks it is in the album and the media store. */
    private void photoSaved(int count) throws Exception {
        // The list is fetched once and then polled, so this works only if FileManager updates the
        // same list object when a capture is saved.
        List<String> paths = FileManager.getInstance().getPaths();
        Device.waitFor(() -> paths.size() == count, 5000);
        File photo = new File(paths.get(0));
        assertEquals(Device.album(), photo.getParentFile());
        // Requires a 13-digit numeric name and a non-empty file, so an empty or misnamed save
        // fails.
        assertTrue(photo.getName().matches("\\d{13}\\.jpg") && photo.length() > 0);
        // Exactly one media-store row with this path means the photo was registered once, not zero
        // or twice.
        try (Cursor row = app.getContentResolver().query(MediaStore.Files.getContentUri("external"), null,
                "_data = ?", new String[]{photo.getPath()}, null)) {
            assertEquals(1, row.getCount());
        }
    }

    /** Capture and the volume keys save the filtered frame into the album, lists and media store. */
    @Test
    public void photoCaptureSavesToAlbum() throws Exception {
        // Granted before start so capture saves at once instead of asking for storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        click(R.id.btnCapture);
        photoSaved(1);
        // Waits for the first save to reach the thumbnail before a second capture starts.
        Device.waitFor(() -> ((ImageView) view(R.id.imgGallery)).getDrawable() != null, 5000);
        // True means the activity consumed volume-up, which acts as the shutter.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        photoSaved(2);
    }

    /** The timer row picks 3 s, the countdown runs and captures at its end. */
    @Test
    public void selfTimerCapturesAtEnd() throws Exception {
        start();
        click(R.id.btnTimer);
        LinearLayout layTimer = view(R.id.layTimer);
        assertEquals(View.VISIBLE, visibility(R.id.layTimer));
        // Seven timer choices; per the test's header, child 1 is 3 s and child 0 was selected
        // before the click.
        assertEquals(7, layTimer.getChildCount());
        layTimer.getChildAt(1).performClick();
        assertTrue(layTimer.getChildAt(1).isSelected());
        assertFalse(layTimer.getChildAt(0).isSelected());

        click(R.id.btnCapture);
        // The countdown shows 00:03 right away and must reach 00:02 within 3 s.
        assertEquals("00:03", text(R.id.txtTimer));
        Device.waitFor(() -> text(R.id.txtTimer).equals("00:02"), 3000);
        // No permission request yet, so the capture waits for the countdown's end.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // When the countdown ends the text is hidden and the capture runs; storage is not granted
        // here, so the capture shows up as a storage permission request.
        Device.waitFor(() -> visibility(R.id.txtTimer) == View.GONE, 6000);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** While counting down, capture captures at once; camera type and switch do nothing. */
    @Test
    public void selfTimerInterruptedByCapture() {
        start();
        click(R.id.btnTimer);
        ((LinearLayout) view(R.id.layTimer)).getChildAt(6).performClick();
        click(R.id.btnCapture);
        assertEquals("00:30", text(R.id.txtTimer));

        // Both clicks must be ignored: record stays hidden because photo mode stays, and camera 0
        // stays open.
        click(R.id.btnChangeCameraType);
        click(R.id.btnSwitchCamera);
        assertEquals(View.INVISIBLE, visibility(R.id.btnRecord));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // A second capture cuts the countdown short; request code 100 is the storage request that
        // capture makes.
        click(R.id.btnCapture);
        assertEquals(View.GONE, visibility(R.id.txtTimer));
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /** Video mode records an .mp4 into the album, counting and blinking; without an album nothing records; a pause stops it. */
    @Test
    public void videoRecording() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        start();
        click(R.id.btnChangeCameraType);
        assertEquals(View.VISIBLE, visibility(R.id.btnRecord));
        assertEquals(View.INVISIBLE, visibility(R.id.btnCapture));
        assertEquals(View.VISIBLE, visibility(R.id.txtDuration));
        // The empty album directory is swapped for a symlink into /dev/null, which is not a
        // directory, so nothing can be written under the album.
        File album = Device.album();
        album.delete();
        java.nio.file.Files.createSymbolicLink(album.toPath(), new File("/dev/null/album").toPath());
        // Each of the two attempts must fail with its own toast, giving a count of 2.
        click(R.id.btnRecord);
        click(R.id.btnRecord);
        assertEquals(2, ShadowToast.shownToastCount());
        // Removing the symlink makes the album usable again for the real recording.
        album.delete();

        // In video mode the movie writer is the last filter, so it sees every filtered frame.
        assertTrue(chain().get(chain().size() - 1) instanceof GPUImageMovieWriter);
        click(R.id.btnRecord);
        // The recording's file exists as soon as recording starts, named date_time.mp4.
        File[] files = Device.album().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{8}_\\d{6}\\.mp4"));
        // While recording, the gallery, the mode buttons and refresh are all blocked.
        assertFalse(view(R.id.imgGallery).isEnabled());
        assertFalse(view(R.id.btnGreen).isEnabled() || view(R.id.btnThermalA).isEnabled());
        assertEquals(View.GONE, visibility(R.id.btnRefresh));
        // Duration ticks once per second; imgAnim is the blinking indicator.
        Device.waitFor(() -> text(R.id.txtDuration).equals("00:01"), 3000);
        assertEquals(View.VISIBLE, visibility(R.id.imgAnim));

        // Stopping puts the new video first in FileManager's list and re-enables the controls.
        click(R.id.btnRecord);
        assertEquals(files[0].getAbsolutePath(), FileManager.getInstance().getPath(0));
        assertTrue(view(R.id.imgGallery).isEnabled());
        assertTrue(view(R.id.btnChangeCameraType).isEnabled());
        assertEquals(View.VISIBLE, visibility(R.id.btnRefresh));
        // Recording starts again, then pause must stop it, as re-enabled mode buttons show after
        // resume.
        click(R.id.btnRecord);
        controller.pause().resume();
        assertTrue(view(R.id.btnThermalA).isEnabled());
    }

    /** The flash button toggles the torch. */
    @Test
    public void flashTogglesTorch() {
        // The flash feature must be declared before start, since the check may happen at launch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        start();
        click(R.id.btnFlash);
        assertTrue(view(R.id.btnFlash).isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Device.camera.getParameters().getFlashMode());
        click(R.id.btnFlash);
        assertFalse(view(R.id.btnFlash).isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Device.camera.getParameters().getFlashMode());
    }

    /** A device without flash says so. */
    @Test
    public void flashMissingShowsToast() {
        start();
        click(R.id.btnFlash);
        // With no flash feature declared, the tap only shows this toast and leaves the button
        // unselected.
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.btnFlash).isSelected());
    }

    /** Switch cycles to the front camera, mirrored, and back. */
    @Test
    public void switchCameraCycles() throws Exception {
        start();
        // The private renderer is read once; the same object is checked after the switch for
        // mirroring.
        GPUImageRenderer renderer = (GPUImageRenderer) Device.read(preview().getGPUImage(), "mRenderer");
        assertFalse(renderer.isFlippedHorizontally() || renderer.isFlippedVertically());
        click(R.id.btnSwitchCamera);
        // Camera 1 is the front camera, whose preview must be mirrored along one axis.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(renderer.isFlippedHorizontally() || renderer.isFlippedVertically());
        click(R.id.btnSwitchCamera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    /** A device with one camera has no switch. */
    @Test
    public void switchHiddenWithOneCamera() {
        // Leaving exactly one camera must hide the switch button.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        start();
        assertEquals(View.GONE, visibility(R.id.btnSwitchCamera));
    }

    /** A tap shows the focus ring there, focuses and hides the result after 1 s. */
    @Test
    public void tapToFocus() {
        start();
        long now = SystemClock.uptimeMillis();
        // Down at (100, 150) and up at (102, 151): the ring is centred on the up position, so its
        // x is 102 - width / 2.
        preview().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 150, 0));
        preview().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 102, 151, 0));
        assertEquals(View.VISIBLE, visibility(R.id.imgFocus));
        assertEquals(102 - view(R.id.imgFocus).getWidth() / 2f, view(R.id.imgFocus).getX(), 0.5f);
        assertEquals(R.drawable.focus, shown(R.id.imgFocus));
        // The tap must have asked the camera to autofocus.
        assertTrue(shadowOf(Device.camera).hasRequestedAutoFocus());

        // A successful focus callback swaps in the success drawable; after one second on the main
        // looper the ring is hidden.
        shadowOf(Device.camera).invokeAutoFocusCallback(true, Device.camera);
        assertEquals(R.drawable.focus_succeed, shown(R.id.imgFocus));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, visibility(R.id.imgFocus));
    }

    /** Refresh reopens the camera unzoomed and resets the sliders and the chain. */
    @Test
    public void refreshResets() throws Exception {
        start();
        seek(R.id.seekBarZoom, 2);
        seek(R.id.seekBarExposure, 40);
        seek(R.id.seekBarColor, 80);
        // The old camera and chain are kept so the checks can prove both were replaced, not just
        // reset.
        Camera before = Device.camera;
        GPUImageFilter chainBefore = preview().getFilter();

        click(R.id.btnRefresh);
        assertTrue(shadowOf(before).isReleased());
        assertNotSame(before, Device.camera);
        // Zoom goes to 0, colour to 50 (saturation 1.0) and exposure to 0, and the new chain
        // starts at exposure 0.
        assertEquals(0, progress(R.id.seekBarZoom));
        assertEquals(50, progress(R.id.seekBarColor));
        assertEquals(0, progress(R.id.seekBarExposure));
        assertNotSame(chainBefore, preview().getFilter());
        assertEquals(0f, exposure(), 0f);
    }

    /** Refused storage shows why; its button opens the app's settings; Back hides it first. */
    @Test
    public void permissionInfo() {
        start();
        click(R.id.btnCapture);
        // Capture without storage permission asks for it with request code 100.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric gives no answer to the request, so the denial is delivered by hand.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, visibility(R.id.layInfo));
        assertEquals(activity.getString(R.string.capture_permission), text(R.id.txtInfo));

        // Back first hides the info panel and keeps the activity open.
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.layInfo));
        assertFalse(activity.isFinishing());

        // Code 200 is the audio request; its denial shows the recording text instead.
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.record_permission), text(R.id.txtInfo));
        ((ViewGroup) view(R.id.layInfo)).getChildAt(1).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.prirorio.nightmode", settings.getDataString());
        assertEquals(View.GONE, visibility(R.id.layInfo));

        // With the panel hidden, Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The thumbnail opens the gallery; the ad stand-in never has an ad to show. */
    @Test
    public void galleryOpensWithoutAd() {
        start();
        click(R.id.imgGallery);
        // Only the gallery activity is started; no second activity follows it.
        assertEquals(Gal_fundayvity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** After the first layout the bottom bar is scaled from bg_bottom's width to the screen's. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void layoutScalesBottomBarOnPhone() {
        // With the 320-pixel bar scaled around its centre, the bar's x is (screenWidth - 320) / 2
        // in integers; at a 360-pixel width that gives scale 1.125 and x 20.
        start();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        View bottomBar = view(R.id.bottomBar);
        assertEquals(screenWidth / 320f, bottomBar.getScaleX(), 0.001f);
        assertEquals((screenWidth - 320) / 2, bottomBar.getX(), 0.5f);
        // The timer row starts hidden.
        assertEquals(View.GONE, visibility(R.id.layTimer));
    }

    /** A tablet centres the bottom bar unscaled. */
    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    public void layoutCentresBottomBarOnTablet() {
        start();
        View bottomBar = view(R.id.bottomBar);
        // On a smallest-width-600 screen no scaling is applied; the bar is only centred by its own
        // width.
        assertEquals(1f, bottomBar.getScaleX(), 0f);
        assertEquals((activity.getResources().getDisplayMetrics().widthPixels - bottomBar.getWidth()) / 2, bottomBar.getX(), 0.5f);
    }
}
