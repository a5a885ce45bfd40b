/*
 * Installs both separation models before each test, then drives the separation card with a 2 s
 * stereo clip. The dialog picks a model by tag, and for the six-track model the test also ticks
 * piano and guitar. It waits for the completion title, expects one output per stem, and compares
 * the drums file with the input in 0.2 s windows. Both tests share separate and differ only in
 * model tag and expected file count.
 */
package com.welnotra.atool.audio;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.AI.VocalSeparation.VocalSeparationModelManager;
import com.welnotra.atool.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * AI stem separation from its card: AIAudioSeparationDialog with the 4- and 6-track models. The
 * test models pass the input through at a gain per stem, 1.0 for drums.
 */
@RunWith(RobolectricTestRunner.class)
public class AIAudioSeparationTest {
    @Rule public final AudioTestSupport t = new AudioTestSupport();

    @Before
    public void setUp() throws Exception {
        // Each model goes into its own folder under the manager's base directory, with the file
        // named after the folder.
        for (String m : new String[]{"htdemucs", "htdemucs_6s"}) {
            AudioTestSupport.installModel("Audio/" + m + "/" + m + ".onnx",
                    new File(VocalSeparationModelManager.BASE_MODEL_DIR + m, m + ".onnx"));
        }
    }

    /** Separates a 2 s stereo clip; the drums stem must match the input throughout (after 0.1 s). */
    private List<File> separate(String model, int tracks) throws Exception {
        // Left channel is 440 Hz at 0.5 and right is 660 Hz at 0.3, at 44.1 kHz for 2 s.
        File in = t.make("song.wav", "-f", "lavfi", "-i",
                "aevalsrc=0.5*sin(2*PI*440*t)|0.3*sin(2*PI*660*t):s=44100:d=2");
        t.runFromCard(R.id.cardAIAudioSeparation, 1);
        AlertDialog choose = AudioTestSupport.latestDialog();
        AudioTestSupport.pickRadioByTag((RadioGroup) choose.findViewById(R.id.radioGroupModel), model);
        // The six-file count below relies on piano and guitar being chosen in addition to the four
        // default stems.
        if (tracks == 6) {
            ((CheckBox) choose.findViewById(R.id.cbPiano)).setChecked(true);
            ((CheckBox) choose.findViewById(R.id.cbGuitar)).setChecked(true);
        }
        AudioTestSupport.clickPositive(choose);
        String log = AudioTestSupport.confirmWhenTitled("AI音频分离完成", 180);

        List<File> out = t.outputs();
        assertEquals(log, tracks, out.size());
        File drums = null;
        // Picks the file whose name starts with the tag followed by song_drums_. If several match,
        // the last one in the list wins.
        for (File f : out) if (f.getName().startsWith(t.tag + "song_drums_")) drums = f;
        short[] x = AudioTestSupport.samples(in, 44100);
        short[] y = AudioTestSupport.samples(drums, 44100);
        // Both are read at the same rate, so equal lengths mean the drums stem keeps the input's
        // duration.
        assertEquals(x.length, y.length);
        // Windows are 8820 samples (0.2 s) and start at 4410 (0.1 s) to skip the start. A trailing
        // partial window is left out; for a length of 88200, the last window starts at 74970 and
        // ends at 83790.
        for (int from = 4410; from + 8820 <= x.length; from += 8820) {
            // Drums pass through at gain 1.0, so the RMS ratio in every window must be within 0.1
            // of 1.
            assertEquals(model + " at " + from, 1.0,
                    AudioTestSupport.rms(y, from, from + 8820) / AudioTestSupport.rms(x, from, from + 8820), 0.1);
        }
        return out;
    }

    @Test
    public void separatesFourStems() throws Exception {
        separate("htdemucs", 4);
    }

    @Test
    public void separatesSixStems() throws Exception {
        separate("htdemucs_6s", 6);
    }
}
