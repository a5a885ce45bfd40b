/*
 * Drives the trim card against clips built by clip(), whose key frame every 5 frames at 10 fps
 * lets stream-copy cuts land on 0.5 s marks. One test cuts head and tail and checks the kept
 * length. Another splits into fixed blocks and reads the numbered parts from the project
 * directory. The last checks the split field's input filter and the refusal of a lone dot before
 * any job is queued.
 */
package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.VideoListFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Trim and split from its card: CropVideo's dialog and its stream-copy cuts. */
@RunWith(RobolectricTestRunner.class)
public class CropVideoTest {
    @Rule public final VideoTestSupport t = new VideoTestSupport();

    /** A clip with a key frame every 0.5 s and no B-frames, so that stream-copy cuts fall exactly. */
    private void clip(String name, double seconds) throws Exception {
        t.make(name, "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:v", "libx264", "-g", "5", "-bf", "0", "-pix_fmt", "yuv420p", "-c:a", "aac");
    }

    @Test
    public void cutsHeadAndTail() throws Exception {
        clip("movie.mp4", 3);
        VideoListFragment list = t.runFromCard(R.id.cardTrim, 1);
        AlertDialog dialog = VideoTestSupport.latestDialog();
        ((EditText) dialog.findViewById(R.id.etStart)).setText("0.5");
        ((EditText) dialog.findViewById(R.id.etEnd)).setText("1");
        VideoTestSupport.clickPositive(dialog);

        List<String> out = t.awaitBatch(list, 60);
        assertTrue(out.get(0), new File(out.get(0)).getName().startsWith("movie_裁剪片头片尾_"));
        JSONObject probe = VideoTestSupport.probe(out.get(0));
        // 3 s minus 0.5 s from the start and 1 s from the end leaves 3 − 0.5 − 1 = 1.5 s; the 0.1
        // s slack covers container rounding.
        assertEquals(1.5, VideoTestSupport.duration(probe), 0.1);
        assertTrue(VideoTestSupport.hasStream(probe, "audio"));
    }

    /** 2.5 s in 1 s blocks: two whole blocks and the 0.5 s rest, numbered in order. */
    @Test
    public void splitsIntoBlocks() throws Exception {
        clip("long.mp4", 2.5);
        VideoListFragment list = t.runFromCard(R.id.cardTrim, 1);
        AlertDialog dialog = VideoTestSupport.latestDialog();
        ((SwitchCompat) dialog.findViewById(R.id.switchSplit)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.etSplitDuration)).setText("1");
        VideoTestSupport.clickPositive(dialog);

        // The split is awaited through the fragment's progress counters rather than awaitBatch;
        // progressTotal > 0 stops the wait from passing at once while both counters are still 0,
        // since 0 >= 0 holds.
        VideoTestSupport.waitFor("the split", 60, () -> list.progressTotal > 0 && list.progressCounter.get() >= list.progressTotal);
        File[] parts = new File(GetProjectCatalogue.getProjectDirectory())
                .listFiles((d, n) -> n.startsWith("long_分割_") && n.endsWith(".mp4"));
        t.output(parts);
        // Sorting by name puts the three parts in seg1, seg2, seg3 order, which the loop pairs
        // with the expected durations 1, 1 and 0.5.
        Arrays.sort(parts);
        assertEquals(3, parts.length);
        double[] expected = {1, 1, 0.5};
        for (int i = 0; i < 3; i++) {
            assertTrue(parts[i].getName(), parts[i].getName().endsWith("_seg" + (i + 1) + ".mp4"));
            assertEquals(parts[i].getName(), expected[i], VideoTestSupport.duration(VideoTestSupport.probe(parts[i].getPath())), 0.1);
        }
    }

    /** A letter typed into the empty split field is taken back; a lone "." passes the filter and is refused with a prompt. */
    @Test
    public void refusesLetterAndLoneDotAsSplitDuration() throws Exception {
        clip("short.mp4", 1);
        VideoListFragment list = t.runFromCard(R.id.cardTrim, 1);
        AlertDialog dialog = VideoTestSupport.latestDialog();
        ((SwitchCompat) dialog.findViewById(R.id.switchSplit)).setChecked(true);
        EditText split = dialog.findViewById(R.id.etSplitDuration);
        split.setText("x");
        assertEquals("", split.getText().toString());

        split.setText(".");
        VideoTestSupport.clickPositive(dialog);
        AlertDialog prompt = VideoTestSupport.latestDialog();
        // The prompt must be a new dialog that is showing, not the settings dialog itself.
        assertTrue(prompt != dialog && prompt.isShowing());
        assertTrue(VideoTestSupport.text(prompt.getWindow().getDecorView()).contains("请输入有效的数字"));
        // A progressTotal still at 0 shows that no job was queued after the refusal.
        assertEquals(0, list.progressTotal);
    }
}
