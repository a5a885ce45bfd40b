package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.RangeSlider;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Reverse (倒放) from its card: VideoPlayBackUtils' dialog and VideoPlayBack on generated clips. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayBackTest {
    @Rule public final VideoTestSupport t = new VideoTestSupport();

    /**
     * Clips that brighten and grow louder over 3 s. The untouched row reverses the whole clip and
     * keeps its audio as it was; the other row reverses 0.5-2 s with its audio reversed too.
     */
    @Test
    public void reversesWholeClipAndChosenRange() throws Exception {
        for (String name : new String[]{"whole.mp4", "range.mp4"}) {
            // Each clip fades in from black to white over 3 s, so luma rises steadily with time.
            // Its tone's amplitude is 0.3*t, so the sound grows louder with time.
            t.make(name, "-f", "lavfi", "-i", "color=c=white:s=64x48:r=10:d=3,fade=t=in:st=0:d=3",
                    "-f", "lavfi", "-i", "aevalsrc=0.3*t*sin(2*PI*440*t):s=8000:d=3",
                    "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
        }
        VideoListFragment list = t.runFromCard(R.id.cardPlayBack, 2);

        AlertDialog dialog = VideoTestSupport.latestDialog();
        RecyclerView rv = dialog.findViewById(R.id.rvTasks);
        for (int i = 0; i < 2; i++) {
            View row = VideoTestSupport.row(rv, i);
            // Rows are matched by name, not by position. Only range.mp4 gets the 0.5-2 s range and
            // reversed audio.
            if (((TextView) row.findViewById(R.id.tvName)).getText().toString().startsWith("range.mp4")) {
                ((RangeSlider) row.findViewById(R.id.rangeSlider)).setValues(0.5f, 2f);
                row.findViewById(R.id.rbReverseAudio).performClick();
            }
        }
        VideoTestSupport.clickPositive(dialog);

        List<String> out = t.awaitBatch(list, 120);
        assertEquals(2, out.size());
        for (String path : out) {
            // The output name tells which input it came from. Only the untouched clip is expected
            // to keep its full length.
            boolean whole = new File(path).getName().startsWith("whole_倒放_");
            JSONObject probe = VideoTestSupport.probe(path);
            // The whole clip keeps 3 s. The range becomes 2 - 0.5 = 1.5 s.
            assertEquals(path, whole ? 3.0 : 1.5, VideoTestSupport.duration(probe), 0.15);
            assertTrue(VideoTestSupport.hasStream(probe, "audio"));

            // Backwards from the range's end to its start: luma 16 at 0 s up to 235 at 3 s.
            double[] luma = VideoTestSupport.frameLuma(path, 16, 12);
            // For the range, source luma is about 16 + 219*2/3 ≈ 162 at 2 s and 16 + 219*0.5/3 ≈
            // 52 at 0.5 s. Those are the first and last values the bounds below allow.
            double first = luma[0];
            double last = luma[luma.length - 1];
            assertTrue(path + " " + first + ".." + last, whole
                    ? first > 200 && last < 40
                    : first > 130 && first < 185 && last > 25 && last < 70);

            // At 8000 Hz, 2400 samples are 0.3 s at each end. In the range those ends come from
            // about 1.7-2 s and 0.5-0.8 s of the source, about 2.8 times apart in loudness.
            short[] s = VideoTestSupport.samples(path, 8000);
            double head = VideoTestSupport.rms(s, 0, 2400);
            double tail = VideoTestSupport.rms(s, s.length - 2400, s.length);
            // The whole clip keeps its audio forwards (growing), the range has it reversed.
            assertTrue(path + " head " + head + " tail " + tail, whole ? tail > 2 * head : head > 2 * tail);
        }
    }
}
