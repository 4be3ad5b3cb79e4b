// Stand-in for the device's media scanner behind MediaScannerConnection.scanFile (see README), a
// Robolectric shadow active in every test run (robolectric.properties). Each path that is a file
// gets a row of its own in the media store's files table, with its name and path (a path scanned
// again keeps its row), and the callback gets that row's URI on the caller's thread (null for a
// path that is no file). It reads no metadata and keeps no connection.
package device;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        ContentResolver resolver = context.getContentResolver();
        Uri files = MediaStore.Files.getContentUri("external");
        for (String path : paths) {
            Uri uri = null;
            if (new File(path).isFile()) {
                // a path scanned before keeps its row
                try (Cursor row = resolver.query(files, new String[]{MediaStore.MediaColumns._ID},
                        MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null)) {
                    if (row.moveToFirst()) {
                        uri = ContentUris.withAppendedId(files, row.getLong(0));
                    }
                }
                if (uri == null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
                    uri = resolver.insert(files, values);
                    // the media store takes a row's path only by update
                    values.put(MediaStore.MediaColumns.DATA, path);
                    resolver.update(uri, values, null, null);
                }
            }
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
