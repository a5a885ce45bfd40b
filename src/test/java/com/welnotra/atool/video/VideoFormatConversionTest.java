package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Convert from its card: VideoFormatConversionUtils' format list and VideoFormatConversion. */
@RunWith(RobolectricTestRunner.class)
public class VideoFormatConversionTest {
    @Rule public final VideoTestSupport t = new VideoTestSupport();

    private List<String> convert(String name, String format) throws Exception {
        return convert(name, format, 44100);
    }

    /** Makes a 1 s clip with audio at sampleRate Hz and converts it from the card to the format. */
    private List<String> convert(String name, String format, int sampleRate) throws Exception {
        t.make(name, "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=1",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=" + sampleRate + ":duration=1",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
        VideoListFragment list = t.runFromCard(R.id.cardVideoConvert, 1);
        AlertDialog formats = VideoTestSupport.latestDialog();
        // The format is matched on the list item's text. If nothing matches, no item is clicked.
        for (int i = 0; i < formats.getListView().getCount(); i++) {
            if (format.equals(formats.getListView().getAdapter().getItem(i))) {
                formats.getListView().performItemClick(null, i, i);
            }
        }
        VideoTestSupport.idle();
        return t.awaitBatch(list, 60);
    }

    private static String codec(JSONObject probe, String type) throws Exception {
        JSONObject s = VideoTestSupport.stream(probe, type);
        // Returns null when the file has no stream of that type, so the assertEquals fails with a
        // message instead of throwing.
        return s == null ? null : s.getString("codec_name");
    }

    /** 3GP: H.263 at QCIF and AMR-NB, which takes only 8 kHz mono. */
    @Test
    public void convertsTo3gp() throws Exception {
        List<String> out = convert("clip.mp4", "3gp");
        assertTrue(out.get(0), out.get(0).matches(".*/clip_格式转换_\\d{8}_\\d{6}_\\w{8}\\.3gp"));
        JSONObject probe = VideoTestSupport.probe(out.get(0));
        assertEquals("h263", codec(probe, "video"));
        // QCIF is 176x144; only the width is checked.
        assertEquals(176, VideoTestSupport.stream(probe, "video").getInt("width"));
        assertEquals("amr_nb", codec(probe, "audio"));
        assertEquals(1.0, VideoTestSupport.duration(probe), 0.15);
    }

    /** "mpeg" is written as .mpg with MPEG-2 video; a quote in the video's path must not break the command. */
    @Test
    public void convertsFileInFolderWithQuote() throws Exception {
        File folder = new File(t.dir, "Tom's clips");
        folder.mkdirs();
        try {
            // The path is relative to t.dir. The folder name does not appear in the output name.
            List<String> out = convert("Tom's clips/clip.mp4", "mpeg");
            // The name is the base, the label, an 8-digit date, a 6-digit time and 8 word
            // characters.
            assertTrue(out.get(0), out.get(0).matches(".*/clip_格式转换_\\d{8}_\\d{6}_\\w{8}\\.mpg"));
            JSONObject probe = VideoTestSupport.probe(out.get(0));
            assertEquals("mpeg2video", codec(probe, "video"));
            assertEquals("mp2", codec(probe, "audio"));
        } finally {
            new File(folder, "clip.mp4").delete();
            folder.delete();
        }
    }

    /** FLV takes MP3 only at 44.1 kHz and its fractions, so 16 kHz audio must be resampled. */
    @Test
    public void converts16kHzAudioToFlv() throws Exception {
        // 16000 Hz is not one of the FLV MP3 rates (44100, 22050, 11025).
        List<String> out = convert("voice.mp4", "flv", 16000);
        assertEquals(1, out.size());
        assertTrue(out.get(0), out.get(0).endsWith(".flv"));
        JSONObject probe = VideoTestSupport.probe(out.get(0));
        assertEquals("mp3", codec(probe, "audio"));
        assertEquals(44100, VideoTestSupport.stream(probe, "audio").getInt("sample_rate"));
    }
}
