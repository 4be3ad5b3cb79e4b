/*
 * Robolectric tests of the helper classes: CameraHelper's preview rotation for each display
 * rotation and camera, and FileManager's listing of the album and its newest-item URI. Each test
 * calls Device.setUp first.
 */
package com.prirorio.nightmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.Surface;

import com.prirorio.nightmode.utils.CameraHelper;
import com.prirorio.nightmode.utils.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** Device's back camera is at 90 degrees, its front one at 270. */
    @Test
    public void cameraDisplayOrientationForBackAndFront() throws Exception {
        // Device.setUp comes before the activity is built, so the helper sees its cameras.
        Device.setUp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraHelper helper = new CameraHelper();

        // The expected values follow the usual formula: back camera (90 - 0) = 90 and (90 - 90) =
        // 0; front (270 + 270) % 360 = 180, mirrored (360 - 180) % 360 = 180.
        assertEquals(90, helper.getCameraDisplayOrientation(activity, 0));
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(0, helper.getCameraDisplayOrientation(activity, 0));
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(180, helper.getCameraDisplayOrientation(activity, 1));
    }

    /**
     * FileManager lists only .jpg and .mp4 files, newest first: notes.txt, though newest, is left
     * out, and the tie between a.jpg and c.jpg puts c.jpg first.
     */
    @Test
    public void fileManagerListsAlbumNewestFirst() throws Exception {
        Context context = Device.setUp();
        FileManager files = FileManager.getInstance();
        files.initPhotosPaths(context);
        // An empty album gives no newest URI.
        assertNull(files.getNewPhotoUri());

        File album = Device.album();
        String[] names = {"a.jpg", "b.mp4", "c.jpg", "notes.txt"};
        long[] times = {3_000_000L, 1_000_000L, 3_000_000L, 4_000_000L};
        for (int i = 0; i < names.length; i++) {
            File file = new File(album, names[i]);
            file.createNewFile();
            file.setLastModified(times[i]);
        }
        files.initPhotosPaths(context);
        assertEquals(3, files.getPaths().size());
        assertEquals(new File(album, "c.jpg").getAbsolutePath(), files.getPath(0));
        assertEquals(new File(album, "a.jpg").getAbsolutePath(), files.getPath(1));
        assertEquals(new File(album, "b.mp4").getAbsolutePath(), files.getPath(2));

        files.addVideo(context, new File(album, "d.mp4"));
        assertEquals("file://" + new File(album, "d.mp4").getAbsolutePath(), files.getNewPhotoUri());
    }
}
