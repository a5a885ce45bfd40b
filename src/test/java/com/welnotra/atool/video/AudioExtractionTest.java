/*
 * Builds a 2 s clip with H.264 video and a 440 Hz AAC tone through the shared VideoTestSupport
 * rule, starts the extract card with that one video selected, picks the second entry of the format
 * dialog and waits for the batch. The single output is then probed for its name pattern, a FLAC
 * first stream, no video stream and a kept length of about 2 s.
 */
package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Extract audio from its card: VideoListFragment's format list and AudioExtraction. */
@RunWith(RobolectricTestRunner.class)
public class AudioExtractionTest {
    @Rule public final VideoTestSupport t = new VideoTestSupport();

    @Test
    public void extractsTrackAsChosenFormat() throws Exception {
        t.make("talk.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
        VideoListFragment list = t.runFromCard(R.id.cardExtract, 1);

        AlertDialog formats = VideoTestSupport.latestDialog();
        // Position 1 of the format list must be flac, and the click below uses the same index, so
        // reordering the list breaks both lines together.
        assertEquals("flac", formats.getListView().getAdapter().getItem(1));
        formats.getListView().performItemClick(null, 1, 1);
        VideoTestSupport.idle();

        List<String> out = t.awaitBatch(list, 60);
        assertTrue(out.get(0), out.get(0).matches(".*/talk_提取音频_\\d{8}_\\d{6}_\\w{8}\\.flac"));
        JSONObject probe = VideoTestSupport.probe(out.get(0));
        assertEquals("flac", probe.getJSONArray("streams").getJSONObject(0).getString("codec_name"));
        assertFalse(VideoTestSupport.hasStream(probe, "video"));
        assertEquals(2.0, VideoTestSupport.duration(probe), 0.1);
    }
}
