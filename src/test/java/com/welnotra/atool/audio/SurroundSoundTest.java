/*
 * Converts a 1 s 44.1 kHz stereo tone to 5.1 with the keep-original box ticked and waits for the
 * titled completion dialog. It then checks that there is exactly one output, with six channels in
 * a 5.1 layout, a rate of 44100 Hz and the same 1 s length.
 */
package com.welnotra.atool.audio;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Surround from its card: SurroundSoundDialog and SurroundSound, 5.1 keeping the original rate. */
@RunWith(RobolectricTestRunner.class)
public class SurroundSoundTest {
    @Rule public final AudioTestSupport t = new AudioTestSupport();

    @Test
    public void makesFivePointOneAtTheOriginalRate() throws Exception {
        t.tone("stereo.wav", 440, 1, 44100, 2);
        // runFromCard selects the one listed file and taps the action button, which leaves the
        // surround options dialog as the latest dialog.
        t.runFromCard(R.id.cardSurroundSound, 1);
        AlertDialog dialog = AudioTestSupport.latestDialog();
        ((RadioGroup) dialog.findViewById(R.id.radioGroupLayout)).check(R.id.radio5_1);
        ((CheckBox) dialog.findViewById(R.id.checkKeepOriginal)).setChecked(true);
        AudioTestSupport.clickPositive(dialog);
        AudioTestSupport.confirmWhenTitled("处理完成", 60);

        List<File> out = t.outputs();
        assertEquals(1, out.size());
        JSONObject s = AudioTestSupport.audioStream(AudioTestSupport.probe(out.get(0)));
        assertEquals(6, s.getInt("channels"));
        assertEquals("5.1", s.getString("channel_layout"));
        assertEquals("44100", s.getString("sample_rate"));
        assertEquals(1.0, AudioTestSupport.duration(AudioTestSupport.probe(out.get(0))), 0.05);
    }
}
