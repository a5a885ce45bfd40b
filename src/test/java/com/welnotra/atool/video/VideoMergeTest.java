package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

/** Merge from its card: VideoMergeUtils' dialogs and VideoMerge on generated clips. */
@RunWith(RobolectricTestRunner.class)
public class VideoMergeTest {
    @Rule public final VideoTestSupport t = new VideoTestSupport();
    private Locale locale;

    @Before
    public void setUp() {
        // Saved so the Locale.GERMANY set in one test does not leak into other tests.
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** The names hold a quote, which the concat list and the command line must each carry. */
    private void makeClips(double... seconds) throws Exception {
        for (int i = 0; i < seconds.length; i++) {
            // Files are named clip'0.mp4, clip'1.mp4 and so on, in the order of the given
            // durations.
            t.make("clip'" + i + ".mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=" + seconds[i],
                    "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=" + seconds[i],
                    "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
        }
    }

    /** Runs the merge dialogs: optionally deletes the row of a clip, then picks format and mode. */
    private List<String> merge(VideoListFragment list, String deleteName, String format, boolean reencode)
            throws Exception {
        AlertDialog order = VideoTestSupport.latestDialog();
        if (deleteName != null) {
            RecyclerView rv = order.findViewById(R.id.recyclerView);
            for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
                View row = VideoTestSupport.row(rv, i);
                if (((TextView) row.findViewById(R.id.tvVideoName)).getText().toString().equals(deleteName)) {
                    row.findViewById(R.id.btnDelete).performClick();
                    VideoTestSupport.idle();
                    // Stops after the first match, since deleting a row changes the count and
                    // positions the loop relies on.
                    break;
                }
            }
        }
        // Confirming the order opens the options dialog, which latestDialog picks up next.
        VideoTestSupport.clickPositive(order);

        AlertDialog options = VideoTestSupport.latestDialog();
        View root = options.getWindow().getDecorView();
        // Found by visible text, so these strings must match the dialog's labels exactly.
        VideoTestSupport.withText(root, format).performClick();
        VideoTestSupport.withText(root, reencode ? "兼容合并（重新编码）" : "快速合并（复制流，要求参数一致）").performClick();
        VideoTestSupport.clickPositive(options);
        return t.awaitBatch(list, 120);
    }

    /** Three clips, one row deleted: the other two are joined into one mkv. */
    @Test
    public void mergesRemainingClipsIntoChosenFormat() throws Exception {
        // Durations 1, 2 and 1.5 s. Deleting clip'2 (1.5 s) leaves 1 + 2 = 3 s.
        makeClips(1, 2, 1.5);
        VideoListFragment list = t.runFromCard(R.id.cardVideoMerge, 3);

        // Stream copy works here because every clip is made with the same codec settings.
        List<String> out = merge(list, "clip'2.mp4", "mkv", false);
        assertEquals(1, out.size());
        assertTrue(out.get(0), out.get(0).endsWith(".mkv"));
        JSONObject probe = VideoTestSupport.probe(out.get(0));
        assertTrue(probe.getJSONObject("format").getString("format_name").contains("matroska"));
        assertEquals(3.0, VideoTestSupport.duration(probe), 0.2);
        assertTrue(VideoTestSupport.hasStream(probe, "audio"));
    }

    /** The re-encoding merge builds its filter graph with numbers that a comma locale must not change. */
    @Test
    public void reencodesUnderCommaLocale() throws Exception {
        // Under GERMANY, locale-sensitive formatting writes 1.5 as "1,5". A filter graph built
        // that way would no longer parse.
        Locale.setDefault(Locale.GERMANY);
        makeClips(1, 2);
        VideoListFragment list = t.runFromCard(R.id.cardVideoMerge, 2);

        List<String> out = merge(list, null, "mp4", true);
        assertEquals(1, out.size());
        JSONObject probe = VideoTestSupport.probe(out.get(0));
        assertEquals(3.0, VideoTestSupport.duration(probe), 0.2);
        assertTrue(VideoTestSupport.hasStream(probe, "video"));
    }

    /** A clip without an audio track gets silence in the re-encoding merge instead of a missing [n:a]. */
    @Test
    public void reencodesClipWithoutAudio() throws Exception {
        makeClips(1);
        // No audio input, so this clip has a video stream only.
        t.make("silent.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p");
        VideoListFragment list = t.runFromCard(R.id.cardVideoMerge, 2);

        List<String> out = merge(list, null, "mp4", true);
        assertEquals(1, out.size());
        JSONObject probe = VideoTestSupport.probe(out.get(0));
        // 1 s + 2 s = 3 s.
        assertEquals(3.0, VideoTestSupport.duration(probe), 0.2);
        // The output still has audio because silence stands in for the clip that had none.
        assertTrue(VideoTestSupport.hasStream(probe, "audio"));
    }
}
