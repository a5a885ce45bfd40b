/*
 * Runs the Mossformer2 denoiser on two seconds of 16 kHz audio, one second of 440 Hz tone and one
 * of faint noise. It checks that the noise loses ground against the tone. Both tests share one
 * body, which differs only in the chunk size in samples handed to the denoiser.
 */
package com.welnotra.atool.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.AI.NoiseReduction.AiAudioModelManager;
import com.welnotra.atool.AI.NoiseReduction.Mossformer2;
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
public class Mossformer2Test {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    // The ffmpeg command carries the sample rate, which Arabic-Indic digits would break.
    @Rule public final TestRule arabicDigits = TestSupport.locale(Locale.forLanguageTag("ar-EG"));

    /** The model sits where the download manager puts it; quiet noise comes out weaker next to the tone. */
    @Test
    public void denoisesWavIntoSixteenKilohertzWav() throws Exception {
        // 30 × 16000 = 480000 samples is longer than the 32000-sample input, so the whole file
        // goes through as one chunk.
        denoisesInChunksOf(30 * 16000);
    }

    /** One-second chunks: the faint noise second is not lifted to the tone's level. */
    @Test
    public void keepsLevelAcrossChunks() throws Exception {
        // With one-second chunks, the tone and the noise fall into separate chunks and are
        // processed apart.
        denoisesInChunksOf(16000);
    }

    private void denoisesInChunksOf(int chunkSamples) throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        File dir = new AiAudioModelManager.ModelInfo(new JSONObject("{\"name\":\"Mossformer2\"}")).localDir;
        // The ONNX file is copied into the folder that ModelInfo derives from the name alone.
        TestSupport.installModel("Audio/mossformer2/Mossformer2.onnx", new File(dir, "Mossformer2.onnx"));
        File in = tmp.newFile("in.wav");
        AiTestFiles.writeWav(in, 16000, 1, AiTestFiles.toneThenNoise(16000, 1, 440, 0.5, 0.02));
        File out = new File(tmp.getRoot(), "out.wav");

        AiTestFiles.Outcome<File> done = new AiTestFiles.Outcome<>();
        new Mossformer2(ctx, line -> { }, new Mossformer2.Callback() {
            @Override public void onSuccess(File f) { done.success(f); }
            @Override public void onError(String e) { done.error(e); }
        }, chunkSamples).process(Uri.fromFile(in), out);

        AiTestFiles.Wav w = AiTestFiles.readWav(done.await(60));
        assertEquals(16000, w.rate);
        // Two seconds at 16 kHz.
        assertEquals(32000, w.frames());
        // The input's noise-to-tone RMS ratio is 0.0115 / 0.354 ≈ 0.033, and the output must stay
        // under 60% of it, about 0.020. If each chunk were scaled to its own level, the noise
        // second would rise toward the tone and fail this check.
        double inRatio = 0.02 / Math.sqrt(3) / (0.5 / Math.sqrt(2));
        double outRatio = w.rms(0, 16000, 32000) / w.rms(0, 0, 16000);
        assertTrue("noise/tone " + outRatio + " vs input " + inRatio, outRatio < 0.6 * inRatio);
    }
}
