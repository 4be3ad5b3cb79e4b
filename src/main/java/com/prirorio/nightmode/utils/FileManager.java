package com.prirorio.nightmode.utils;

import android.content.Context;
import android.os.Environment;

import com.prirorio.nightmode.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The album's photos (.jpg) and videos (.mp4), newest first.
 */
public class FileManager {

    private static FileManager instance;
    private final List<String> paths = new ArrayList<>();

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /**
     * Reads the album (Pictures/app_name) again, newest first; equal times put the later name
     * first, as names are timestamps.
     */
    public void initPhotosPaths(Context context) {
        paths.clear();
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name)).listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, (a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(b.lastModified(), a.lastModified()) : b.getName().compareTo(a.getName()));
        for (File file : files) {
            if (file.getName().endsWith(".jpg") || file.getName().endsWith(".mp4")) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    public void addPhoto(Context context, String path) {
        paths.add(0, path);
    }

    public void addVideo(Context context, File file) {
        paths.add(0, file.getAbsolutePath());
    }

    public String getPath(int index) {
        return paths.get(index);
    }

    public List<String> getPaths() {
        return Collections.unmodifiableList(paths);
    }

    /**
     * The newest file as a file:// URI for Universal Image Loader, or null when the album is empty.
     */
    public String getNewPhotoUri() {
        return paths.isEmpty() ? null : "file://" + paths.get(0);
    }
}
