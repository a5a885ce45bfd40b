package com.welnotra.atool.audio;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Spinner;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.AudioFunction.ResampleFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Resample from its card: ResampleFragment's format, rate and bit-depth choices and its ffmpeg run. */
@RunWith(RobolectricTestRunner.class)
public class ResampleTest {
    @Rule public final AudioTestSupport t = new AudioTestSupport();

    /**
     * Matches the shown label ignoring case, and fails when the value is missing rather than
     * leaving the current choice.
     */
    private static void select(View root, int spinnerId, String value) {
        Spinner sp = root.findViewById(spinnerId);
        for (int i = 0; i < sp.getCount(); i++) {
            if (value.equalsIgnoreCase(String.valueOf(sp.getItemAtPosition(i)))) {
                sp.setSelection(i);
                // what a tap on the item does: the spinner tells its listener
                sp.getOnItemSelectedListener().onItemSelected(sp, null, i, i);
                // Lets whatever the listener posted run before the next spinner is set.
                AudioTestSupport.idle();
                return;
            }
        }
        throw new AssertionError(value + " not offered");
    }

    private JSONObject resample(String format, String rate, String bits) throws Exception {
        View root = ((ResampleFragment) t.top()).requireView();
        AudioTestSupport.awaitLoaded(root);
        select(root, R.id.spOutputFormat, format);
        select(root, R.id.spSampleRate, rate);
        select(root, R.id.spBitDepth, bits);
        // Outputs build up across calls within one test, so wait for one more file than there was
        // before.
        int before = t.outputs().size();
        root.findViewById(R.id.btnSave).performClick();
        AudioTestSupport.idle();
        AudioTestSupport.clickPositive(AudioTestSupport.latestDialog());
        List<File> out = t.awaitOutputs(before + 1, 30);
        // Takes the newest file by modification time, so nothing depends on list order.
        File f = out.get(out.size() - 1);
        for (File o : out) if (o.lastModified() > f.lastModified()) f = o;
        return AudioTestSupport.audioStream(AudioTestSupport.probe(f));
    }

    /** A 44.1 kHz 16-bit WAV becomes a 96 kHz 24-bit FLAC. */
    @Test
    public void resamplesToFlac24Bit() throws Exception {
        // The source is 16-bit stereo at 44.1 kHz, so both rate and depth have to change.
        t.tone("tone.wav", 440, 1, 44100, 2);
        t.runFromCard(R.id.cardResample, 1);
        JSONObject s = resample("FLAC", "96000", "24");
        assertEquals("flac", s.getString("codec_name"));
        assertEquals("96000", s.getString("sample_rate"));
        // FLAC's codec name is the same at every depth; the probe gives the depth in
        // bits_per_raw_sample.
        assertEquals("24", s.getString("bits_per_raw_sample"));
    }

    /** Each bit depth the WAV format offers is written at that depth. */
    @Test
    public void wavKeepsEachOfferedBitDepth() throws Exception {
        File in = t.tone("tone.wav", 440, 1, 44100, 2);
        t.openAudioTab();
        // WAV depth shows in the PCM codec name: 8 bit is unsigned, the others are signed
        // little-endian.
        String[][] expected = {{"8", "pcm_u8"}, {"16", "pcm_s16le"}, {"24", "pcm_s24le"}, {"32", "pcm_s32le"}};
        for (String[] e : expected) {
            // Opens a fresh screen each round so one depth's choices don't carry into the next.
            t.openTool(ResampleFragment.newInstance(in));
            JSONObject s = resample("WAV", "48000", e[0]);
            assertEquals(e[0] + " bit", e[1], s.getString("codec_name"));
            assertEquals("48000", s.getString("sample_rate"));
        }
    }
}
