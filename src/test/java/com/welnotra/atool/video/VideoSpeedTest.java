package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.RangeSlider;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoFunction.VideoSpeed;
import com.welnotra.atool.ui.VideoListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Locale;

/** Speed from its card: the VideoSpeed screen, whole clip and by region, in a comma locale. */
@RunWith(RobolectricTestRunner.class)
public class VideoSpeedTest {
    @Rule public final VideoTestSupport t = new VideoTestSupport();
    private Locale locale;

    @Before
    public void setUp() {
        // The default is kept here so tearDown can restore it. Otherwise later tests in the same
        // JVM would run in German.
        locale = Locale.getDefault();
        // The filter graphs carry times and factors, which a decimal comma would break.
        Locale.setDefault(Locale.GERMANY);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** Opens the screen on the one clip, lets the test set it up, saves and returns the output. */
    private String speed(java.util.function.Consumer<View> setUp) throws Exception {
        t.make("run.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
        VideoListFragment list = t.runFromCard(R.id.cardSpeed, 1);

        VideoSpeed screen = (VideoSpeed) t.top();
        View root = screen.requireView();
        TextView length = root.findViewById(R.id.tvDuration);
        // The label leaves its 00:00 placeholder only once the screen has read the clip. The test
        // waits for that before it sets anything up.
        VideoTestSupport.waitFor("the clip's length", 30, () -> !length.getText().toString().equals("总时长: 00:00"));
        setUp.accept(root);
        root.findViewById(R.id.btnSave).performClick();
        VideoTestSupport.idle();
        // Save first asks for confirmation. A progress dialog follows, and its positive button
        // shows only once the output is written.
        VideoTestSupport.clickPositive(VideoTestSupport.latestDialog());
        AlertDialog progress = VideoTestSupport.latestDialog();
        VideoTestSupport.waitFor("the output", 60,
                () -> progress.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        VideoTestSupport.clickPositive(progress);
        List<String> out = t.awaitReturn(list);
        assertEquals(1, out.size());
        // The output is named after the input with 变速 and a date_time stamp.
        assertTrue(out.get(0), new File(out.get(0)).getName().matches("run_变速_\\d{8}_\\d{6}\\.mp4"));
        return out.get(0);
    }

    /** The sound as long as expected; the picture (kept at the clip's frame rate) within 0.2 s of it. */
    private static void assertLengths(String path, double seconds) throws Exception {
        JSONArray streams = VideoTestSupport.probe(path).getJSONArray("streams");
        assertEquals(2, streams.length());
        for (int i = 0; i < 2; i++) {
            JSONObject s = streams.getJSONObject(i);
            boolean audio = s.getString("codec_type").equals("audio");
            // Video may run one 0.1 s frame (10 fps) over, so it is checked within 0.15 s of
            // seconds + 0.1. Audio must be within 0.05 s of seconds. For 1.0 s, that means video
            // 0.95-1.25 and audio 0.95-1.05.
            assertEquals(path + " " + s.getString("codec_type"), seconds + (audio ? 0 : 0.1), s.getDouble("duration"), audio ? 0.05 : 0.15);
        }
    }

    @Test
    public void doublesWholeClip() throws Exception {
        // Progress 200 is 2x, as the 2 s clip becoming 1 s shows.
        String out = speed(root -> ((SeekBar) root.findViewById(R.id.speedSeekBar)).setProgress(200));
        assertLengths(out, 1.0);
    }

    /** The first second at 2x, the rest as it was: 0.5 s + 1 s. */
    @Test
    public void doublesChosenRegionOnly() throws Exception {
        // On the 2 s clip, 0-50 marks the first second.
        String out = speed(root -> {
            ((RangeSlider) root.findViewById(R.id.rangeSlider)).setValues(0f, 50f);
            ((SeekBar) root.findViewById(R.id.speedSeekBar)).setProgress(200);
            root.findViewById(R.id.btnAddRegion).performClick();
            ((SeekBar) root.findViewById(R.id.speedSeekBar)).setProgress(100);
        });
        assertLengths(out, 1.5);
    }
}
