package com.welnotra.atool.audio;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.SeekBar;

import com.google.android.material.slider.RangeSlider;
import com.welnotra.atool.R;
import com.welnotra.atool.TestSupport;
import com.welnotra.atool.ui.AudioFunction.PitchSpeedFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;

/** Speed and pitch from its card: PitchSpeedFragment on the whole file and on a region, in an Arabic-digit locale. */
@RunWith(RobolectricTestRunner.class)
public class PitchSpeedTest {
    @Rule public final AudioTestSupport t = new AudioTestSupport();
    // The filter graphs carry counts, times and factors, which Arabic-Indic digits or a
    // non-'.' decimal separator would break.
    @Rule public final TestRule arabicDigits = TestSupport.locale(Locale.forLanguageTag("ar-EG"));

    private View open() throws Exception {
        t.tone("tone.wav", 440, 4, 44100, 1);
        t.runFromCard(R.id.cardSpeedPitch, 1);
        View root = ((PitchSpeedFragment) t.top()).requireView();
        AudioTestSupport.awaitLoaded(root);
        return root;
    }

    private static void startSave(View root) {
        root.findViewById(R.id.btnSave).performClick();
        AudioTestSupport.idle();
        AudioTestSupport.clickPositive(AudioTestSupport.latestDialog());
    }

    private File save(View root) throws Exception {
        startSave(root);
        return t.awaitOutputs(1, 30).get(0);
    }

    /** 1.5x speed and one octave up: a 4 s 440 Hz tone becomes 2.67 s at 880 Hz. */
    @Test
    public void changesSpeedAndPitchOfWholeFile() throws Exception {
        View root = open();
        ((SeekBar) root.findViewById(R.id.speedSeekBar)).setProgress(150);
        ((SeekBar) root.findViewById(R.id.pitchSeekBar)).setProgress(240);
        File out = save(root);

        assertEquals(4 / 1.5, AudioTestSupport.duration(AudioTestSupport.probe(out)), 0.05);
        short[] s = AudioTestSupport.samples(out, 44100);
        assertEquals(880, AudioTestSupport.frequency(s, 4410, s.length - 4410, 44100), 10);
    }

    /** Only 1-2 s at double speed and one octave up: the rest keeps 440 Hz, the file loses 0.5 s. */
    @Test
    public void changesOnlyTheRegion() throws Exception {
        View root = open();
        ((RangeSlider) root.findViewById(R.id.rangeSlider)).setValues(25f, 50f);
        ((SeekBar) root.findViewById(R.id.speedSeekBar)).setProgress(200);
        ((SeekBar) root.findViewById(R.id.pitchSeekBar)).setProgress(240);
        root.findViewById(R.id.btnAddRegion).performClick();
        File out = save(root);

        assertEquals(3.5, AudioTestSupport.duration(AudioTestSupport.probe(out)), 0.05);
        short[] s = AudioTestSupport.samples(out, 44100);
        assertEquals(440, AudioTestSupport.frequency(s, 4410, 39690, 44100), 10);
        assertEquals(880, AudioTestSupport.frequency(s, 46305, 63945, 44100), 10);
        assertEquals(440, AudioTestSupport.frequency(s, 70560, s.length - 4410, 44100), 10);
    }

    /** Leaving the screen while ffmpeg still runs: nothing crashes and the output is written. */
    @Test
    public void finishesAfterTheScreenIsLeft() throws Exception {
        View root = open();
        ((SeekBar) root.findViewById(R.id.speedSeekBar)).setProgress(200);
        startSave(root);

        File out = t.leaveWhileRunning(1).get(0);
        assertEquals(2.0, AudioTestSupport.duration(AudioTestSupport.probe(out)), 0.05);
    }
}
