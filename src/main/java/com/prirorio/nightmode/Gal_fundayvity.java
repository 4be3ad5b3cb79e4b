/*
 * Shows the album's photos and videos as a thumbnail grid and opens the one tapped. The adapter
 * keeps no list of its own: count, items and clicks all read the shared FileManager list. onCreate
 * reloads that list, and onActivityResult reloads it again when the editor returns RESULT_OK, then
 * calls notifyDataSetChanged so the grid matches. A photo opens the editor for a result, with its
 * list position as the "pos" extra; a video goes to a player through the app's FileProvider.
 */
package com.prirorio.nightmode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirorio.nightmode.utils.FileManager;

import java.io.File;

/**
 * The album as a grid of thumbnails, newest first. A photo opens in the editor, a video in a
 * player.
 */
public class Gal_fundayvity extends AppCompatActivity {

    private static final int REQUEST_EDIT = 1;

    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        FileManager.getInstance().initPhotosPaths(getApplicationContext());

        GridView gridGallery = findViewById(R.id.gridGallery);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return FileManager.getInstance().getPaths().size();
            }

            @Override
            public String getItem(int position) {
                return FileManager.getInstance().getPath(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused as it is; only a new one gets its scale type and size.
                ImageView thumbnail = (ImageView) convertView;
                if (thumbnail == null) {
                    thumbnail = new ImageView(Gal_fundayvity.this);
                    thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Rows are 120 dp high, converted with the screen density, e.g. 240 px at
                    // density 2; the width fills the column.
                    thumbnail.setLayoutParams(new GridView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, (int) (120 * getResources().getDisplayMetrics().density)));
                }
                ImageLoader.getInstance().displayImage("file://" + getItem(position), thumbnail);
                return thumbnail;
            }
        };
        gridGallery.setAdapter(adapter);
        gridGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = FileManager.getInstance().getPath(position);
                // The extension alone picks the action; any other name, which the list limits to
                // .jpg, opens in the editor.
                if (path.endsWith(".mp4")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The player gets a content URI under the app's provider authority rather than
                    // a file path, and the read flag grants it access to that one URI.
                    intent.setDataAndType(FileProvider.getUriForFile(Gal_fundayvity.this,
                            "com.prirorio.nightmode.provider", new File(path)), "video/mp4");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    startActivityForResult(new Intent(Gal_fundayvity.this, lavaformAppsEditor.class)
                            .putExtra("pos", position), REQUEST_EDIT);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or other result leaves the list and grid as they were.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            FileManager.getInstance().initPhotosPaths(getApplicationContext());
            adapter.notifyDataSetChanged();
        }
    }
}
