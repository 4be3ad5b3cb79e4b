/*
 * Tests the camera permission gate and the gallery. Device.setUp grants the camera before each
 * test, so the gate tests deny it first. openGallery reaches the gallery from MainActivity's
 * gallery button, and EditorTest reuses it. The gallery test builds an album of photos and a video
 * with known times, then checks order, thumbnails, clicks and the reload after an edit.
 */
package com.prirorio.nightmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ZoomCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
    }

    /** Without the camera MainActivity hands over to LavaPerAct, which opens it once granted. */
    @Test
    public void permissionGateGranted() {
        // The camera is denied before MainActivity is built, so it finishes and starts LavaPerAct
        // instead.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent gate = shadowOf(main).getNextStartedActivity();
        assertEquals(LavaPerAct.class.getName(), gate.getComponent().getClassName());

        // LavaPerAct is built from the very intent MainActivity started.
        LavaPerAct perAct = Robolectric.buildActivity(LavaPerAct.class, gate).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(perAct).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The grant is also made in the shadow, so the app's permission state matches the result
        // delivered next by calling the callback directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        perAct.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(perAct).getNextStartedActivity().getComponent().getClassName());
        assertTrue(perAct.isFinishing());
    }

    /** Refused, LavaPerAct just finishes. */
    @Test
    public void permissionGateRefused() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        LavaPerAct perAct = Robolectric.buildActivity(LavaPerAct.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(perAct).getLastRequestedPermission();
        perAct.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Drains every started intent; any one aimed at an activity, such as MainActivity, fails
        // the test.
        for (Intent next; (next = shadowOf(perAct).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }
        assertTrue(perAct.isFinishing());
    }

    /** The gallery as imgGallery opens it. */
    static Gal_fundayvity openGallery() {
        // Relies on the camera grant left by Device.setUp; the gallery is built from the intent
        // the button started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.imgGallery).performClick();
        return Robolectric.buildActivity(Gal_fundayvity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Photos and videos newest first; a photo opens the editor at its index, a video a player. */
    @Test
    public void galleryShowsAlbumAndOpensItems() throws Exception {
        // Modification times of 1, 2 and 3 million ms set the order: newest first is the later
        // photo, then the empty video, then the older photo.
        File older = Device.photo("20240101_000000.jpg", 20, 20, Color.RED, 1_000_000L);
        File video = new File(Device.album(), "20240102_000000.mp4");
        new FileOutputStream(video).close();
        video.setLastModified(2_000_000L);
        File newer = Device.photo("20240103_000000.jpg", 40, 20, Color.BLUE, 3_000_000L);
        Gal_fundayvity gallery = openGallery();

        GridView grid = gallery.findViewById(R.id.gridGallery);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(newer.getAbsolutePath(), grid.getAdapter().getItem(0));
        assertEquals(video.getAbsolutePath(), grid.getAdapter().getItem(1));
        assertEquals(older.getAbsolutePath(), grid.getAdapter().getItem(2));
        ImageView first = (ImageView) grid.getChildAt(0);
        // Thumbnails load on other threads, so the test runs the looper until the first one shows.
        Device.waitFor(() -> first.getDrawable() != null, 5000);

        // The older photo sits at position 2, and that index travels as "pos".
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent edit = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(lavaformAppsEditor.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("pos", -1));

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The video goes out as a content URI under the app's provider authority, not as a file
        // path.
        assertEquals("video/mp4", play.getType());
        assertEquals("com.prirorio.nightmode.provider", play.getData().getAuthority());

        // A photo written with a later time, followed by RESULT_OK for the edit request, makes the
        // gallery reread the album: four items, with the new one first.
        File saved = Device.photo("20240104_000000.jpg", 20, 20, Color.GREEN, 4_000_000L);
        shadowOf(gallery).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals(saved.getAbsolutePath(), grid.getAdapter().getItem(0));
    }
}
