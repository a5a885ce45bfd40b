/*
 * Drives three callers of the ffmpeg wrapper on inputs written to a JUnit temporary folder: the
 * converter on a file that is not audio, the playback reverser on a path containing a space, and
 * the resample screen reading a file's sample rate. Their results arrive later through callbacks
 * or views, so each test polls with waitFor and collects the results in small arrays or a locked
 * list.
 */
package com.welnotra.atool.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.R;
import com.welnotra.atool.TestSupport;
import com.welnotra.atool.host.Host;
import com.welnotra.atool.host.MediaStoreStandIn;
import com.welnotra.atool.ui.AudioFunction.AudioConverter;
import com.welnotra.atool.ui.AudioFunction.AudioPlayBack;
import com.welnotra.atool.ui.AudioFunction.ResampleFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The ffmpeg-kit stand-in through the first commit's callers, on audio made here with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegKitTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void host() {
        Host.setUp();
    }

    @Test
    public void failingCommandReportsReturnCodeAndFfmpegLog() throws Exception {
        // Plain text under a .wav name makes ffmpeg fail while reading its input, and that
        // failure's log and return code are what this test checks.
        File bad = tmp.newFile("bad.wav");
        Files.write(bad.toPath(), "not audio".getBytes());
        List<String> log = new ArrayList<>();
        String[] out = new String[1];
        new AudioConverter(ApplicationProvider.getApplicationContext(), new AudioConverter.ConversionCallback() {
            public void onSuccess(String outputPath) { out[0] = outputPath; }
            // Log lines may be added while the waitFor lambda is joining the list, so both sides
            // lock on it.
            public void onLog(String message) { synchronized (log) { log.add(message); } }
        }).convertAudio(mediaId(bad), "bad.wav", "mp3");
        TestSupport.waitFor("ffmpeg's log", 60,
                () -> { synchronized (log) { return String.join("\n", log).contains("Invalid data found"); } });
        assertNull(out[0]);
        synchronized (log) {
            // Besides ffmpeg's own output, the log must hold the converter's failure line, which
            // names the file and return code 1.
            assertTrue(String.join("\n", log), log.contains("失败 → bad.wav（返回码：1）"));
        }
    }

    /** executeAsync with a command string: the quoted path with spaces stays one argument, -ss/-to take effect. */
    @Test
    public void asyncReverseOfQuotedPathWithSpaces() throws Exception {
        File wav = tone("my tone.wav", 44100, 3);
        String[] out = new String[2];
        // The bounds 500 and 2000 leave (2000 - 500) / 1000 = 1.5 s of the 3 s tone, which is the
        // length asserted below; if the cut were ignored, the result would last 3 s.
        AudioPlayBack.executeReverse(ApplicationProvider.getApplicationContext(), wav.getAbsolutePath(), 500, 2000,
                new AudioPlayBack.OnPlayBackListener() {
                    public void onLog(String message) {}
                    public void onProgress(String filePath, int currentFile, int totalFiles) {}
                    public void onSuccess(String outputPath) { out[0] = outputPath; }
                    public void onError(String filePath, String error) { out[1] = error; }
                    public void onAllComplete() {}
                });
        TestSupport.waitFor("the reverse", 60, () -> out[0] != null || out[1] != null);
        assertNull(out[1]);
        File reversed = new File(out[0]);
        try {
            assertEquals(1.5, TestSupport.duration(TestSupport.probe(reversed)), 0.05);
        } finally {
            reversed.delete();
        }
    }

    @Test
    public void resampleScreenReadsSampleRateThroughMediaInformation() throws Exception {
        File wav = tone("low.wav", 22050, 2);
        AppCompatActivity activity = TestSupport.themedActivity(R.style.AppTheme_Teal).get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ResampleFragment.newInstance(wav)).commitNow();
        TextView sampleRate = activity.findViewById(R.id.tvCurrentSampleRate);
        // The rate label is filled in only after the file is read, so it is polled until it shows
        // a unit, and only then is its exact text compared.
        TestSupport.waitFor("the sample rate", 60, () -> sampleRate.getText().toString().contains("Hz"));
        assertEquals("采样率: 22050 Hz", sampleRate.getText().toString());
    }

    /** The file's id in the host's media store, as the audio list hands it to the converter. */
    private static long mediaId(File f) {
        // The converter takes a media store id, not a path, so the file is scanned in as
        // audio/x-wav and the id is parsed from the end of the URI that comes back.
        return ContentUris.parseId(MediaStoreStandIn.scan(ApplicationProvider.getApplicationContext(),
                f.getAbsolutePath(), "audio/x-wav"));
    }

    private File tone(String name, int rate, int seconds) throws Exception {
        // Writes a 440 Hz sine of the given whole seconds, resampled by -ar to rate, under the
        // temporary folder, which JUnit removes after the test.
        return TestSupport.ffmpeg(new File(tmp.getRoot(), name), "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-ar", String.valueOf(rate));
    }
}
