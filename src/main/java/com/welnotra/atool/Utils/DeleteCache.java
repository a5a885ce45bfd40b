package com.welnotra.atool.Utils;

import android.util.Log;

import java.io.File;

/**
 * Empties the cache folder that jobs leave their temporary files in (tiles, subtitle, model work
 * folders). The folder itself stays.
 */
public class DeleteCache {
    private static final String TAG = "DeleteCache";
    private static final String CACHE_DIR = "/storage/emulated/0/welnotra/ATool/Userfile/cache";

    /**
     * Returns at once; the deleting runs on its own thread, since leftovers can be large.
     */
    public static void deleteAll() {
        Thread thread = new Thread(() -> {
            File[] files = new File(CACHE_DIR).listFiles();
            if (files == null) return;
            for (File file : files) {
                delete(file);
            }
            Log.i(TAG, "缓存已清理: " + CACHE_DIR);
        }, "DeleteCache");
        thread.start();
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            Log.w(TAG, "删除失败: " + file);
        }
    }
}
