package com.welnotra.atool.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Split from its card: AudioSplitDialog cuts a 5 s file into 2 s parts. */
@RunWith(RobolectricTestRunner.class)
public class AudioSplitTest {
    @Rule public final AudioTestSupport t = new AudioTestSupport();

    @Test
    public void splitsIntoParts() throws Exception {
        // 5 s in 2 s parts gives 2, 2 and 1 s.
        splitsInto("long.wav", 5, 2, 2, 1);
    }

    /** A last part too short to keep (4.0001 s in 2 s parts) is dropped and the run still finishes. */
    @Test
    public void finishesWhenLastPartIsTooShort() throws Exception {
        // Only 0.0001 s is left after two parts (about 4 samples at 44100 Hz), so only two parts
        // are expected.
        splitsInto("edge.wav", 4.0001, 2, 2);
    }

    /** Splits a tone of the given length from the card into 2 s parts and checks each part's name and length. */
    private void splitsInto(String name, double seconds, double... expected) throws Exception {
        t.tone(name, 440, seconds, 44100, 1);
        t.runFromCard(R.id.cardAudioSplit, 1);
        AlertDialog config = AudioTestSupport.latestDialog();
        ((TextInputEditText) config.findViewById(R.id.etDuration)).setText("2");
        AudioTestSupport.clickPositive(config);
        AudioTestSupport.confirmWhenTitled("音频分割完成", 60);

        List<File> out = t.outputs();
        assertEquals(expected.length, out.size());
        // Sorts by the part suffix alone, so part numbers order the list whatever comes before
        // them.
        out.sort(java.util.Comparator.comparing(f -> f.getName().substring(f.getName().lastIndexOf("_p"))));
        for (int i = 0; i < expected.length; i++) {
            // Part numbers are zero-padded to three digits and start at 1.
            assertTrue(out.get(i).getName(), out.get(i).getName().endsWith(String.format("_p%03d.wav", i + 1)));
            assertEquals(expected[i], AudioTestSupport.duration(AudioTestSupport.probe(out.get(i))), 0.05);
        }
    }
}
