/*
 * Makes three 1 s mono tones, two at 440 Hz and one at 1000 Hz, joins the first two on the mix
 * screen, adds the third through a second list used as a picker, places it at 1 s and saves the
 * result as an MP3. The output must last 2 s, read 440 Hz in its first second, and be louder in
 * its second second, where the third tone overlaps.
 */
package com.welnotra.atool.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.AudioFunction.MixAudioFragment;
import com.welnotra.atool.ui.AudioListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Concat and mix from its card: MixAudioFragment with two joined files and a third mixed in at 1 s. */
@RunWith(RobolectricTestRunner.class)
public class MixAudioTest {
    @Rule public final AudioTestSupport t = new AudioTestSupport();

    @Test
    public void concatsTwoFilesAndMixesAThirdIn() throws Exception {
        t.tone("a.wav", 440, 1, 44100, 1);
        t.tone("b.wav", 440, 1, 44100, 1);
        t.tone("c.wav", 1000, 1, 44100, 1);
        AudioListFragment list = t.openList(R.id.cardMix, 3);
        AudioTestSupport.check(list, t.tag + "a.wav");
        AudioTestSupport.check(list, t.tag + "b.wav");
        list.requireView().findViewById(R.id.btnAction).performClick();
        AudioTestSupport.idle();

        MixAudioFragment mix = (MixAudioFragment) t.top();
        mix.requireView().findViewById(R.id.btnAddMix).performClick();
        AudioTestSupport.idle();
        AudioListFragment picker = (AudioListFragment) t.top();
        RecyclerView prv = picker.requireView().findViewById(R.id.recyclerView);
        // The picker fills its list on its own, so the test waits until all three tagged files are
        // listed before ticking one.
        AudioTestSupport.waitFor("the picker", 60, () -> prv.getAdapter().getItemCount() == 3);
        AudioTestSupport.check(picker, t.tag + "c.wav");
        picker.requireView().findViewById(R.id.btnAction).performClick();
        AudioTestSupport.idle();

        RecyclerView mixRows = mix.requireView().findViewById(R.id.rvMixList);
        // drag makes the seek bar's listener see a change from the user, which a plain setProgress
        // would not report as one; position 1 puts the 1000 Hz tone at 1 s.
        AudioTestSupport.drag(AudioTestSupport.row(mixRows, t.tag + "c").findViewById(R.id.positionSeekBar), 1);
        mix.requireView().findViewById(R.id.btnConfirm).performClick();
        AudioTestSupport.idle();
        AlertDialog name = AudioTestSupport.latestDialog();
        ((EditText) name.findViewById(R.id.etFileName)).setText(t.tag + "mixed.mp3");
        AudioTestSupport.clickPositive(name);

        AudioTestSupport.confirmWhenTitled("处理完成", 60);
        File out = t.outputs().get(0);
        assertEquals(2.0, AudioTestSupport.duration(AudioTestSupport.probe(out)), 0.1);
        short[] s = AudioTestSupport.samples(out, 44100);
        // Samples 4410 to 39690 are 0.1 s to 0.9 s, inside the first joined file only, so the
        // zero-crossing count sees just 440 Hz; the margins keep the join out of the window.
        assertEquals(440, AudioTestSupport.frequency(s, 4410, 39690, 44100), 10);
        double first = AudioTestSupport.rms(s, 4410, 39690);
        // Samples 48510 to 83790 are 1.1 s to 1.9 s, where the 1000 Hz tone lies over the second
        // 440 Hz file, so this window's RMS must exceed the first window's by more than 30%.
        double second = AudioTestSupport.rms(s, 48510, 83790);
        assertTrue("first " + first + " second " + second, second > 1.3 * first);
    }
}
