/*
 * Tests the photo editor end to end. Each test starts with one 40 x 20 blue photo in the album,
 * opened by clicking it in the gallery so the editor gets the same intent the gallery builds. The
 * helpers find the GPUImageView as layRoot's first child and read the current source bitmap and
 * filter values from library private fields. The filter group's order is brightness, contrast,
 * saturation, hue.
 */
package com.prirorio.nightmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;

import com.prirorio.nightmode.utils.FileManager;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import device.EGLTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Native graphics mode gives real bitmaps, so decoded and cropped images have their true sizes.
 */
@RunWith(EGLTestRunner.class)
@Config(shadows = Device.ZoomCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    /**
     * Kept so tests can recreate the activity; editor must be fetched from it again after each
     * recreate.
     */
    private ActivityController<lavaformAppsEditor> controller;
    private lavaformAppsEditor editor;

    /** Opens the album's only photo, 40 x 20, from the gallery. */
    @Before
    public void setUp() throws Exception {
        // Device must be set up first, because the photo goes into the Pictures folder that it
        // points at external storage.
        Device.setUp();
        Device.photo("20240101_000000.jpg", 40, 20, Color.BLUE, 1_000_000L);
        Gal_fundayvity gallery = GalleryTest.openGallery();
        GridView grid = gallery.findViewById(R.id.gridGallery);
        // Clicking the only cell, at position 0, starts the editor for a result, and that intent
        // builds the editor.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        controller = Robolectric.buildActivity(lavaformAppsEditor.class,
                shadowOf(gallery).getNextStartedActivityForResult().intent).setup();
        editor = controller.get();
    }

    private GPUImageView image() {
        return (GPUImageView) ((ViewGroup) editor.findViewById(R.id.layRoot)).getChildAt(0);
    }

    private Bitmap bitmap() throws Exception {
        // The bitmap that GPUImage is filtering, which is the source after any crop.
        return (Bitmap) Device.read(image().getGPUImage(), "mCurrentBitmap");
    }

    private float value(int filter, String field) throws Exception {
        List<GPUImageFilter> filters = ((GPUImageFilterGroup) image().getFilter()).getFilters();
        return (float) Device.read(filters.get(filter), field);
    }

    private SeekBar seekBar() {
        return editor.findViewById(R.id.seekBar);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
    }

    /** Presses Crop; returns UCrop's intent. */
    private Intent crop() {
        // The crop button must start UCropActivity with UCrop's request code. Tests read the input
        // URI from the returned intent or hand the intent to UCrop.
        click(R.id.btnCrop);
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, started.requestCode);
        assertEquals(UCropActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    private static Uri input(Intent crop) {
        return crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
    }

    /** The photo opens through the FileProvider, fitted to the screen, with the four filters. */
    @Test
    public void opensPhotoFitted() throws Exception {
        assertEquals("com.prirorio.nightmode.provider", input(crop()).getAuthority());
        int width = editor.getResources().getDisplayMetrics().widthPixels;
        int height = editor.getResources().getDisplayMetrics().heightPixels;
        assertEquals(width, image().getLayoutParams().width);
        // The 2:1 photo fills the width and takes half of it in height, e.g. 160 on a 320-wide
        // screen, and is centred vertically to within a pixel.
        assertEquals(width / 2, image().getLayoutParams().height);
        assertEquals((height - width / 2) / 2f, image().getY(), 1f);
        assertEquals(40, bitmap().getWidth());
        assertEquals(4, ((GPUImageFilterGroup) image().getFilter()).getFilters().size());
    }

    /** The tabs share the slider, each keeping its value; refresh resets only the selected one. */
    @Test
    public void tabsShareSlider() throws Exception {
        assertTrue(editor.findViewById(R.id.btnBrightness).isSelected());
        seekBar().setProgress(75);
        // Brightness maps 0-100 onto -1 to 1, so 75 gives 0.5.
        assertEquals(0.5f, value(0, "mBrightness"), 0.001f);
        int[] tabs = {R.id.btnContrast, R.id.btnSaturation, R.id.btnHue};
        // These starting positions give the neutral values below: contrast 4 * 25 / 100 = 1,
        // saturation 2 * 50 / 100 = 1, hue 0.
        int[] resets = {25, 50, 0};
        float[] neutral = {1f, 1f, 0f};
        String[] fields = {"mContrast", "mSaturation", "mHue"};
        for (int i = 0; i < tabs.length; i++) {
            click(tabs[i]);
            assertEquals(resets[i], seekBar().getProgress());
            seekBar().setProgress(90);
            click(R.id.btnRefresh);
            assertEquals(resets[i], seekBar().getProgress());
            // Brightness holds index 0, so each tab's filter is at i + 1.
            assertEquals(neutral[i], value(i + 1, fields[i]), 0.001f);
        }
        click(R.id.btnBrightness);
        assertEquals(75, seekBar().getProgress());
        assertEquals(0.5f, value(0, "mBrightness"), 0.001f);
        click(R.id.btnRefresh);
        // Refresh puts brightness back at its neutral 0.
        assertEquals(0f, value(0, "mBrightness"), 0.001f);
    }

    /** UCrop crops the photo; the result replaces the image and is the next crop's source. */
    @Test
    public void cropReplacesSource() throws Exception {
        Intent crop = crop();
        // Runs the real UCropActivity on the intent. It waits for the image to load, then for the
        // activity to finish after the crop menu item, since both happen off the main thread.
        UCropActivity ucrop = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        android.widget.ImageView cropView = (android.widget.ImageView) Device.read(ucrop, "mGestureCropImageView");
        Device.waitFor(() -> cropView.getDrawable() != null, 5000);
        ucrop.onOptionsItemSelected(new RoboMenuItem(com.yalantis.ucrop.R.id.menu_crop));
        Device.waitFor(ucrop::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(ucrop).getResultCode());
        Intent result = shadowOf(ucrop).getResultIntent();
        // Hands UCrop's result to the editor as if it had been returned there.
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, result);

        Uri cropped = UCrop.getOutput(result);
        assertTrue(new File(cropped.getPath()).length() > 0);
        // The cropped file is expected at tmp00_avatar.jpg in the root of external storage.
        assertEquals(Uri.fromFile(new File(android.os.Environment.getExternalStorageDirectory(), "tmp00_avatar.jpg")), cropped);
        // The next crop starts from the cropped file rather than the album photo.
        assertEquals(cropped, input(crop()));
        // A crop can only keep or shrink the 40-pixel width.
        assertTrue(bitmap().getWidth() <= 40);
    }

    /** A refused crop leaves the source as it was. */
    @Test
    public void refusedCropKeepsSource() throws Exception {
        Intent crop = crop();
        Bitmap before = bitmap();
        // A cancelled result with no data must change neither the crop source nor the bitmap.
        shadowOf(editor).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertEquals(input(crop), input(crop()));
        assertEquals(before, bitmap());
    }

    /** Save writes the filtered photo into the album, lists it first and closes with RESULT_OK. */
    @Test
    public void saveWritesPhotoAndCloses() throws Exception {
        seekBar().setProgress(80);
        click(R.id.btnSave);
        // The progress layout shows straight away and the editor finishes later, so saving runs in
        // the background.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.layProgress).getVisibility());
        Device.waitFor(editor::isFinishing, 5000);
        File saved = new File(FileManager.getInstance().getPath(0));
        assertEquals(Device.album(), saved.getParentFile());
        // There are two files: the original photo and the saved one, which is named by date and
        // time and listed first.
        assertEquals(2, Device.album().list().length);
        assertTrue(saved.getName().matches("\\d{8}_\\d{6}\\.jpg") && saved.length() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(View.GONE, editor.findViewById(R.id.layProgress).getVisibility());
    }

    /** Rotation keeps the values, the selected tab and a cropped source, and survives it gone. */
    @Test
    public void recreateKeepsState() throws Exception {
        // Brightness at 80 gives 0.6 and saturation at 10 gives 2 * 10 / 100 = 0.2; both are
        // checked after the recreate.
        seekBar().setProgress(80);
        click(R.id.btnSaturation);
        seekBar().setProgress(10);
        File cropped = Device.photo("cropped.jpg", 10, 10, Color.RED, 2_000_000L);
        // A 10 x 10 photo comes back as the crop's output, so a width of 10 later shows that the
        // cropped source was kept.
        shadowOf(editor).receiveResult(crop(), Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)));

        controller.recreate();
        editor = controller.get();
        assertTrue(editor.findViewById(R.id.btnSaturation).isSelected());
        assertEquals(10, seekBar().getProgress());
        assertEquals(0.6f, value(0, "mBrightness"), 0.001f);
        assertEquals(0.2f, value(2, "mSaturation"), 0.001f);
        assertEquals(10, bitmap().getWidth());
        assertEquals(Uri.fromFile(cropped), input(crop()));

        // With the cropped file deleted, the editor must still recreate and accept a slider change
        // without throwing.
        assertTrue(cropped.delete());
        controller.recreate();
        editor = controller.get();
        seekBar().setProgress(60);
    }

    /** Back closes the editor. */
    @Test
    public void backCloses() {
        click(R.id.btnBack);
        assertTrue(editor.isFinishing());
    }
}
