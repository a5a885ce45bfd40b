/*
 * Checks how the folder named by the config's ProjectCatalogue is used and read. The config is
 * saved before each test and restored after it, since both tests overwrite it. One test points the
 * config at a temporary folder whose name contains a space, makes a 32x24 red JPEG with ffmpeg,
 * converts it to PNG through ImageFormatConversion and waits on a latch for the callback. The
 * other writes a truncated config and a config with an empty value, and expects
 * GetProjectCatalogue to fall back to the default folder each time.
 */
package com.welnotra.atool.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.TestSupport;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.ImageFunction.ImageFormatConversion;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ProjectCatalogueTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private byte[] savedConfig;

    @Before
    public void saveConfig() {
        savedConfig = TestSupport.saveConfig();
    }

    @After
    public void restoreConfig() {
        TestSupport.restoreConfig(savedConfig);
    }

    /** A converted image lands in the folder that ProjectCatalogue names, made when missing. */
    @Test
    public void imageConversionWritesWhereConfigPoints() throws Exception {
        File project = new File(tmp.getRoot(), "工程 输出");
        TestSupport.writeConfig("{\"lastSortType\":1,\"ProjectCatalogue\":\"" + project.getAbsolutePath() + "\"}");
        File in = new File(tmp.getRoot(), "红.jpg");
        // Makes a one-frame, solid red 32x24 input image. The folder named in the config does not
        // exist yet.
        TestSupport.ffmpeg(in, "-f", "lavfi", "-i", "color=red:s=32x24", "-frames:v", "1");

        // Success and failure both count the latch down, so a failed conversion shows up as a
        // wrong path in the assertion rather than as a timeout.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> result = new AtomicReference<>();
        Context ctx = ApplicationProvider.getApplicationContext();
        ImageFormatConversion.convertImageFormat(ctx,
                new ImageFormatConversion.ImageItem(1, in.getName(), in.getAbsolutePath(), 32, 24), "PNG",
                new ImageFormatConversion.ImageConversionCallback() {
                    @Override public void onConversionStarted(String name) { }
                    @Override public void onConversionSuccess(String name, String path) { result.set(path); done.countDown(); }
                    @Override public void onConversionFailed(String name, String error) { result.set("失败: " + error); done.countDown(); }
                    @Override public void onConversionFinished() { }
                    @Override public void onLog(String message) { }
                });

        assertTrue(done.await(60, TimeUnit.SECONDS));
        File out = new File(project, "红.png");
        assertEquals(out.getAbsolutePath(), result.get());
        byte[] head = Files.readAllBytes(out.toPath());
        // A PNG file starts with the byte 0x89 followed by 'P', so this shows the output really is
        // PNG data.
        assertEquals((byte) 0x89, head[0]);
        assertEquals('P', head[1]);
    }

    /** A broken config or an empty value falls back to the folder InitPermissions sets up. */
    @Test
    public void brokenOrEmptyConfigGivesDefaultFolder() throws Exception {
        String def = "/storage/emulated/0/welnotra/ATool/Project";
        // First truncated JSON that cannot be parsed, then a value that is present but empty; both
        // must yield the default folder.
        TestSupport.writeConfig("{\"ProjectCatalogue\":");
        assertEquals(def, GetProjectCatalogue.getProjectDirectory());
        TestSupport.writeConfig("{\"ProjectCatalogue\":\"\"}");
        assertEquals(def, GetProjectCatalogue.getProjectDirectory());
    }
}
