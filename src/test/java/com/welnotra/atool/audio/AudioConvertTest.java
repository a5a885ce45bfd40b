/*
 * Drives format conversion from its card: select audio files, choose the AMR entry in the format
 * list, and wait for the completion title. The first test converts two files that differ in rate,
 * channels and length, and checks each comes out as 8 kHz mono AMR-NB with its own source's
 * length. The second test taps the progress dialog's positive button during the run and checks the
 * dialog stays open until the finished title is confirmed.
 */
package com.welnotra.atool.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Format conversion from its card: the format picker, AudioConvertDialog and AudioConverter. */
@RunWith(RobolectricTestRunner.class)
public class AudioConvertTest {
    @Rule public final AudioTestSupport t = new AudioTestSupport();

    @Test
    public void convertsEachSelectedFileToAmr() throws Exception {
        t.tone("a.wav", 440, 2, 44100, 2);
        // This file differs from a.wav in container, pitch, length, rate and channels, so each
        // output has to be matched back to its own source.
        t.tone("b.flac", 880, 1, 22050, 1);
        t.runFromCard(R.id.cardConvert, 2);
        AlertDialog picker = AudioTestSupport.latestDialog();
        // Position and id 5 select the AMR entry in the picker's list.
        picker.getListView().performItemClick(null, 5, 5); // amr, 8 kHz mono
        AudioTestSupport.idle();

        AudioTestSupport.confirmWhenTitled("转换完成", 30);
        List<File> out = t.outputs();
        assertEquals(2, out.size());
        for (File f : out) {
            JSONObject p = AudioTestSupport.probe(f);
            JSONObject a = AudioTestSupport.audioStream(p);
            // Codec, rate and channel count are joined into one string, so a mismatch shows all
            // three at once.
            assertEquals("amr_nb 8000 1", a.getString("codec_name") + " " + a.getString("sample_rate") + " " + a.getInt("channels"));
            // Outputs are told apart by name prefix: the one from a.wav must last 2 s and the
            // other 1 s.
            assertEquals(f.getName(), f.getName().startsWith(t.tag + "a_转换_") ? 2.0 : 1.0,
                    AudioTestSupport.duration(p), 0.1);
        }
    }

    /** A tap on "请稍候" while converting leaves the dialog open; it still finishes and can be confirmed. */
    @Test
    public void waitButtonKeepsDialogOpen() throws Exception {
        t.tone("a.wav", 440, 2, 44100, 2);
        t.runFromCard(R.id.cardConvert, 1);
        AlertDialog picker = AudioTestSupport.latestDialog();
        picker.getListView().performItemClick(null, 5, 5); // amr
        AudioTestSupport.idle();

        AlertDialog progress = AudioTestSupport.latestDialog();
        // The progress title is checked first, so the tap below reaches the dialog while the
        // conversion is still running.
        assertTrue(AudioTestSupport.title(progress), AudioTestSupport.title(progress).startsWith("格式转换中"));
        AudioTestSupport.clickPositive(progress);
        assertTrue("closed by the tap", progress.isShowing());
        AudioTestSupport.confirmWhenTitled("转换完成", 30);
        // Confirming the finished title is what closes the progress dialog.
        assertFalse(progress.isShowing());
        List<File> out = t.outputs();
        assertEquals(1, out.size());
        assertEquals(2.0, AudioTestSupport.duration(AudioTestSupport.probe(out.get(0))), 0.1);
    }
}
