/*
 * Fills the app's cache folder with a file and with a subfolder that holds a file, then runs
 * DeleteCache.deleteAll. It then polls for up to 10 s until the folder is empty, and checks that
 * the folder itself still exists.
 */
package com.welnotra.atool.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.welnotra.atool.Utils.DeleteCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeleteCacheTest {
    private static final File CACHE = new File("/storage/emulated/0/welnotra/ATool/Userfile/cache");

    /** Leftover files and work folders go; the cache folder itself stays. */
    @Test
    public void emptiesCacheFolder() throws Exception {
        File tiles = new File(CACHE, "tiles");
        tiles.mkdirs();
        Files.write(new File(tiles, "t0.png").toPath(), new byte[100]);
        Files.write(new File(CACHE, "subtitle.srt").toPath(), new byte[10]);

        // Deletion may finish after deleteAll returns, so the loop below polls every 20 ms until
        // the listing is empty or 10 s have passed.
        DeleteCache.deleteAll();

        long end = System.currentTimeMillis() + 10000;
        while (CACHE.list().length > 0 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertArrayEquals(new String[0], CACHE.list());
        assertTrue(CACHE.isDirectory());
    }
}
