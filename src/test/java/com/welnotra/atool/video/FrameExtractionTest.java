package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Frame extraction from its card: FrameExtractionUtils' settings and FrameExtraction. */
@RunWith(RobolectricTestRunner.class)
public class FrameExtractionTest {
    private VideoTestSupport t;

    @Before
    public void setUp() {
        t = new VideoTestSupport();
    }

    @After
    public void tearDown() {
        t.tearDown();
    }

    /** A still picture held for 2 s, 1 frame a second as JPEG at the default 95 % quality. */
    @Test
    public void extractsJpegFramesAtChosenRate() throws Exception {
        File still = t.make("still.png", "-f", "lavfi", "-i", "testsrc2=size=160x120", "-frames:v", "1");
        t.make("still.mp4", "-loop", "1", "-i", still.getPath(), "-t", "2", "-r", "10",
                "-c:v", "libx264", "-qp", "0", "-pix_fmt", "yuv420p");
        t.openVideoTab();
        VideoListFragment list = t.openListAndSelectAll(R.id.cardFrameExtraction, 1);
        list.requireView().findViewById(R.id.btnExtract).performClick();
        VideoTestSupport.idle();
        AlertDialog dialog = VideoTestSupport.latestDialog();
        dialog.findViewById(R.id.rbJpg).performClick();
        VideoTestSupport.clickPositive(dialog);

        List<String> out = t.awaitBatch(list, 60);
        File dir = new File(out.get(0));
        assertTrue(dir.getName(), dir.getName().matches("still_解帧_\\d{8}_\\d{6}_\\w{8}"));
        String[] frames = dir.list();
        Arrays.sort(frames);
        assertEquals(Arrays.asList("frame_000001.jpg", "frame_000002.jpg"), Arrays.asList(frames));
        for (String f : frames) t.outputs.add(0, new File(dir, f));

        // At 95 % the picture keeps close to the still (mean luma error of a near-best JPEG).
        byte[] ref = VideoTestSupport.run("ffmpeg", "-v", "error", "-i", still.getPath(), "-f", "rawvideo", "-pix_fmt", "gray", "-");
        byte[] got = VideoTestSupport.run("ffmpeg", "-v", "error", "-i", new File(dir, frames[0]).getPath(),
                "-f", "rawvideo", "-pix_fmt", "gray", "-");
        assertEquals(ref.length, got.length);
        double err = 0;
        for (int i = 0; i < ref.length; i++) err += Math.abs((ref[i] & 0xFF) - (got[i] & 0xFF));
        err /= ref.length;
        assertTrue("mean luma error " + err, err < 2.5);
    }
}
