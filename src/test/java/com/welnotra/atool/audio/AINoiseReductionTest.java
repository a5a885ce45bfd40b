/*
 * Installs both noise-reduction models under one model folder. For each model it makes a 2 s clip
 * of tone followed by faint noise, runs it from the card with that model picked, and reads the
 * single output back at 16 kHz. Success means the output stays about 2 s long and its
 * noise-to-tone loudness ratio is well below the input's.
 */
package com.welnotra.atool.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** AI noise reduction from its card: AINoiseReductionDialog with each model (small test models). */
@RunWith(RobolectricTestRunner.class)
public class AINoiseReductionTest {
    /**
     * Absolute device folder that both models are copied into before each test.
     */
    private static final String MODELS = "/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/Audio/";
    @Rule public final AudioTestSupport t = new AudioTestSupport();

    @Before
    public void setUp() throws Exception {
        AudioTestSupport.installDtln(new File(MODELS + "DTLN"));
        AudioTestSupport.installModel("Audio/mossformer2/Mossformer2.onnx", new File(MODELS + "mossformer2/Mossformer2.onnx"));
    }

    /** A second of tone then a second of faint noise: the noise loses against the tone. */
    private void denoisesWith(String model) throws Exception {
        // The first second is a 440 Hz tone at 0.5 and the second is uniform noise of amplitude
        // 0.02, at 16 kHz.
        File in = t.make("noisy.wav", "-f", "lavfi", "-i",
                "aevalsrc=if(lt(t\\,1)\\,0.5*sin(2*PI*440*t)\\,0.02*(2*random(0)-1)):s=16000:d=2");
        t.runFromCard(R.id.cardAINoiseReduction, 1);
        AlertDialog choose = AudioTestSupport.latestDialog();
        AudioTestSupport.pickRadioByTag((RadioGroup) choose.findViewById(R.id.radioGroupModel), model);
        AudioTestSupport.clickPositive(choose);
        AudioTestSupport.confirmWhenTitled("AI降噪完成", 120);

        List<File> out = t.outputs();
        assertEquals(1, out.size());
        assertTrue(out.get(0).getName(), out.get(0).getName().startsWith(t.tag + "noisy_AI降噪_"));
        short[] x = AudioTestSupport.samples(in, 16000);
        short[] y = AudioTestSupport.samples(out.get(0), 16000);
        assertEquals(2.0, y.length / 16000.0, 0.05);
        // Samples 1000-15000 lie inside the tone second and 17000-31000 inside the noise second,
        // each 1000 samples clear of the switch at 16000 and of the ends.
        double inRatio = AudioTestSupport.rms(x, 17000, 31000) / AudioTestSupport.rms(x, 1000, 15000);
        double outRatio = AudioTestSupport.rms(y, 17000, 31000) / AudioTestSupport.rms(y, 1000, 15000);
        // Tone RMS is about 0.354 and noise RMS about 0.0115, so the input ratio is near 0.033 and
        // the output must fall below roughly 0.02.
        assertTrue(model + ": noise/tone " + outRatio + " vs input " + inRatio, outRatio < 0.6 * inRatio);
    }

    @Test
    public void denoisesWithMossformer2() throws Exception {
        denoisesWith("Mossformer2");
    }

    @Test
    public void denoisesWithDTLN() throws Exception {
        denoisesWith("DTLN");
    }
}
