/*
 * Runs the DTLN denoiser end to end on two seconds of 16 kHz mono audio: one second of 440 Hz
 * tone, then one of faint noise. The test model is installed where the model manager looks, and
 * the callback's file is passed to an Outcome that the test blocks on. The output is then checked
 * for its length, its alignment with the input, the tone's level and the noise's level.
 */
package com.welnotra.atool.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.AI.NoiseReduction.AiAudioModelManager;
import com.welnotra.atool.AI.NoiseReduction.DTLN;
import com.welnotra.atool.TestSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DTLNTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    // The ffmpeg command carries the sample rate, which Arabic-Indic digits would break.
    @Rule public final TestRule arabicDigits = TestSupport.locale(Locale.forLanguageTag("ar-EG"));

    /**
     * Two-stage run over chunks that do not fall on block edges: the tone comes out in step with
     * the input, the quiet noise is masked down.
     */
    @Test
    public void denoisesWavAlignedWithInput() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        // Built from a name alone, ModelInfo gives the folder the denoiser loads its model from,
        // so the model is installed there.
        File dir = new AiAudioModelManager.ModelInfo(new JSONObject("{\"name\":\"DTLN\"}")).localDir;
        TestSupport.installDtln(dir);
        float[] input = AiTestFiles.toneThenNoise(16000, 1, 440, 0.5, 0.02);
        File in = tmp.newFile("in.wav");
        AiTestFiles.writeWav(in, 16000, 1, input);
        File out = new File(tmp.getRoot(), "out.wav");

        AiTestFiles.Outcome<File> done = new AiTestFiles.Outcome<>();
        // Log lines are dropped; only the callback's result is used.
        new DTLN(ctx, line -> { }, new DTLN.Callback() {
            @Override public void onSuccess(File f) { done.success(f); }
            @Override public void onError(String e) { done.error(e); }
        }, 10000).process(Uri.fromFile(in), out);

        AiTestFiles.Wav w = AiTestFiles.readWav(done.await(60));
        assertEquals(16000, w.rate);
        // Block processing must not leave padding or delay in the file, or the frame count would
        // differ from the input's.
        assertEquals(input.length, w.frames());
        double dot = 0, a = 0, b = 0;
        // Samples 1000 to 15000 leave out a thousand at each edge of the tone second. The cosine
        // of input and output over that span stays near 1 only if the output is not shifted.
        for (int i = 1000; i < 15000; i++) {
            dot += input[i] * w.samples[i];
            a += input[i] * input[i];
            b += w.samples[i] * w.samples[i];
        }
        assertTrue("tone correlation", dot / Math.sqrt(a * b) > 0.95);
        // 0.5/√2 ≈ 0.354 is the RMS of a sine of amplitude 0.5, so the tone must keep its level
        // within 0.05.
        assertEquals(0.5 / Math.sqrt(2), w.rms(0, 1000, 15000), 0.05);
        // The bound is half of 0.02/√3 ≈ 0.0115, the RMS of noise spread evenly over ±0.02, so the
        // noise second must fall below about 0.0058.
        assertTrue("noise rms " + w.rms(0, 17000, 31000), w.rms(0, 17000, 31000) < 0.5 * 0.02 / Math.sqrt(3));
    }
}
