/*
 * Drives the To GIF card end to end: a generated silent 160x120, 10 fps clip is picked in the
 * card's list, its start slider is moved in the range dialog, and width and frame rate are set in
 * the settings dialog. The batch's single output is then probed with ffprobe. Each dialog is
 * fetched with latestDialog(), so the settings dialog is only reached after the range dialog's
 * positive button is clicked.
 */
package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.Slider;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** To GIF from its card: VideoToGif's range and settings dialogs and its palette conversion. */
@RunWith(RobolectricTestRunner.class)
public class VideoToGifTest {
    @Rule public final VideoTestSupport t = new VideoTestSupport();

    /** 1 s to the end of a 3 s clip, 80 px wide at 5 fps: a 2 s GIF of 10 frames. */
    @Test
    public void convertsChosenRangeWithSettings() throws Exception {
        t.make("wave.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=3",
                "-c:v", "libx264", "-pix_fmt", "yuv420p");
        VideoListFragment list = t.runFromCard(R.id.cardToGif, 1);

        AlertDialog range = VideoTestSupport.latestDialog();
        // The range dialog holds one row per selected clip; with one clip selected, child 0 is
        // that clip's row.
        LinearLayout rows = range.findViewById(R.id.videoListLayout);
        ((Slider) rows.getChildAt(0).findViewById(R.id.sliderStart)).setValue(1);
        VideoTestSupport.clickPositive(range);

        AlertDialog settings = VideoTestSupport.latestDialog();
        ((EditText) settings.findViewById(R.id.etGifWidth)).setText("80");
        ((Slider) settings.findViewById(R.id.sliderFps)).setValue(5);
        VideoTestSupport.clickPositive(settings);

        List<String> out = t.awaitBatch(list, 60);
        assertTrue(out.get(0), out.get(0).matches(".*/wave_GIF_\\d{8}_\\d{6}_\\w{8}\\.gif"));
        // -count_frames decodes the GIF so that nb_read_frames is a real frame count, and csv=p=0
        // prints a bare line such as gif,80,60,10.
        String[] info = new String(VideoTestSupport.run("ffprobe", "-v", "error", "-count_frames",
                "-show_entries", "stream=codec_name,width,height,nb_read_frames", "-of", "csv=p=0", out.get(0))).trim().split(",");
        assertEquals("gif", info[0]);
        assertEquals("80", info[1]);
        // The expected height keeps the clip's aspect ratio: 120 × 80 / 160 = 60.
        assertEquals("60", info[2]);
        assertEquals(10, Integer.parseInt(info[3]));
        JSONObject probe = VideoTestSupport.probe(out.get(0));
        assertEquals(2.0, VideoTestSupport.duration(probe), 0.15);
    }
}
