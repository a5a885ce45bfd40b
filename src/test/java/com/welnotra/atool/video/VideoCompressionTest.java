/*
 * Makes a 2 s 160×120 MPEG-4 clip at 25 fps with 48 kHz PCM audio and opens the compress card with
 * it. The test then enters an 80×80 box and 5 fps, chooses the third audio sample rate and waits
 * for the batch. The probed output must be H.264 at 80×60 and 5 fps, with an AAC stream at 22050
 * Hz lasting about 2 s, and exactly two streams.
 */
package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Compress from its card: VideoCompressionUtils' settings and VideoCompression. */
@RunWith(RobolectricTestRunner.class)
public class VideoCompressionTest {
    @Rule public final VideoTestSupport t = new VideoTestSupport();

    /** A 160×120 clip fitted into 80×80 keeps its shape; 5 fps, AAC at 22050 Hz. */
    @Test
    public void encodesWithChosenSizeRateAndAudio() throws Exception {
        t.make("big.mov", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000:duration=2",
                "-c:v", "mpeg4", "-q:v", "2", "-c:a", "pcm_s16le");
        VideoListFragment list = t.runFromCard(R.id.cardCompress, 1);

        AlertDialog dialog = VideoTestSupport.latestDialog();
        ((EditText) dialog.findViewById(R.id.etWidth)).setText("80");
        ((EditText) dialog.findViewById(R.id.etHeight)).setText("80");
        ((EditText) dialog.findViewById(R.id.etFps)).setText("5");
        ((android.widget.Spinner) dialog.findViewById(R.id.spinnerAudioSampleRate)).setSelection(2);
        VideoTestSupport.clickPositive(dialog);

        List<String> out = t.awaitBatch(list, 60);
        assertTrue(out.get(0), out.get(0).matches(".*/big_压缩_\\d{8}_\\d{6}_\\w{8}\\.mp4"));
        JSONObject probe = VideoTestSupport.probe(out.get(0));
        JSONArray streams = probe.getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.getJSONObject(i);
            if (s.getString("codec_type").equals("video")) {
                assertEquals("h264", s.getString("codec_name"));
                assertEquals(80, s.getInt("width"));
                // Fitting 160×120 into 80×80 keeps the 4:3 shape: the width limits at scale 80/160
                // = 0.5, giving a height of 120 × 0.5 = 60.
                assertEquals(60, s.getInt("height"));
                assertEquals("5/1", s.getString("r_frame_rate"));
            } else {
                assertEquals("aac", s.getString("codec_name"));
                // ffprobe's JSON gives sample_rate as a string, hence the string comparison.
                assertEquals("22050", s.getString("sample_rate"));
                assertEquals(2.0, s.getDouble("duration"), 0.1);
            }
        }
        assertEquals(2, streams.length());
    }
}
