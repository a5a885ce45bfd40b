package com.welnotra.atool.audio;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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

    private static void select(View root, int spinnerId, String value) {
        Spinner sp = root.findViewById(spinnerId);
        for (int i = 0; i < sp.getCount(); i++) {
            if (value.equalsIgnoreCase(String.valueOf(sp.getItemAtPosition(i)))) {
                sp.setSelection(i);
                // what a tap on the item does: the spinner tells its listener
                sp.getOnItemSelectedListener().onItemSelected(sp, null, i, i);
                AudioTestSupport.idle();
                return;
            }
        }
        throw new AssertionError(value + " not offered");
    }

    /** Makes the choices, taps save, types name (null: the offered one) and confirms. */
    private void start(String format, String rate, String bits, String name) throws Exception {
        View root = ((ResampleFragment) t.top()).requireView();
        AudioTestSupport.awaitLoaded(root);
        select(root, R.id.spOutputFormat, format);
        select(root, R.id.spSampleRate, rate);
        select(root, R.id.spBitDepth, bits);
        root.findViewById(R.id.btnSave).performClick();
        AudioTestSupport.idle();
        AlertDialog d = AudioTestSupport.latestDialog();
        if (name != null) ((EditText) d.findViewById(R.id.etFileName)).setText(name);
        AudioTestSupport.clickPositive(d);
    }

    private JSONObject resample(String format, String rate, String bits) throws Exception {
        int before = t.outputs().size();
        start(format, rate, bits, null);
        List<File> out = t.awaitOutputs(before + 1, 30);
        File f = out.get(out.size() - 1);
        for (File o : out) if (o.lastModified() > f.lastModified()) f = o;
        return AudioTestSupport.audioStream(AudioTestSupport.probe(f));
    }

    /** A 44.1 kHz 16-bit WAV becomes a 96 kHz 24-bit FLAC. */
    @Test
    public void resamplesToFlac24Bit() throws Exception {
        t.tone("tone.wav", 440, 1, 44100, 2);
        t.runFromCard(R.id.cardResample, 1);
        JSONObject s = resample("FLAC", "96000", "24");
        assertEquals("flac", s.getString("codec_name"));
        assertEquals("96000", s.getString("sample_rate"));
        assertEquals("24", s.getString("bits_per_raw_sample"));
    }

    /** Each bit depth the WAV format offers is written at that depth. */
    @Test
    public void wavKeepsEachOfferedBitDepth() throws Exception {
        File in = t.tone("tone.wav", 440, 1, 44100, 2);
        t.openAudioTab();
        String[][] expected = {{"8", "pcm_u8"}, {"16", "pcm_s16le"}, {"24", "pcm_s24le"}, {"32", "pcm_s32le"}};
        for (String[] e : expected) {
            t.openTool(ResampleFragment.newInstance(in));
            JSONObject s = resample("WAV", "48000", e[0]);
            assertEquals(e[0] + " bit", e[1], s.getString("codec_name"));
            assertEquals("48000", s.getString("sample_rate"));
        }
    }

    /** The loaded file's bit depth is shown, not its bitrate (an 8-bit stereo WAV runs at 705 kb/s). */
    @Test
    public void showsTheBitDepthOfTheFile() throws Exception {
        t.tone("tone.wav", 440, 1, 44100, 2, "-c:a", "pcm_u8");
        t.runFromCard(R.id.cardResample, 1);
        View root = t.top().requireView();
        AudioTestSupport.awaitLoaded(root);
        assertEquals("位深: 8 bit", ((TextView) root.findViewById(R.id.tvCurrentBitDepth)).getText().toString());
    }

    /** A name typed without an extension gets the chosen format's. */
    @Test
    public void plainNameGetsTheFormatExtension() throws Exception {
        t.tone("tone.wav", 440, 1, 44100, 2);
        t.runFromCard(R.id.cardResample, 1);
        start("FLAC", "48000", "16", t.tag + "plain");
        File out = t.awaitOutputs(1, 30).get(0);
        assertEquals(t.tag + "plain.flac", out.getName());
        assertEquals("flac", AudioTestSupport.audioStream(AudioTestSupport.probe(out)).getString("codec_name"));
    }

    /** Leaving the screen while ffmpeg still runs: nothing crashes and the output is written. */
    @Test
    public void finishesAfterTheScreenIsLeft() throws Exception {
        t.tone("tone.wav", 440, 1, 44100, 2);
        t.runFromCard(R.id.cardResample, 1);
        start("WAV", "48000", "16", null);
        File out = t.leaveWhileRunning(1).get(0);
        assertEquals("48000", AudioTestSupport.audioStream(AudioTestSupport.probe(out)).getString("sample_rate"));
    }
}
