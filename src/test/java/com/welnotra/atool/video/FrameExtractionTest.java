package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Frame extraction from its card: FrameExtractionUtils' settings and FrameExtraction. */
@RunWith(RobolectricTestRunner.class)
public class FrameExtractionTest {
    @Rule public final VideoTestSupport t = new VideoTestSupport();

    /** A still picture held for 2 s, 1 frame a second as JPEG at the default 95 % quality. */
    @Test
    public void extractsJpegFramesAtChosenRate() throws Exception {
        File still = t.make("still.png", "-f", "lavfi", "-i", "testsrc2=size=160x120", "-frames:v", "1");
        // -qp 0 is lossless, so the error measured later comes only from the JPEG step. 2 s at 10
        // fps gives 20 source frames.
        t.make("still.mp4", "-loop", "1", "-i", still.getPath(), "-t", "2", "-r", "10",
                "-c:v", "libx264", "-qp", "0", "-pix_fmt", "yuv420p");
        VideoListFragment list = t.runFromCard(R.id.cardFrameExtraction, 1);
        AlertDialog dialog = VideoTestSupport.latestDialog();
        // Only the format changes; rate and quality stay at their defaults.
        dialog.findViewById(R.id.rbJpg).performClick();
        VideoTestSupport.clickPositive(dialog);

        List<String> out = t.awaitBatch(list, 60);
        File dir = new File(out.get(0));
        assertTrue(dir.getName(), dir.getName().matches("still_解帧_\\d{8}_\\d{6}_\\w{8}"));
        String[] frames = dir.list();
        Arrays.sort(frames);
        // 2 s at 1 frame a second gives 2 frames, numbered from 1 and padded to six digits.
        assertEquals(Arrays.asList("frame_000001.jpg", "frame_000002.jpg"), Arrays.asList(frames));

        // At 95 % the picture keeps close to the still (mean luma error of a near-best JPEG).
        double err = VideoTestSupport.meanDifference(VideoTestSupport.rawFrames(still.getPath(), "gray"),
                VideoTestSupport.rawFrames(new File(dir, frames[0]).getPath(), "gray"));
        assertTrue("mean luma error " + err, err < 2.5);
    }
}
